package vn.edu.dramenix.tools.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import vn.edu.dramenix.tools.pgmarker.exceptions.PgMarkerException;

/**
 * File and text utilities of the tools.
 */
public class ToolkitIO {

	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private ToolkitIO() {}

	/**
	 * @return true if the file does not exist afterwards
	 */
	public static boolean deleteFileIfExists(File file) {
		// A missing file counts as success without calling delete; false only when an existing
		// file cannot be deleted.
		return !file.exists() || file.delete();
	}

	/**
	 * @param toOverwrite false to append to an existing file
	 * @throws PgMarkerException if the file cannot be opened
	 */
	public static OutputStreamWriter getTextFileWriterWithEncoding(File file, String charSetName,
			boolean toOverwrite) throws PgMarkerException {
		try {
			// FileOutputStream's second argument means append, hence the negation: toOverwrite
			// true truncates and false appends. An unknown charSetName throws an IOException too,
			// so it is reported the same way as a file that cannot be opened.
			return new OutputStreamWriter(new FileOutputStream(file, !toOverwrite), charSetName);
		} catch (IOException e) {
			throw new PgMarkerException(new StringBuilder()
					.append("Failed to open file for writing: ").append(file)
					.append(" (due to: ").append(e.getMessage()).append(")").toString());
		}
	}

	/**
	 * @return the non-blank lines of the file, trimmed, or null if there are none
	 */
	public static Collection<String> readTextFile(String filePath) throws IOException {
		List<String> lines = new ArrayList<>();
		// A byte sequence that is not valid UTF-8 raises an IOException to the caller.
		for (String line : Files.readAllLines(Paths.get(filePath), StandardCharsets.UTF_8)) {
			if (!line.isBlank()) {
				lines.add(line.trim());
			}
		}
		// Callers must test for null rather than for an empty collection.
		return lines.isEmpty() ? null : lines;
	}

	/**
	 * @return path itself if it is absolute, else path resolved against the folder of inputFile
	 */
	public static String resolvePath(String path, String inputFile) {
		Path p = Paths.get(path);
		if (p.isAbsolute()) {
			// An absolute path is returned as given, without the normalizing done below.
			return path;
		}
		// toAbsolutePath gives a bare name like "in.txt" a parent, the current folder. E.g. path
		// "../a.txt" with inputFile "tests/in.txt" gives the current folder plus "a.txt".
		Path dir = Paths.get(inputFile).toAbsolutePath().getParent();
		return dir.resolve(p).normalize().toString();
	}

	/**
	 * @return the last name of path, a trailing separator ignored
	 */
	public static String getLastPathElement(String path) {
		return new File(path).getName();
	}

	/**
	 * @return every .java file below dir, in sorted order, or null if there is none
	 */
	public static Collection<File> readJavaFiles(File dir) {
		if (!dir.isDirectory()) {
			return null;
		}
		List<File> files;
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			// Files.walk descends every level. Sorting by Path makes the order independent of the
			// walk order.
			files = paths.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".java"))
					.sorted().map(Path::toFile).collect(Collectors.toList());
		} catch (IOException e) {
			// If the walk cannot be started, the result is null, the same as for a folder with no
			// .java files.
			return null;
		}
		return files.isEmpty() ? null : files;
	}

	/**
	 * The full trace text, causes included, as printStackTrace prints it.
	 */
	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * @return the folder at path, created with its parents if it does not exist
	 */
	public static File createClassOutputDirIfNotExists(String path) {
		File dir = new File(path);
		// mkdirs returns false both when the folder exists and when it cannot be made, so its
		// result is not used.
		dir.mkdirs();
		return dir;
	}

	/**
	 * Writes content to the file in UTF-8.
	 * @param overwrite false to append to an existing file
	 * @throws PgMarkerException if the file cannot be written
	 */
	public static void writeTextFile(File file, String content, boolean overwrite) throws PgMarkerException {
		// Closing the writer flushes it. An IOException from write or close becomes a
		// PgMarkerException.
		try (OutputStreamWriter writer = getTextFileWriterWithEncoding(file, "utf-8", overwrite)) {
			writer.write(content);
		} catch (IOException e) {
			throw new PgMarkerException(new StringBuilder()
					.append("Failed to write file: ").append(file)
					.append(" (due to: ").append(e.getMessage()).append(")").toString());
		}
	}

	/**
	 * @return the innermost cause of t, or t itself if it has none
	 */
	public static Throwable getCause(Throwable t) {
		// Stops at the first throwable with no cause. E.g. A caused by B caused by C gives C.
		while (t.getCause() != null && t.getCause() != t) {
			t = t.getCause();
		}
		return t;
	}
}
