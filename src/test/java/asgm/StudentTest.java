/*
 * Declares test data for sol.Student's id and name as annotations on fields of the same names,
 * with DClassTester as the tester type.
 */
package asgm;

import sol.Student;
import utils.NotPossibleException;
import vn.edu.dramenix.tools.testing.DClassTester;
import vn.edu.dramenix.tools.testing.model.TdsNeg;
import vn.edu.dramenix.tools.testing.model.TdsPos;
import vn.edu.dramenix.tools.testing.model.TestDef;

/**
 * The teacher's test definition of sol.Student.
 */
@TestDef(subject = Student.class, testerType = DClassTester.class)
public class StudentTest {
	/**
	 * Four expected outputs, matching the two typical and two atypical values in count. Each
	 * negative value, 0 and 1001, is paired with one expected exception class.
	 */
	@TdsPos(typical = {"7", "500"}, atypical = {"1", "1000"}, expOutputs = {"true", "true", "true", "true"})
	@TdsNeg(value = {"0", "1001"}, expOutputs = {}, expOutputClasses = {NotPossibleException.class, NotPossibleException.class})
	private int id;

	/**
	 * The three expected outputs cover "Ann", "Bao" and the long name. The empty name is paired
	 * with NotPossibleException.
	 */
	@TdsPos(typical = {"Ann", "Bao"}, atypical = {"Nguyen Thi Minh Khai"}, expOutputs = {"true", "true", "true"})
	@TdsNeg(value = {""}, expOutputs = {}, expOutputClasses = {NotPossibleException.class})
	private String name;
}
