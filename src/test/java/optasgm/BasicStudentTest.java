package optasgm;

import sol.Student;
import vn.edu.dramenix.tools.testing.DClassTesterBasic;
import vn.edu.dramenix.tools.testing.model.TdsPos;
import vn.edu.dramenix.tools.testing.model.TestDef;

/**
 * sol.Student tested by DClassTesterBasic: valid data only, since each new object is checked by repOK.
 */
@TestDef(subject = Student.class, testerType = DClassTesterBasic.class)
public class BasicStudentTest {
	/**
	 * No negative data. Each field has one typical and one atypical value, so two outputs.
	 */
	@TdsPos(typical = {"7"}, atypical = {"1000"}, expOutputs = {"true", "true"})
	private int id;

	@TdsPos(typical = {"Ann"}, atypical = {"Nguyen Thi Minh Khai"}, expOutputs = {"true", "true"})
	private String name;
}
