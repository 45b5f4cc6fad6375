/*
 * Runs PgMarker on lab_s1 with a marker and an analyser chosen by the caller, then checks the CSV
 * mark and the report text. Each test writes into a fresh temporary output folder. args appends
 * the extra options to a fixed base and always ends with -o.
 */
package vn.edu.dramenix.tools.pgmarker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PgMarker's -k (a ClassMarker of the caller's for its @TargetCls) and -a (a CodeAnalyser of the
 * caller's whose score joins each operation's design mark).
 */
class ClassMarkerOptionsTest {
	/**
	 * These base options are shared by both tests: the program folder, solution package, test
	 * suite and weights class.
	 */
	private static final String[] ASGM = {"-p", "src/test/resources/progs/lab_s1", "-s", "sol",
			"-t", "asgm.StudentSuite", "-m", "asgm.Weights"};

	@TempDir
	Path out;

	@Test
	void callersMarkerAndAnalyserMarkTheirTargetClass() throws Exception {
		new PgMarker().run(args("-k", "optasgm.StudentMarker", "-a", "optasgm.ToStringAnalyser"));

		// The analyser's 0 for toString pulls the mark below the 10.00 that lab_s1 receives
		// without -a.
		assertEquals(List.of("Username, Scale", "s1, 9.77"), Files.readAllLines(out.resolve("marks.csv")));
		String rep = Files.readString(out.resolve("s1_mark-9.77.txt"));
		assertTrue(rep.contains("+--lab_s1.Student:\n  Marker: StudentMarker\n"), rep);
		// toString builds its string by '+': 0.3 * 1 (design) + 0.7 * 0 (analysis)
		assertTrue(rep.contains("+--Method: toString:\n      behaviour desc: ✔\n      parameters: ✔\n      score: 0.30"), rep);
		// The analyser returns -1 for setName, which leaves its design score at 1.00.
		assertTrue(rep.contains("+--Method: setName:\n      behaviour desc: ✔\n      parameters: ✔\n      score: 1.00"), rep);
		assertTrue(rep.contains("Operations Total: 0.88"), rep);
	}

	@Test
	void markerOrAnalyserWithoutTargetClassIsRejected() {
		// A marker or analyser not taken as having a target class is rejected, as is a class name
		// that does not resolve.
		assertThrows(IllegalArgumentException.class,
				() -> new PgMarker().run(args("-k", "vn.edu.dramenix.tools.pgmarker.oop.OOClassMarker")));
		assertThrows(IllegalArgumentException.class,
				() -> new PgMarker().run(args("-a", "vn.edu.dramenix.tools.codeanalysis.CodeAnalyser")));
		assertThrows(IllegalArgumentException.class, () -> new PgMarker().run(args("-k", "optasgm.NoSuchMarker")));
	}

	private String[] args(String... more) {
		// Two extra slots hold -o and its value. For the first test that gives 8 base + 4 extra +
		// 2 = 14 entries.
		String[] args = new String[ASGM.length + more.length + 2];
		System.arraycopy(ASGM, 0, args, 0, ASGM.length);
		System.arraycopy(more, 0, args, ASGM.length, more.length);
		args[args.length - 2] = "-o";
		args[args.length - 1] = out.toString();
		return args;
	}
}
