/*
 * Runs PgMarker once, before all tests, over seven student folders with the teacher's assignment.
 * Each test then reads marks.csv, the per-student reports and DuplicateProgIds.txt from one shared
 * temp folder. A report is named by id and mark text, so report finds it by its id prefix. The -P
 * test makes its own run into a separate folder and compares its CSV with the shared one.
 */
package vn.edu.dramenix.tools.pgmarker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Marks the teacher's assignment (sol.Student, asgm.StudentSuite, asgm.Weights) on the student
 * folders under src/test/resources/progs: lab_s1 correct, lab_s2 faulty (no mutator setName, a long
 * id parameter, a public field name), lab_s3 not compiling, labx without an id, lab2_s1 repeating
 * id s1, lab_s4 and lab_s5 identical copies (a comment apart from lab_s1).
 */
class PgMarkerTest {
	/**
	 * This path is relative, so it resolves against the working directory.
	 */
	private static final String PROGS = "src/test/resources/progs/";
	/**
	 * The order matters: marks.csv rows follow it, and lab2_s1 yields no row because its id s1
	 * repeats.
	 */
	private static final String[] FOLDERS = {"lab_s1", "lab_s2", "lab_s3", "labx", "lab2_s1", "lab_s4", "lab_s5"};

	@TempDir
	static Path out;

	/** One run over all folders feeds every test below but the one with -P. */
	@BeforeAll
	static void markAllFolders() throws Exception {
		// Each folder takes two slots, -p and its path, plus eight for the remaining options: 7 *
		// 2 + 8 = 22.
		String[] args = new String[FOLDERS.length * 2 + 8];
		int i = 0;
		for (String f : FOLDERS) {
			args[i++] = "-p";
			args[i++] = PROGS + f;
		}
		String[] rest = {"-s", "sol", "-t", "asgm.StudentSuite", "-m", "asgm.Weights", "-o", out.toString()};
		System.arraycopy(rest, 0, args, i, rest.length);
		new PgMarker().run(args);
	}

	@Test
	void marksEachStudentProgram() throws IOException {
		List<String> lines = Files.readAllLines(out.resolve("marks.csv"));
		assertEquals("Username, Scale", lines.get(0));
		// There are six rows for seven folders. labx, whose name gives no id, appears as labx-1.
		assertEquals(List.of("s1", "s2", "s3", "labx-1", "s4", "s5"),
				lines.stream().skip(1).map(l -> l.split(", ")[0]).toList());
		assertEquals("s1, 10.00", lines.get(1));
		// The faulty program's mark is only bounded strictly between 0 and 10, not fixed to a
		// value.
		double faulty = Double.parseDouble(lines.get(2).split(", ")[1]);
		assertTrue(faulty > 0 && faulty < 10, lines.get(2));
		for (String id : new String[] {"s1", "s2", "s3", "labx-1", "s4", "s5"}) {
			// The file name embeds the exact mark text from the CSV, for example
			// s1_mark-10.00.txt.
			String mark = lines.stream().filter(l -> l.startsWith(id + ", ")).findFirst().get().split(", ")[1];
			assertTrue(Files.exists(out.resolve(id + "_mark-" + mark + ".txt")), id);
		}
	}

	@Test
	void reportsDesignFaultsAndScoresEachTestedMethod() throws IOException {
		String good = report("s1");
		for (String section : new String[] {"+--Input:", "Program id: s1", "+--Design:", "+--Class header:",
				"+--Representation:", "+--Operations:", "+--Method: setName:", "+--Code Testing:", "+--Summary:",
				"Summary Total: 10.00"}) {
			assertTrue(good.contains(section), section);
		}
		assertFalse(good.contains("❌"), good);
		// Searching only after the Code Testing heading avoids the design section's method
		// entries, which use the same heading but another indent.
		String testing = good.substring(good.indexOf("+--Code Testing:"));
		for (String m : new String[] {"Student", "getId", "getName", "setName", "toString"}) {
			assertTrue(testing.contains("+--Method: " + m + ":\n    score: 1.00"), m);
		}

		String faulty = report("s2");
		// Slicing between the two headings relies on Design appearing before Code Testing in the
		// report.
		String design = faulty.substring(faulty.indexOf("+--Design:"), faulty.indexOf("+--Code Testing:"));
		assertTrue(design.contains("Field: id: 1.00"), design);
		assertFalse(design.contains("Field: name: 1.00"), design);
		assertTrue(design.contains("+--Method: Student:\n      behaviour desc: ✔\n      parameters: ❌ (wrong definition)"), design);
		// In the design section a missing mutator shows 0.0 with one decimal, while testing shows
		// 0.00.
		assertTrue(design.contains("+--Method: setName:\n      score: 0.0 (❌ incorrectly defined or missing)"), design);
		assertTrue(faulty.contains("+--Method: setName:\n    score: 0.00"), faulty);
	}

