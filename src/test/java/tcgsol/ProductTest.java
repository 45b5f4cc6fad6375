/*
 * Gives test data per field of Product rather than per method, for DClassTester. Note gets no
 * field here, so its observer and mutator receive no data of their own.
 */
package tcgsol;

import utils.NotPossibleException;
import vn.edu.dramenix.tools.testing.DClassTester;
import vn.edu.dramenix.tools.testing.model.TdsNeg;
import vn.edu.dramenix.tools.testing.model.TdsPos;
import vn.edu.dramenix.tools.testing.model.TestDef;

/**
 * The test definition of tcgsol.Product, its data as TCGeneratorTool proposes it.
 */
@TestDef(subject = Product.class, testerType = DClassTester.class)
public class ProductTest {
	/**
	 * The bounds 1 and 100 are the atypical valid values. Their neighbours 0 and 101 lie outside
	 * 1..100, and each must raise NotPossibleException.
	 */
	@TdsPos(typical = {"50"}, atypical = {"1", "100"}, expOutputs = {"true", "true", "true"})
	@TdsNeg(value = {"0", "101"}, expOutputs = {}, expOutputClasses = {NotPossibleException.class, NotPossibleException.class})
	private int code;

	/**
	 * Ten characters is the longest name allowed by length 10, and the eleven-character value
	 * exceeds it.
	 */
	@TdsPos(typical = {"Pen", "Ink"}, atypical = {"SSSSSSSSSS"}, expOutputs = {"true", "true", "true"})
	@TdsNeg(value = {"SSSSSSSSSSS"}, expOutputs = {}, expOutputClasses = {NotPossibleException.class})
	private String name;

	@TdsPos(typical = {"9.5"}, atypical = {"0"}, expOutputs = {"true", "true"})
	private Double price;
}
