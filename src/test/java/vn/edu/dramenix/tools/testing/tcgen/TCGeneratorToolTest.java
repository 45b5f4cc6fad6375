package vn.edu.dramenix.tools.testing.tcgen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import utils.AttrRef;
import utils.DomainConstraint;
import vn.edu.dramenix.tools.testing.model.TestDef;

/**
 * The test-data generators as a teacher runs them, on tcgsol.Product and its test definition tcgsol.ProductTest.
 */
class TCGeneratorToolTest {

	/** A domain class without a required constructor: its one constructor also takes the optional attribute. */
	public static class NoReqCons {
		/**
		 * Only a is required; the constructor also takes b, so it cannot serve as the required
		 * constructor.
		 */
		@DomainConstraint(type = "Integer", optional = false)
		private int a;

		@DomainConstraint(type = "String")
		private String b;

		public NoReqCons(@AttrRef("a") int a, @AttrRef("b") String b) {
		}
	}

	@TestDef(subject = NoReqCons.class)
	static class NoReqConsTest {
	}

	/** @return what main printed: System.out, then "ERR:", then System.err */
	private static String run(boolean cons, String arg) {
		// System.out and System.err are shared by the whole process; restoring them in finally
		// stops a throwing main from leaving later tests writing into these buffers.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream bout = new ByteArrayOutputStream(), berr = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bout, true));
		System.setErr(new PrintStream(berr, true));
		try {
			if (cons)
				TCConsGeneratorTool.main(new String[] {arg});
			else
				TCGeneratorTool.main(new String[] {arg});
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		// Both buffers are decoded with the platform charset.
		return bout + "ERR:" + berr;
	}

	@Test
	void generatorToolPrintsTdsOfEachAttribute() {
		// "\r" is removed so the expected "\n" line breaks also hold where println writes "\r\n".
		String o = run(false, "tcgsol.Product").replace("\r", "");
		String npe2 = "NotPossibleException.class, NotPossibleException.class";
		assertTrue(o.contains("Attribute: private int code\n  TDSPos:\n  \"1\", \"2\", \"99\", \"100\"\n"
				+ "  -> expected outputs:\n  \"true\", \"true\", \"true\", \"true\"\n"
				+ "  TDSNeg:\n  \"0\", \"101\"\n  -> expected outputs:\n  " + npe2 + "\n"), o);
		// a required String: null and "" are negatives; lengths 1, 9, 10 positive, 11, 12 negative
		assertTrue(o.contains("\"s\", \"SSSSSSSSS\", \"SSSSSSSSSS\"\n"), o);
		assertTrue(o.contains("\"null\", \"\", \"SSSSSSSSSSS\", \"SSSSSSSSSSSS\"\n  -> expected outputs:\n  "
				+ npe2 + ", " + npe2 + "\n"), o);
		// min 0 without max: the max is 10^5 above; only the min has a negative
		assertTrue(o.contains("\"0.0\", \"1.0\", \"99999.0\", \"100000.0\"\n"), o);
		assertTrue(o.contains("TDSNeg:\n  \"-1.0\"\n"), o);
		// an optional String: null and "" are positives
		assertTrue(o.contains("\"null\", \"\", \"s\", \"SSSS\", \"SSSSS\"\n"), o);
		assertTrue(o.endsWith("ERR:"), o);

		// A test definition class is not a domain class, so main writes only the error.
		assertTrue(run(false, "tcgsol.ProductTest").endsWith("ERR:Not a valid domain class: tcgsol.ProductTest"));
	}

	@Test
	void consGeneratorToolPrintsRequiredConstructorTestCases() {
		String o = run(true, "tcgsol.ProductTest").replace("\r", "");
		// the required constructor is Product(name, code), not the one of all four attributes
		assertTrue(o.contains("Required constructor: public tcgsol.Product(java.lang.String,int)"), o);
		// 8 entries are the 5 positives plus the 3 negatives checked below.
		assertTrue(o.contains("TCs (8 entries):"), o);
		assertTrue(o.contains("Positives\n\"Pen,50\",\n\"Ink,50\",\n\"SSSSSSSSSS,50\",\n\"Pen,1\",\n\"Pen,100\",\n"
				+ "Positive results:\n\"true\",\"true\",\"true\",\"true\",\"true\"\n"), o);
		assertTrue(o.contains("Negatives (3)\n\"SSSSSSSSSSS,50\",\n\"Pen,0\",\n\"Pen,101\",\nNegative results:\n"
				+ "NotPossibleException.class,NotPossibleException.class,NotPossibleException.class\n"), o);
		assertTrue(o.endsWith("ERR:"), o);
	}

	@Test
	void consGeneratorToolStopsWithAMessage() {
		String o = run(true, "tcgsol.Product");
		// Only this error ends with a line separator; the others are matched without one.
		assertTrue(o.endsWith("ERR:testDefCls is not annotated with a test subject" + System.lineSeparator()), o);
		assertTrue(!o.contains("Domain class"), o);

		o = run(true, NoReqConsTest.class.getName());
		assertTrue(o.contains("ERR:A suitable required constructor is not found in: " + NoReqCons.class), o);
		assertTrue(!o.contains("TCs"), o);

		// optasgm.TallyTest has no test attribute
		o = run(true, "optasgm.TallyTest");
		assertTrue(o.endsWith("ERR:No TCs"), o);
	}
}