	@Test
	void reportsCompilationErrorsWithTheCompilersMessages() throws IOException {
		String rep = report("s3");
		assertTrue(rep.contains("❌ Compilation error(s): Failed to compile (see sect. Error Details)"), rep);
		String details = rep.substring(rep.indexOf("+--Error Details:"));
		// The compiler's own text is kept, including the file, the line and the misspelled symbol.
		assertTrue(details.contains("Student.java:52: error: cannot find symbol"), details);
		assertTrue(details.contains("symbol:   variable nam"), details);
		assertTrue(rep.contains("Summary Total: 0.00"), rep);
	}

	@Test
	void reportsBadNamesAndRepeatedIds() throws IOException {
		String rep = report("labx-1");
		assertTrue(rep.contains("❌ Error: Invalid program name: labx"), rep);
		assertTrue(rep.contains("Summary Total: 0.00"), rep);

		// Repeated ids go to a separate file rather than into marks.csv, listing the id and the
		// repeating folder.
		String dups = Files.readString(out.resolve("DuplicateProgIds.txt"));
		assertTrue(dups.contains("Duplicate program Ids...(1 progs)"), dups);
		assertTrue(dups.contains("Program id: s1"), dups);
		assertTrue(dups.contains("number of duplicates: 1\n  " + PROGS + "lab2_s1\n"), dups);
	}

	@Test
	void zeroesIdenticalCopiesOnly() throws IOException {
		String s4 = report("s4");
		String s5 = report("s5");
		// Each copy names the other folder as its match.
		assertTrue(s4.contains("+--Plagiarism:\n❌ matches with: lab_s5\n"), s4);
		assertTrue(s5.contains("+--Plagiarism:\n❌ matches with: lab_s4\n"), s5);
		// s4's code still scores 1.00 in testing, but its summary is forced to 0.00.
		assertTrue(s4.contains("Code Testing Total: 1.00") && s4.contains("Summary Total: 0.00"), s4);
		assertTrue(s5.contains("Summary Total: 0.00"), s5);
		// lab_s1 differs from the copies by one comment only, which the comparison counts.
		assertFalse(report("s1").contains("Plagiarism"));
	}

	@Test
	void readsProgramFoldersFromAListFileRelativeToIt(@TempDir Path outP) throws Exception {
		// -P reads folder paths from a list file, resolved relative to that file.
		new PgMarker().run(new String[] {"-P", PROGS + "lab_progs.txt", "-T", "oopr", "-s", "sol",
				"-t", "asgm.StudentSuite", "-m", "asgm.Weights", "-o", outP.toString()});
		// Identical CSV lines show that the list yields the same folders in the same order as the
		// -p run.
		assertEquals(Files.readAllLines(out.resolve("marks.csv")), Files.readAllLines(outP.resolve("marks.csv")));
		assertTrue(Files.readString(outP.resolve("DuplicateProgIds.txt")).contains("lab2_s1"));
	}

	private static String report(String id) throws IOException {
		// try-with-resources closes the stream from Files.list. get() throws when no report
		// matches, which fails the test.
		try (Stream<Path> files = Files.list(out)) {
			Path p = files.filter(f -> f.getFileName().toString().startsWith(id + "_mark-")).findFirst().get();
			return Files.readString(p);
		}
	}
}
