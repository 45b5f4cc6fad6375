package optasgm;

import sol.Student;
import vn.edu.dramenix.tools.testing.DClassTesterBasic;
import vn.edu.dramenix.tools.testing.model.TdsPos;
import vn.edu.dramenix.tools.testing.model.TestDef;

/**
 * sol.Student tested by DClassTesterBasic, whose first constructor test case (7, "") is invalid.
 */
@TestDef(subject = Student.class, testerType = DClassTesterBasic.class)
public class InvalidFirstStudentTest {
	/**
	 * The single id, 7, pairs with the first name below.
	 */
	@TdsPos(typical = {"7"}, atypical = {}, expOutputs = {"true"})
	private int id;

	/**
	 * The empty name comes first and expects false, so the first case is (7, ""). "Ann" expects
	 * true.
	 */
	@TdsPos(typical = {""}, atypical = {"Ann"}, expOutputs = {"false", "true"})
	private String name;
}
