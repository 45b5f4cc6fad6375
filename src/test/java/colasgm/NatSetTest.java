/*
 * Declares test data for the elements of colsol.NatSet, with DMutableColClassTester as the tester
 * type.
 */
package colasgm;

import colsol.NatSet;
import utils.NotPossibleException;
import vn.edu.dramenix.tools.testing.DMutableColClassTester;
import vn.edu.dramenix.tools.testing.model.TdsNeg;
import vn.edu.dramenix.tools.testing.model.TdsPos;
import vn.edu.dramenix.tools.testing.model.TestDef;

/**
 * The teacher's test definition of colsol.NatSet: its insert rejects the negative element.
 */
@TestDef(subject = NatSet.class, testerType = DMutableColClassTester.class)
public class NatSetTest {
	/**
	 * One typical value 5 with one expected output, and no atypical value. The negative -3 is
	 * paired with NotPossibleException, which NatSet.insert throws for any x < 0.
	 */
	@TdsPos(typical = {"5"}, atypical = {}, expOutputs = {"true"})
	@TdsNeg(value = {"-3"}, expOutputs = {}, expOutputClasses = {NotPossibleException.class})
	private int elements;
}
