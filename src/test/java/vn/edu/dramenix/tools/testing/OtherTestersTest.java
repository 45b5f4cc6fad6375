package vn.edu.dramenix.tools.testing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vn.edu.dramenix.tools.pgmarker.PgMarker;

/**
 * PgMarker runs whose test definitions name the other testers: DClassTesterBasic, and
 * DClassOptOnlyTester with TestDef.opts, a self, an ObjConfig id as input and an object output.
 */
class OtherTestersTest {
	/**
	 * Program folders are looked up relative to the working directory, so these tests must run
	 * from the project root.
	 */
	private static final String PROGS = "src/test/resources/progs/";

	/**
	 * JUnit makes a fresh folder for each test, so marks.csv and reports from one test never show
	 * up in another.
	 */
	@TempDir
	Path out;

	@Test
	void basicTesterChecksNewObjectsByRepOK() throws Exception {
		// opt_s2's repOK rejects id 1000, which DClassTester never calls but DClassTesterBasic does
		new PgMarker().run(new String[] {"-p", PROGS + "lab_s1", "-p", PROGS + "opt_s2", "-s", "sol",
				"-t", "optasgm.BasicSuite", "-m", "asgm.Weights", "-o", out.toString()});

		// marks.csv has the header first, then one line per -p folder in option order, with each
		// mark given to two decimals.
		assertEquals(List.of("Username, Scale", "s1, 10.00", "s2, 9.56"), Files.readAllLines(out.resolve("marks.csv")));
		// Report names include the mark, so a changed mark also changes which file is read here.
		String rep = report("s2_mark-9.56.txt");
		assertTrue(rep.contains("+--Method: Student:\n    result: ❌ wrong value (for some tests)\n    score: 0.67"), rep);
		assertTrue(rep.contains("+--Method: setName:\n    score: 1.00"), rep);
	}

	@Test
	void basicTesterRunsMethodsOnAValidObjectOnly() throws Exception {
		// the first constructor test case (7, "") builds an object that repOK rejects; setName("") must not
		// count as a change of that object's name
		new PgMarker().run(new String[] {"-p", PROGS + "opt_s5", "-s", "sol", "-t", "optasgm.InvalidFirstSuite",
				"-m", "asgm.Weights", "-o", out.toString()});

		// The mark is read from marks.csv instead of being fixed, because only the setName entry
		// is checked in this test.
		String mark = Files.readAllLines(out.resolve("marks.csv")).get(1).split(", ")[1];
		String rep = report("s5_mark-" + mark + ".txt");
		assertTrue(rep.contains("+--Method: setName:\n    score: 1.00"), rep);
	}

	@Test
	void optOnlyTesterTestsMethodsOfInterest() throws Exception {
		// opt_s4 lacks the class header comment and its plus subtracts
		new PgMarker().run(new String[] {"-p", PROGS + "opt_s3", "-p", PROGS + "opt_s4", "-s", "optsol",
				"-t", "optasgm.TallySuite", "-m", "asgm.Weights", "-o", out.toString()});

		assertEquals(List.of("Username, Scale", "s3, 10.00", "s4, 7.60"), Files.readAllLines(out.resolve("marks.csv")));
		String rep = report("s4_mark-7.60.txt");
		// restrictive design: only plus and merge, no header or representation marked
		assertFalse(rep.contains("Class header") || rep.contains("Representation") || rep.contains("Method: Tally"), rep);
		assertTrue(rep.contains("Operations Total: 1.00"), rep);
		// plus on self <5>, merge on the default object with Tally:<count=7> giving optsol.Mark:<value=7>
		assertTrue(rep.contains("+--Method: plus:\n    result: ❌ (wrong value for some tests)\n    score: 0.00"), rep);
		assertTrue(rep.contains("+--Method: merge:\n    score: 1.00"), rep);
		assertTrue(rep.contains("+--Method: toString:\n    score: 1.00"), rep);
	}

	private String report(String name) throws IOException {
		return Files.readString(out.resolve(name));
	}
}
