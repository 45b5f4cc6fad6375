/*
 * Builds zip files in a temporary folder, runs Extractor.main on that folder with standard output
 * captured, and checks both the extracted files and the lists it prints.
 */
package vn.edu.dramenix.tools.zipextractor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtractorTest {

	/** Writes a zip at p; each pair of names/contents is an entry, a null content makes a directory entry. */
	private static void zip(Path p, String... nameContent) throws IOException {
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(p.toFile()))) {
			for (int i = 0; i < nameContent.length; i += 2) {
				z.putNextEntry(new ZipEntry(nameContent[i]));
				if (nameContent[i + 1] != null)
					z.write(nameContent[i + 1].getBytes());
				z.closeEntry();
			}
		}
	}

	/**
	 * System.out is swapped for a buffer only while main runs and restored in finally, so an
	 * exception from main still propagates with output restored.
	 */
	private static String runMain(Path dir) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			Extractor.main(new String[] { dir.toString() });
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	@Test
	void extractsZipsOfFolderAndSubfoldersAndListsTheRest(@TempDir Path dir) throws IOException {
		zip(dir.resolve("one.zip"), "top.txt", "T", "a/", null, "a/b/", null, "a/b/deep.txt", "D");
		zip(dir.resolve("two.zip"), "c/x.txt", "X"); // no directory entry for c/
		zip(dir.resolve("empty.zip"));
		Files.writeString(dir.resolve("broken.zip"), "not a zip");
		Files.writeString(dir.resolve("notes.txt"), "N");
		Files.createDirectory(dir.resolve("sub"));
		// A zip in a subfolder is extracted into that subfolder itself, as sub/s.txt shows,
		// whereas each top-level zip gets a folder named after it.
		zip(dir.resolve("sub/inner.zip"), "s.txt", "S");

		String out = runMain(dir);

		assertEquals("T", Files.readString(dir.resolve("one/top.txt")));
		assertEquals("D", Files.readString(dir.resolve("one/a/b/deep.txt")));
		assertEquals("X", Files.readString(dir.resolve("two/c/x.txt")));
		assertEquals("S", Files.readString(dir.resolve("sub/s.txt")));
		// Not-a-zip files are listed by bare name on their own line; empty and broken zips are
		// listed by full path after File:.
		assertTrue(out.contains("Not-a-zip files (1 files)") && out.contains("\nnotes.txt"), out);
		assertTrue(out.contains("Empty zip files (1 files)") && out.contains("File: " + dir.resolve("empty.zip")), out);
		assertTrue(out.contains("Zip files with errors (1 files)") && out.contains("File: " + dir.resolve("broken.zip")), out);
	}

	@Test
	void refusesEntriesOutsideTargetAndNonFolders(@TempDir Path dir) throws IOException {
		// The ../evil.txt entry would land in dir itself; it is not written, the ok.txt entry
		// still is, and the zip is reported by path.
		zip(dir.resolve("evil.zip"), "ok.txt", "ok", "../evil.txt", "bad");

		String out = runMain(dir);

		assertTrue(Files.exists(dir.resolve("evil/ok.txt")));
		assertFalse(Files.exists(dir.resolve("evil.txt")));
		assertTrue(out.contains("File: " + dir.resolve("evil.zip")), out);
		// A path naming a file rather than a folder makes main throw.
		assertThrows(RuntimeException.class, () -> runMain(dir.resolve("evil.zip")));
	}
}
