package vn.edu.dramenix.tools.utils.javac;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import utils.NotPossibleException;

/**
 * Compiles a program's source files with the JDK's compiler and loads the compiled classes.
 */
public class JavaC {

	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private JavaC() {}

	/**
	 * Compiles the files of srcFileMap into outputDir and loads them with a new class loader.
	 * Compiler messages go to System.err.
	 *
	 * @param relSrcPath the source path relative to pDir, or null
	 * @param classPath an extra class path put before the running one, or null
	 * @param vmArgs further compiler options
	 * @return a map from each key of srcFileMap (a fully qualified name) to its class
	 * @throws NotPossibleException if the sources cannot be compiled or loaded
	 */
	public static Map<String, Class> compileAndLoad(String relSrcPath, File pDir, Map<String, File> srcFileMap,
			File outputDir, String classPath, String... vmArgs) throws NotPossibleException {
		// Null when running on a runtime without the compiler.
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		if (compiler == null) {
			throw new NotPossibleException("No Java compiler found: a JDK is required");
		}

		String runningCp = System.getProperty("java.class.path");
		List<String> options = new ArrayList<>();
		options.add("-d");
		options.add(outputDir.getPath());
		options.add("-classpath");
		// The extra class path comes first, so its classes win over same-named ones on the running
		// path. E.g. "lib/x.jar" gives "lib/x.jar" plus the separator plus the running path.
		options.add((classPath != null) ? classPath + File.pathSeparator + runningCp : runningCp);
		if (relSrcPath != null) {
			options.add("-sourcepath");
			// Resolved against pDir, not the current folder.
			options.add(new File(pDir, relSrcPath).getPath());
		}
		if (vmArgs != null) {
			// Passed to javac as they are, after the options built above.
			options.addAll(Arrays.asList(vmArgs));
		}

		// javac may refuse an option's value (e.g. -encoding NOPE) with a message yet report success
		// without writing anything: drop the old class files so that nothing stale is loaded
		for (String name : srcFileMap.keySet()) {
			// Keys are qualified names: "a.B" maps to a/B.class under outputDir. A missing file
			// just makes delete return false.
			new File(outputDir, name.replace('.', File.separatorChar) + ".class").delete();
		}

		PrintWriter err = new PrintWriter(System.err, true);
		boolean compiled;
		// The file manager is closed once the task ends, which releases the files it opened.
		try (StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null)) {
			Iterable<? extends JavaFileObject> units = fileManager.getJavaFileObjectsFromFiles(srcFileMap.values());
			compiled = compiler.getTask(err, fileManager, null, options, null, units).call();
		} catch (IllegalArgumentException | IOException e) {
			err.println(e.getMessage());
			compiled = false;
		}
		// Makes javac's messages reach System.err before the failure below is reported.
		err.flush();

		if (!compiled) {
			throw new NotPossibleException(new StringBuilder()
					.append(JavaC.class.getSimpleName()).append(".compileAndLoad: ")
					.append("failed to compile sources in: ").append(pDir).toString());
		}

		Map<String, Class> classes = new LinkedHashMap<>();
		try {
			// A new loader on each call, with JavaC's loader as parent. toURI ends the URL with a
			// slash only for an existing folder, which URLClassLoader needs in order to read it as
			// a folder.
			URLClassLoader loader = new URLClassLoader(new URL[] { outputDir.toURI().toURL() },
					JavaC.class.getClassLoader());
			for (String name : srcFileMap.keySet()) {
				// Classes are loaded in srcFileMap's key order, which the LinkedHashMap keeps.
				classes.put(name, loader.loadClass(name));
			}
		} catch (MalformedURLException | ClassNotFoundException e) {
			throw new NotPossibleException(new StringBuilder()
					.append(JavaC.class.getSimpleName()).append(".compileAndLoad: ")
					.append("failed to load class: ").append(e.getMessage()).toString());
		}
		return classes;
	}
}
