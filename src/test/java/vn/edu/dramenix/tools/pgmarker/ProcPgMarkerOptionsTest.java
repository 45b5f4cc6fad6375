/*
 * Marks procedural solutions into fresh temp folders with a shared argument builder. The tests
 * check that extra compiler options reach compilation and that -r finds sources under a subfolder.
 */
package vn.edu.dramenix.tools.pgmarker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The compiler arguments of PgMarkerExt and the relative source path (-r) of PgMarker.
 */
class ProcPgMarkerOptionsTest {
	private static String[] args(Path out, String prog, String... more) {
		String[] args = { "-p", "src/test/resources/progs/" + prog, "-T", "proc", "-s", "procsol",
				"-t", "procasgm.CalcSuite", "-m", "asgm.Weights", "-o", out.toString() };
		// The extra options are appended after -o, at the end of the argument array.
		String[] all = new String[args.length + more.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		return all;
	}

	@Test
	void passesCompilerArguments(@TempDir Path out) throws Exception {
		// An unsupported encoding makes compilation fail, which gives a 0.00 mark and puts the
		// compiler's message in the report.
		new PgMarkerExt("-encoding", "NOPE").run(args(out, "calc_s1"));
		assertEquals("Username, Scale\ns1, 0.00\n", Files.readString(out.resolve("marks.csv")));
		String report = Files.readString(out.resolve("s1_mark-0.00.txt"));
		assertTrue(report.contains("Compile errors: error: unsupported encoding: NOPE"), report);
	}

	@Test
	void marksSourcesUnderRelativeSourcePath(@TempDir Path out) throws Exception {
		// calc_s3/src/calc_s3/Calc.java
		new PgMarker().run(args(out, "calc_s3", "-r", "src"));
		// A 10.00 mark shows the sources were found and compiled under src.
		assertEquals("Username, Scale\ns3, 10.00\n", Files.readString(out.resolve("marks.csv")));
	}
}
