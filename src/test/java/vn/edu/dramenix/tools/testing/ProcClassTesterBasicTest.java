package vn.edu.dramenix.tools.testing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vn.edu.dramenix.tools.pgmarker.PgMarker;

/**
 * Procedural marking (-T proc) of procsol.Calc by procasgm.CalcTest, whose tester is ProcClassTesterBasic.
 */
class ProcClassTesterBasicTest {
	private static final String PROGS = "src/test/resources/progs/";

	/** marks one program folder; returns the report text of program id {@code id} with mark {@code mark} */
	static String mark(Path out, String prog, String id, String mark) throws Exception {
		new PgMarker().run(new String[] { "-p", PROGS + prog, "-T", "proc", "-s", "procsol",
				"-t", "procasgm.CalcSuite", "-m", "asgm.Weights", "-o", out.toString() });
		// Only one folder is marked, so marks.csv holds the header and a single line, each ending
		// in "\n".
		assertEquals("Username, Scale\n" + id + ", " + mark + "\n", Files.readString(out.resolve("marks.csv")));
		return Files.readString(out.resolve(id + "_mark-" + mark + ".txt"));
	}

	/** the lines of a method's entry in the Code Testing section */
	static String tested(String report, String method) {
		// Searching from the Code Testing section stops a method name that also appears earlier in
		// the report from matching there.
		String testing = report.substring(report.indexOf("+--Code Testing:"));
		int start = testing.indexOf("+--Method: " + method + ":");
		// An entry runs up to the next "---" after its heading, so that marker must follow every
		// method entry.
		return testing.substring(start, testing.indexOf("---", start));
	}

	@Test
	void marksCorrectProceduralProgram(@TempDir Path out) throws Exception {
		String report = mark(out, "calc_s1", "s1", "10.00");
		assertTrue(report.contains("@overview: 1.00"), report);
		// fact: an exception expected by @TdsNeg and thrown passes; gcd: ';'-separated arguments;
		// reverse: the output is the char[] that @Modifies names
		for (String m : new String[] { "fact", "gcd", "reverse", "isPrime" })
			assertTrue(tested(report, m).contains("score: 1.00"), report);
	}

	@Test
	void scoresWrongResults(@TempDir Path out) throws Exception {
		// calc_s2: fact(-1) returns 1, gcd returns 0 (design intact: 4 + 6 * 0.75)
		String report = mark(out, "calc_s2", "s2", "8.50");
		String fact = tested(report, "fact");
		assertTrue(fact.contains("expecting 'class utils.NotPossibleException' but not observed")
				&& fact.contains("score: 0.75"), report);
		// 3 wrong values, the exception expected for "0;4" still thrown
		String gcd = tested(report, "gcd");
		assertTrue(gcd.contains("wrong value") && gcd.contains("score: 0.25"), report);
		assertTrue(tested(report, "reverse").contains("score: 1.00"), report);
	}
}
