package colasgm;

import colsol.IntSet;
import vn.edu.dramenix.tools.testing.DMutableColClassTester;
import vn.edu.dramenix.tools.testing.model.TdsPos;
import vn.edu.dramenix.tools.testing.model.TestDef;

/**
 * The teacher's test definition of colsol.IntSet: the test data of its attribute are elements.
 */
@TestDef(subject = IntSet.class, testerType = DMutableColClassTester.class)
public class IntSetTest {
	/**
	 * Four outputs for 5, 2, 9 and 5. The fourth value repeats 5 and expects false.
	 */
	@TdsPos(typical = {"5", "2"}, atypical = {"9", "5"}, expOutputs = {"true", "true", "true", "false"})
	private int elements;
}
