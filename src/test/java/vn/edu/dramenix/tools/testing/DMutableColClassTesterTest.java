package vn.edu.dramenix.tools.testing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vn.edu.dramenix.tools.pgmarker.PgMarker;

/**
 * Marking a collection class (solution colsol.IntSet, kept in a TreeSet so its generator ascends)
 * through PgMarker with DMutableColClassTester, against the student copies in progs/col_*.
 */
class DMutableColClassTesterTest {
	private static final String PROGS = "src/test/resources/progs/";

	@TempDir
	Path out;

	/** Marks the programs in one PgMarker run and returns the report of the first one. */
	private String mark(String... progs) throws Exception {
		// Each program adds a -p option before the fixed arguments.
		List<String> args = new ArrayList<>();
		for (String p : progs) {
			args.add("-p");
			args.add(PROGS + p);
		}
		args.addAll(List.of("-s", "colsol", "-t", "colasgm.IntSetSuite", "-m", "asgm.Weights", "-o", out.toString()));
		new PgMarker().run(args.toArray(new String[0]));
		// The id is the text after the first '_', so col_s1 gives s1.
		return report(progs[0].substring(progs[0].indexOf('_') + 1));
	}

	private String report(String id) throws IOException {
		try (Stream<Path> files = Files.list(out)) {
			// Matches by prefix because the file name carries the mark.
			Path f = files.filter(p -> p.getFileName().toString().startsWith(id + "_mark-")).findFirst().get();
			return Files.readString(f);
		}
	}

	/** @return the code-testing score of the method, e.g. 1.00 */
	private static String testScore(String report, String method) {
		String testing = report.substring(report.indexOf("+--Code Testing:"));
		// The lazy group skips only lines that do not start a new '+--' entry. The first score
		// found therefore belongs to this method and never to the next one.
		Matcher m = Pattern.compile("\\+--Method: " + method + ":\\n(?:(?!\\+--).*\\n)*?\\s*score: (\\S+)").matcher(testing);
		// Returns null when the method has no score line in the testing section.
		return m.find() ? m.group(1) : null;
	}

	@Test
	void marksCorrectCollectionClass() throws Exception {
		String rep = mark("col_s1");
		// contains rather than equality, since the file also holds a header line.
		assertTrue(Files.readString(out.resolve("marks.csv")).contains("s1, 10.00"));
		assertTrue(rep.contains("iteration abstraction: ✔"));
		// its generator throws EmptyException on the empty set, which is normal when size is 0
		assertFalse(rep.contains("❌"), rep);
		for (String m : new String[] {"insert", "remove", "isIn", "elements", "size"})
			assertEquals("1.00", testScore(rep, m), m);
	}

	@Test
	void rejectedElementIsNotContained() throws Exception {
		// colsol.NatSet's insert throws NotPossibleException for the @TdsNeg element -3
		String rep = mark("col_s7");
		assertTrue(Files.readString(out.resolve("marks.csv")).contains("s7, 10.00"), rep);
		for (String m : new String[] {"insert", "remove", "isIn", "size"})
			assertEquals("1.00", testScore(rep, m), m);
	}

	@Test
	void reportsWrongRemoveAndUnsortedGenerator() throws Exception {
		// Marks both programs in one run. s4's report is read from the same output folder.
		String s2 = mark("col_s2", "col_s4");
		assertTrue(s2.contains("state: ❌ (inconsistent state or invalid state transition)"));
		assertEquals("0.00", testScore(s2, "remove"));
		assertEquals("1.00", testScore(s2, "insert"));

		// solution sorted (SortedSet attribute): the student's insertion-ordered generator is not
		String s4 = report("s4");
		assertTrue(s4.contains("observer-iterator: ❌ (result not sorted Asc)"), s4);
		assertEquals("0.00", testScore(s4, "elements"));
		// In s4 the sorting failure costs insert as well as elements, while remove and size keep
		// full marks.
		assertEquals("0.00", testScore(s4, "insert"));
		assertEquals("1.00", testScore(s4, "remove"));
		assertEquals("1.00", testScore(s4, "size"));
	}

	@Test
	void reportsContainsObserverFailingBeforeARemove() throws Exception {
		// col_s8's isIn throws for an element of the set, so no state is known before a removal
		String rep = mark("col_s8");
		// remove also scores 0, because isIn fails on an element that is in the set.
		assertEquals("0.00", testScore(rep, "remove"));
		assertEquals("0.00", testScore(rep, "isIn"));
	}

	@Test
	void reportsMissingGenerator() throws Exception {
		String rep = mark("col_s3");
		String design = rep.substring(0, rep.indexOf("+--Code Testing:"));
		String testing = rep.substring(rep.indexOf("+--Code Testing:"));
		assertTrue(design.contains("iteration abstraction: ❌ (generator missing)"));
		assertTrue(testing.contains("iteration abstraction: ❌ (generator missing)"));
		for (String m : new String[] {"insert", "remove", "isIn", "elements", "size"})
			assertEquals("0.00", testScore(rep, m), m);
	}

	@Test
	void reportsMissingSizeOrIteratorObserver() throws Exception {
		// col_s5 lacks size and col_s6 lacks the generator. s6 is read after the same run.
		String s5 = mark("col_s5", "col_s6");
		assertTrue(s5.contains("+--Method: observer-size:\n    invocation: ? (missing or not detectable)"), s5);
		assertEquals("0.00", testScore(s5, "size"));
		// without size, an EmptyException from the empty set's generator is an error
		assertTrue(s5.contains("invocation: ❌ (exception thrown: utils.EmptyException"));
		// isIn still scores full marks in s5 without size.
		assertEquals("1.00", testScore(s5, "isIn"));

		String s6 = report("s6");
		// Here the missing observer is the iterator rather than size.
		assertTrue(s6.contains("+--Method: observer-iterator:\n    invocation: ? (missing or not detectable)"), s6);
		assertEquals("0.00", testScore(s6, "elements"));
		for (String m : new String[] {"insert", "remove", "isIn", "size"})
			assertEquals("1.00", testScore(s6, m), m);
	}
}
