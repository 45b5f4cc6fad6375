/*
 * Marks a batch of student program directories against a solution package and a test suite, then
 * writes one text report per program, a marks.csv summary and, when needed, a duplicate-id report.
 * run parses the option pairs into fields, then takes each directory through markProgram. For each
 * directory, markDesign parses, compiles and loads the sources, and markCode then tests the cached
 * classes. After every directory is marked, checkPlagiarism zeroes the totals of programs whose
 * classes match, and the CSV and report files are written. The report field holds the current
 * program's MarkReport, so every method that adds to it relies on createReport having been called
 * for that directory first.
 */
package vn.edu.dramenix.tools.pgmarker;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseProblemException;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import utils.NotPossibleException;

import vn.edu.dramenix.tools.codeanalysis.CodeAnalyser;
import vn.edu.dramenix.tools.pgmarker.exceptions.PgMarkerException;
import vn.edu.dramenix.tools.pgmarker.functions.MarkFunc;
import vn.edu.dramenix.tools.pgmarker.oop.OOClassMarker;
import vn.edu.dramenix.tools.pgmarker.procedural.ProcClassMarker;
import vn.edu.dramenix.tools.pgmarker.report.MarkReport;
import vn.edu.dramenix.tools.testing.ClassTester;
import vn.edu.dramenix.tools.testing.TestToolkit;
import vn.edu.dramenix.tools.utils.DClassUtils;
import vn.edu.dramenix.tools.utils.ParserToolkit;
import vn.edu.dramenix.tools.utils.SystemErrorCapturer;
import vn.edu.dramenix.tools.utils.TargetCls;
import vn.edu.dramenix.tools.utils.ToolkitIO;
import vn.edu.dramenix.tools.utils.javac.JavaC;

public class PgMarker {
	/**
	 * The program id is the text after the first occurrence of this separator in a directory name.
	 */
	private static final String PgIdSeparatorChar = "_";
	/**
	 * Program directories; each name is expected to contain the program Id 
	 * after the separator character, e.g. prefix_id
	 */
	private Collection<File> programDirs;
	/**
	 * Package of the solution program; solution classes are loaded by name as psPkg + "." +
	 * relative class name.
	 */
	private String psPkg;
	/**
	 * Optional; when it is null, getClassMarkerInstance falls back to the object-oriented marker.
	 */
	private ProgType progType;
	/**
	 * Class from which a test-definition class is looked up for each solution class by its simple
	 * name.
	 */
	private Class testSuiteCls;
	/**
	 * Aggregates class scores into design and code marks, combines them into a program mark and
	 * converts totals for the CSV.
	 */
	private MarkFunc markFunc;
	
	/**
	 * Report of the program being marked; createReport replaces it at the start of each directory
	 * iteration.
	 */
	private MarkReport report;
	/**
	 * Directory that receives marks.csv, the per-program reports and DuplicateProgIds.txt;
	 * parseInput creates it if missing.
	 */
	private File reportDir;
	
	/**
	 * Cache parsed program source files
	 */
	private Map<File, Map<CompilationUnit, Class>> srcProgCaches;
	
	/**
	 * Map specialised class markers with their target classes
	 */
	private Map<Class, Class> classMarkerMap;
	
	private Map<Class, Class> codeAnalyserMap;
	
	/**
	 * Source sub-path inside a program directory, handed to the compiler as is; it may be null
	 * when the option is absent.
	 */
	private String relSrcPath;
	
	public PgMarker() {}
	
	public static void main(String[] args) {
		// Only a PgMarkerException is handled here, by printing it and exiting with status 1.
		PgMarker prog = new PgMarker();
		try {
			prog.run(args);
		}
		catch (PgMarkerException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Runs the whole batch; parseInput must succeed before any marking starts, because every later
	 * step reads the option fields it sets.
	 */
	public void run(String[] args) throws PgMarkerException {
		parseInput(args);
		// Keyed by program id in directory order; it drives marks.csv and the per-program report
		// files.
		Map<String, MarkReport> markMap = new LinkedHashMap<String, MarkReport>();
		// Holds only directories that were actually marked, which are the candidates for the
		// plagiarism check.
		Map<File, MarkReport> progMap = new LinkedHashMap<File, MarkReport>();
		
		// Holds the directories whose id was already taken by an earlier directory, listed under
		// that id.
		Map<String, List<File>> dupMap = new HashMap<String, List<File>>();
		
		// Makes the keys for unparseable names unique; for example, two invalid directories both
		// named "abc" become "abc-1" and "abc-2".
		int counter = 1;
		for (File pDir : programDirs) {
			// The fresh report must exist before parsing the name, because a parse error is
			// written into it.
			createReport();
			
			String pDirName = pDir.getName();
			/*
			 * Parse the program dir name to determine the program Id
			 */
			String pgId = null;
			try {
				pgId = parsePgDirName(pDirName);
			} catch (PgMarkerException e) {				
				e.printStackTrace();
				report.sectionInput().add("❌ Error", new StringBuilder()
					.append("Invalid program name: ")
					.append(pDirName).toString());
			}
			
			double progMark = 0;
			
			if (pgId != null) {
				// The first directory with a given id wins; a later one with the same id is only
				// listed in dupMap, and its report is never stored.
				if (markMap.containsKey(pgId)) {
					updateDupMap(dupMap, pgId, pDir);
				} else {
					// The report is stored only after markProgram has filled it, since markProgram
					// writes into the shared report field.
					progMark = markProgram(pDir, pgId);		
					markMap.put(pgId, report);
					progMap.put(pDir, report);
				}
			} else {
				// An invalid name still gets a CSV line and a report file with mark 0, but it is
				// never marked or checked for plagiarism.
				pgId = new StringBuilder(pDirName).append("-").append(counter++).toString();
				markMap.put(pgId, report);
			}
			
			// The unconverted program mark is kept as the summary total; checkPlagiarism may later
			// reset it to 0 before it is converted below.
			report.sectionSummary().total(progMark);
		}
		
		// This must run after the marking loop, because matchProgs reads only the class caches
		// that markDesign filled.
		checkPlagiarism(progMap);
		
		printf("%n>>> Writing mark reports...(%d files)%n", markMap.size());
		
		// Closing the writer flushes the lines: it is closed on every path, and a failure to close
		// fails the run.
		try (OutputStreamWriter reportWriter = getMarkReportCsvFileWriter()) {
			String reportLine = "Username, Scale\n";
			try {
				reportWriter.write(reportLine);
			} catch (IOException ex) {								
				throw new PgMarkerException(new StringBuilder()
						.append("Failed to write report line to file: ")
						.append(reportLine)
						.append(" (due to: ")
						.append(ex.getMessage())
						.append(")").toString());
			}
		
			for (Map.Entry<String, MarkReport> e : markMap.entrySet()) {
			
				String pid = e.getKey();
			
				MarkReport mrep = e.getValue();
				// The stored total goes through markFunc.convertMark, and the converted, formatted
				// value is used both in the report file name and in the CSV.
				Double progMark = mrep.sectionSummary().getTotal();
			
				/*
				 * Call the program mark converter
				 */
				progMark = markFunc.convertMark(progMark);
			
				String markStr = MarkReport.format(progMark);
			
				writeReport(pid, mrep, markStr);
			
				reportLine = new StringBuilder()
						.append(pid).append(", ")
						.append(markStr).append("\n")
						.toString();
			
				try {
					reportWriter.write(reportLine);
				} catch (IOException ex) {								
					throw new PgMarkerException(new StringBuilder()
						.append("Failed to write report line to file: ")
						.append(reportLine)
						.append(" (due to: ")
						.append(ex.getMessage())
						.append(")").toString());
				}
			}
		} catch (IOException ex) {
			throw new PgMarkerException(new StringBuilder()
					.append("Failed to close report file: marks.csv (due to: ")
					.append(ex.getMessage())
					.append(")").toString());
		}
		
		// Duplicates are reported separately, under the input section of the report that won the
		// id.
		if (!dupMap.isEmpty()) {
			writeDupProgIdsReport(dupMap, markMap);
		}
		
		println("\nDone!\n");
	}
	
	protected MarkReport createReport() {
		report = new MarkReport();
		
		return report;
	}
	
	/**
	 * Deletes any previous marks.csv and opens a UTF-8 writer; the run stops if deletion fails.
	 * The deletion helper is expected to report success when no file existed.
	 */
	private OutputStreamWriter getMarkReportCsvFileWriter() throws PgMarkerException {
		String filePath = new StringBuilder()
			.append(reportDir.getPath()).append(File.separatorChar)
			.append("marks.csv")
			.toString();
		
		File file = new File(filePath);
		
		boolean fileDeleted = ToolkitIO.deleteFileIfExists(file);
		if (!fileDeleted) {
			throw new PgMarkerException(new StringBuilder()
				.append("Failed to delete report file: ")
				.append(filePath)
				.toString());
		}
		
		String charSetName = "utf-8";
		boolean toOverwrite = false;
		OutputStreamWriter writer = ToolkitIO.getTextFileWriterWithEncoding(file, 
				charSetName, toOverwrite);
		
		return writer;
	}

	private File getMarkReportCsvFile() {
		
		return null;
	}

	private boolean isCheckPackagePrefix() {
		
		return false;
	}

	/**
	 * Arguments are option/value pairs, so the count must be even and must cover at least every
	 * required option; for example, {"-x", "a", "-y"} is rejected up front.
	 */
	private void parseInput(String[] args) throws IllegalArgumentException {
		String thisCls = PgMarker.class.getSimpleName();
		
		if (args == null || args.length % 2 != 0
			|| args.length < ProgOption.numRequiredOptions()*2) {
			
			throw new IllegalArgumentException(new StringBuilder()
					.append(thisCls).append(".parseInput: ")
					.append("invalid input arrays: ")
					.append(Arrays.toString(args)).toString());
		}
		
		if (programDirs == null) {
			programDirs = new ArrayList<File>();
		} else {
			programDirs.clear();
		}
		
		// Only even indices are option names; each odd index is read as the value of the option
		// before it.
		for (int i = 0; i < args.length; i++) {
			if (i % 2 == 0) { // process options
				String optStr = args[i];
				String val = args[i+1];
				ProgOption opt = ProgOption.lookUp(optStr);
				if (opt == null) {
					throw new IllegalArgumentException(new StringBuilder()
						.append(thisCls).append(".parseInput: ")
						.append("invalid program option: ")
						.append(optStr).toString());
				}
				
				switch (opt) {
				// A program option may be given many times and each one adds a directory; the
				// other single-value options keep the last value given.
				case UserProgram:
					File pDir = new File(val);
					if (!pDir.exists()) {
						throw new IllegalArgumentException(new StringBuilder()
							.append(thisCls).append(".parseInput: ")
							.append("invalid program directory path: ")
							.append(pDir).toString());
					}					
					programDirs.add(pDir);
					break;
				case UserProgramsInputFile:
					Collection<String> programPaths = null;
					try {
						// Each line of the input file is a program path, resolved against the
						// location of the input file itself.
						programPaths = ToolkitIO.readTextFile(val);
					} catch (IOException e) {
						throw new IllegalArgumentException(new StringBuilder()
								.append(thisCls).append(".parseInput: ")
								.append("failed to read input file: ")
								.append(val).toString());						
					}
					
					if (programPaths == null) {
						throw new IllegalArgumentException(new StringBuilder()
							.append(thisCls).append(".parseInput: ")
							.append("invalid input file or file is empty: ")
							.append(val).toString());						
					}
					
					for (String progPath: programPaths) {
						/*
						 * Resolve to relative path
						 */
						progPath = ToolkitIO.resolvePath(progPath, val);
						
						pDir = new File(progPath);
						if (!pDir.exists()) {
							throw new IllegalArgumentException(new StringBuilder()
									.append(thisCls).append(".parseInput: ")
									.append("invalid program directory path entry: ")
									.append(pDir)
									.append("\n Location: ")
									.append(val).toString());
						}
						
						programDirs.add(pDir);
					}
					
					break;
				case SolutionProg:
					psPkg = val;
					break;
				case ProgType:
					progType = ProgType.lookUp(val);
					if (progType == null) {
						throw new IllegalArgumentException(new StringBuilder()
								.append(thisCls).append(".parseInput: ")
								.append("invalid program type: ")
								.append(val).toString());
					}
					break;
				case TestSuite:
					try {
						testSuiteCls = Class.forName(val);
					} catch (ClassNotFoundException e) {
						throw new IllegalArgumentException(new StringBuilder()
							.append(thisCls).append(".parseInput: ")
							.append("invalid test suite definition class: ")
							.append(val).toString());
					}
					break;
				case MarkingFunc:
					Class<MarkFunc> funcCls;
					try {
						funcCls = (Class<MarkFunc>) Class.forName(val);
					} catch (ClassNotFoundException e) {
						throw new IllegalArgumentException(new StringBuilder()
							.append(thisCls).append(".parseInput: ")
							.append("invalid mark function class: ")
							.append(val).toString());						
					}
					
					try {
						// The mark function class needs an accessible no-argument constructor,
						// because it is created reflectively.
						markFunc = funcCls.newInstance();
					} catch (InstantiationException | IllegalAccessException e) {
						throw new IllegalArgumentException(new StringBuilder()
								.append(thisCls).append(".parseInput: ")
								.append("failed to create default mark function instance: ")
								.append(val).toString());						
					}
					break;
				case OutputPath:
					reportDir = new File(val);
					if (!reportDir.exists()) {
						boolean created = reportDir.mkdirs();
						if (!created) {
							throw new IllegalArgumentException(new StringBuilder()
								.append(PgMarker.class.getSimpleName())
								.append(".parseInput: ")
								.append("failed to create report directory path: ")
								.append(reportDir).toString());
						}
					}
					break;
				case ClassMarkers:
					/*
					 * Register specialised class markers by their target classes
					 */
					String[] markers = val.split(",");
					for (String marker : markers) {
						Class<ClassMarker> markerCls;
						try {
							markerCls = (Class<ClassMarker>) Class.forName(marker);
						} catch (ClassNotFoundException e) {
							throw new IllegalArgumentException(new StringBuilder()
								.append(thisCls).append(".parseInput: ")
								.append("invalid class marker: ")
								.append(val).toString());	
						}
						
						TargetCls targetCls = markerCls.getAnnotation(TargetCls.class);
						if (targetCls == null) {
							throw new IllegalArgumentException(new StringBuilder()
								.append(thisCls).append(".parseInput: ")
								.append("class marker not annotated with @TargetCls: ")
								.append(markerCls).toString());
						}
						
						if (classMarkerMap == null) {
							classMarkerMap = new HashMap<Class, Class>();
						}
						classMarkerMap.put(targetCls.value(), markerCls);
					}
					break;
				case CodeAnalysers:
					// Analysers are registered the same way as class markers, keyed by the target
					// class of their @TargetCls annotation.
					String[] anals = val.split(",");
					for (String anal : anals) {
						Class<CodeAnalyser> analCls;
						try {
							analCls = (Class<CodeAnalyser>) Class.forName(anal);
						} catch (ClassNotFoundException e) {
							throw new IllegalArgumentException(new StringBuilder()
								.append(thisCls).append(".parseInput: ")
								.append("invalid code analyser: ")
								.append(val).toString());	
						}
						
						TargetCls targetCls = analCls.getAnnotation(TargetCls.class);
						if (targetCls == null) {
							throw new IllegalArgumentException(new StringBuilder()
								.append(thisCls).append(".parseInput: ")
								.append("code analyser not annotated with @TargetCls: ")
								.append(analCls).toString());
						}
						
						if (codeAnalyserMap == null) {
							codeAnalyserMap = new HashMap<Class, Class>();
						}
						codeAnalyserMap.put(targetCls.value(), analCls);
					}
					break;
				case RelSrcPath:
					relSrcPath = val;
					break;
				default:
					throw new IllegalArgumentException(new StringBuilder()	
							.append(thisCls).append(".parseInput: ")	
							.append("non-supported program option: ")	
							.append(optStr).toString());
				}
			}
		}
		
		// Program type, class markers, code analysers and the source sub-path are optional; the
		// five checks below cover the required options.
		if (programDirs.isEmpty()) {
			throw new IllegalArgumentException(new StringBuilder()	
				.append(thisCls).append(".parseInput: ")	
				.append("input program(s) are required but none provided")
				.toString());
		}
		
		if (psPkg == null) {
			throw new IllegalArgumentException(new StringBuilder()
				.append(thisCls).append(".parseInput: ")	
				.append("a solution program is required but none provided")
				.toString());
		}
		
		if (testSuiteCls == null) {
			throw new IllegalArgumentException(new StringBuilder()	
				.append(thisCls).append(".parseInput: ")	
				.append("test suite definition class is required but none provided")
				.toString());
		}
		
		if (markFunc == null) {
			throw new IllegalArgumentException(new StringBuilder()	
				.append(thisCls).append(".parseInput: ")	
				.append("a marking function is required but none provided")
				.toString());
		}

		if (reportDir == null) {
			throw new IllegalArgumentException(new StringBuilder()	
				.append(thisCls).append(".parseInput: ")	
				.append("report output directory is required but none provided")
				.toString());
		}
	}
	
	/**
	 * Returns everything after the first separator; for example, "lab1_s123" yields "s123" and
	 * "a_b_c" yields "b_c". A name with no separator, or one ending in the separator, raises
	 * PgMarkerException.
	 */
	protected String parsePgDirName(String pDirName) throws PgMarkerException {
		if(null == PgIdSeparatorChar) return null;
		
		int sepIdx = pDirName.indexOf(PgIdSeparatorChar);
		if (sepIdx < 0) {
			throw new PgMarkerException(new StringBuilder()
					.append(PgMarker.class.getSimpleName())
					.append(".parseInput: ")
					.append("program directory name does not contain id-separator character: ")
					.append(pDirName).toString());
		} else if (sepIdx == pDirName.length() - 1) {
			throw new PgMarkerException(new StringBuilder()
					.append(PgMarker.class.getSimpleName())
					.append(".parseInput: ")
					.append("invalid id-separator character position in name: ")
					.append(pDirName).toString());
		}
		
		String pgId = pDirName.substring(sepIdx + 1);
		if (pgId.isEmpty()) {
			throw new PgMarkerException(String.format(
					"%s.parseInput: %s: %s",
					PgMarker.class.getSimpleName(), 
					"empty program id in name", 
					pDirName));
		}
		
		return pgId;
	}
	
	/**
	 * Derives the program's base package by locating the directory's last path element inside the
	 * class's package name. For example, the path "subs/shapes/" and the package "vn.shapes.geo"
	 * give last element "shapes" at index 3, so the result is "vn.shapes".
	 */
	protected String parsePgPackage(String progFilePath, String pkgName) {
		// A trailing separator is stripped so that the last path element is not empty.
		if (progFilePath.endsWith(File.separator)) {
			progFilePath = progFilePath.substring(0, progFilePath.length() - 1);
		}
		int sepIndx = progFilePath.lastIndexOf(File.separator);		
		String pkgPath;
		if (sepIndx > -1) {			
				String pkgNameFromPath = progFilePath.substring(sepIndx+1);
				
				// The first occurrence is used, so a package such as "x.ab.ab" with element "ab"
				// yields "x.ab"; when the element is absent the result is null.
				int pkgIndx = pkgName.indexOf(pkgNameFromPath);
				
				if (pkgIndx < 0) {
					pkgPath = null;
				} else {
					// remove the suffix from pkgName
					pkgPath = new StringBuilder()
							.append(pkgName.substring(0, pkgIndx))
							.append(pkgNameFromPath)
							.toString();
				}
		} else {
			// A path with no separator is returned whole as the package.
			pkgPath = progFilePath;
		}
		
		return pkgPath;
	}

	/**
	 * Perform design marking, followed by code marking. 
	 * Code marking runs tests on the compiled classes 
	 * whose design scores are non-zero.
	 */
	private double markProgram(File pDir, String pgId) {
		printf("%n>>> Marking program: <<< %s%n%n", pDir);
		
		double progMark = 0;
		
		// The input section is also printed to the console and later reused as the header of
		// duplicate-id entries.
		report
			.sectionInput()
			.add("Program id", pgId)
			.add("Program's package directory", pDir)
			.add("Solution program package", psPkg)
			.add("Program type", progType)
			.add("Test suite class", testSuiteCls)
			.add("Marking function", markFunc)
			.add("Report directory", reportDir);
		
		println(report.sectionInput());
		
		try {
			// Filled by markDesign and read by markCode, so design marking must come first.
			Map<Class, Double> designScoreMap = new HashMap<Class, Double>();
			double designMark = markDesign(pDir, designScoreMap);
			
			double codeMark = markCode(pDir, designScoreMap);
			
			progMark = markFunc.doProgMark(designMark, codeMark);
		
		} catch (PgMarkerException e) {
			e.printStackTrace();
		}
				
		return progMark;
	}
	
	private double markDesign(File pDir, Map<Class, Double> designScoreMap) {
		/*
		 * Retrieve all compiled classes
		 */
		Map<CompilationUnit, Class> progClassesMap = getProgramClassesMap(pDir, false);
		
		double designMark;
		if (progClassesMap != null) {
			String pPkg = null;
			for (Map.Entry<CompilationUnit, Class> e : progClassesMap.entrySet()) {
				CompilationUnit pcSrc = e.getKey();
				
				/*
				 * Compiled classes would be fewer than the submitted files,
				 * since some would have compilation errors
				 */
				Class pc = e.getValue();
				double classScore = 0d;
				
				/*
				 * Determine the package name from the directory structure by
				 * comparing with the package declaration in the class's source code
				 */
				if (pPkg == null) {
					pPkg = parsePgPackage(pDir.getPath(), pc.getPackage().getName());
				}
				
				String clsName = pc.getName();
				if (pPkg == null) { // in case package cannot be parsed from the program path
					classScore = 0d;
					report.sectionDesign().subSection(clsName).add("❌ Error", new StringBuilder()
						.append("Class (").append(pc).append(") and program dir (")
						.append(pDir).append(") do not agree on the same package name")
						.toString());
				} else {
					// The class name relative to the program package selects the solution class;
					// for example, "vn.shapes.Circle" with package "vn.shapes" would map to psPkg
					// + ".Circle".
					String cRelName = DClassUtils.getRelativeClassName(pPkg, pc);
					Class sc = getSolutionProgramClass(cRelName);
					if (sc == null) {
						classScore = 0d;
						report.sectionDesign().subSection(clsName).add("❌ Error", "Wrong class or package name");
					} else {
						Class testDefClass = TestToolkit.getTestDefClass(testSuiteCls, sc.getSimpleName());
						// Marker, analyser and test-definition class are all chosen by the
						// solution class, not by the submitted class.
						ClassMarker cmarker = getClassMarkerInstance(sc, psPkg, pPkg, markFunc, report);
						CodeAnalyser analyser = getCodeAnalyserInstance(sc, pcSrc, report);
						classScore = cmarker.markDesign(pc, sc, pcSrc, analyser, testDefClass);
					}
				}
				
				report.sectionDesign().subSection(clsName).total(classScore);
				
				// Every compiled class gets an entry, with 0 on any error, so markCode finds a
				// score for each class it visits.
				designScoreMap.put(pc, classScore);
			}
			
			designMark = markFunc.doDesignMark(designScoreMap);
		} else {
			report.sectionDesign().add("❌ Error", 
					"No or wrong compiled program classes found in the designated directory location");
			designMark = 0d;
		}
		
		report.sectionDesign().total(designMark);
		
		return designMark;
	}

	private double markCode(File pDir, Map<Class, Double> designScoreMap) {		
		/*
		 * Retrieve all compiled classes
		 */
		Map<CompilationUnit, Class> progClassesMap = getProgramClassesMap(pDir, true);
		
		double codeMark;
		if (progClassesMap != null) {
			Collection<Class> progClasses = progClassesMap.values();
			
			Map<Class, Double> classScoreMap = new HashMap<Class, Double>();
			
			String pPkg = null;
			for (Class pc: progClasses) {
				String cname = pc.getName();
				double classScore = 0d;
				
				/*
				 * Skip classes with zero design scores
				 */
				Double clsDesignScore = designScoreMap.get(pc);
				// Every class here comes from the same cached map that markDesign scored, so a
				// design score is present for each one.
				if (clsDesignScore.doubleValue() == 0d) {
					classScore = 0d;
					report.sectionTesting().subSection(cname).add("❌ (Not suitable for testing)", 
						new StringBuilder("Class (")
						.append(pc.getSimpleName())
						.append(") has design score = 0")
						.toString());
				} else {
					if (pPkg == null) {
						pPkg = parsePgPackage(pDir.getPath(), pc.getPackage().getName());
					}
					
					if (pPkg == null) { // in case package cannot be parsed from the program path
						classScore = 0d;	
						report.sectionDesign().subSection(cname).add("❌ Error", new StringBuilder()
							.append("Class (").append(pc).append(") and program dir (")
							.append(pDir).append(") do not agree on the same package name")
							.toString());
					} else {
						Class sc = getSolutionProgramClass(DClassUtils.getRelativeClassName(pPkg, pc));
						if (sc == null) {
							classScore = 0d;
							report.sectionTesting().subSection(cname).add("❌ Error", 
									"Wrong class or package name");
						} else {
							Class testDefClass = TestToolkit.getTestDefClass(testSuiteCls, sc.getSimpleName());
							// A class whose test-definition class has no test members is skipped
							// entirely and adds no entry to classScoreMap.
							if (TestToolkit.hasNoTestMembers(testDefClass)) {
								continue;
							}
							ClassMarker cmarker = getClassMarkerInstance(sc, psPkg, pPkg, markFunc, report);
							ClassTester clsTester = getClassTesterInstance(psPkg, pPkg, sc, pc, testDefClass, report);
							classScore = cmarker.markCode(pc, sc, clsTester);										
						}
					}
				}
				
				report.sectionTesting().subSection(cname).total(classScore);
				
				classScoreMap.put(pc, classScore);
			}
			
			codeMark = markFunc.doCodeMark(classScoreMap);
		} else {
			report
				.sectionTesting()
				.add("❌ Error", 
					"No compiled or wrong program classes found in the designated directory location");
			codeMark = 0d;
		}
		
		report.sectionTesting().total(codeMark);
		
		return codeMark;
	}

	/**
	 * Compares each marked program with every later one, once per pair; when they match, both
	 * programs' summary totals are set to 0 and each records the other's name.
	 */
	private void checkPlagiarism(Map<File, MarkReport> progMap) {
		Collection<File> pDirs = progMap.keySet();
		
		int currIdx = -1;
		int idx = 0;
		Stack<File> matches = new Stack<File>();
		
		printf("%n>>> Checking plagiarism...(%d files)%n", pDirs.size());
		long start = System.currentTimeMillis();
		
		for (File pDir : pDirs) {
			currIdx++;
			
			// A program already claimed by an earlier match is neither compared again as the first
			// member nor as a partner, so each directory joins at most one match group.
			if (matches.contains(pDir)) continue;
			
			idx = -1;
			for (File pDirOther : pDirs) {
				idx++;
				// Only programs after the current one in iteration order are compared, which keeps
				// pairs from being checked twice.
				if (idx > currIdx) {
					if (!matches.contains(pDirOther)) {
						if (matchProgs(pDir, pDirOther)) {
							if (!matches.contains(pDir)) {
								matches.push(pDir);
							}
							matches.push(pDirOther);
							
							MarkReport report = progMap.get(pDir);
							MarkReport reportOther = progMap.get(pDirOther);
							
							report.sectionPlagiarism().append("❌ matches with", pDirOther.getName());
							report.sectionSummary().total(Double.valueOf(0));
							
							reportOther.sectionPlagiarism().append("❌ matches with", pDir.getName());
							reportOther.sectionSummary().total(Double.valueOf(0));
						}
					}
				}
			}
		}

		long end = System.currentTimeMillis();
		printf("...done (in %.1f secs)%n", (end-start)/1000.0);
	}
	
	private void printf(String format, Object... args) {
		System.out.printf(format, args);
	}

	protected void println(Object o) {
		if (o != null) {
			System.out.println(o.toString());
		} else {
			System.out.println("null");
		}
	}

	/**
	 * Two programs match when both have cached classes, the same number of them, and each class in
	 * the first has a class of the same simple name in the second whose parsed top-level class
	 * declaration is equal to its own.
	 */
	private boolean matchProgs(File pDir, File pDirOther) {
		// Cache-only lookups mean a program whose classes were not cached never matches.
		Map<CompilationUnit, Class> p1 = getProgramClassesMap(pDir, true);
		boolean match = true;
		if (p1 != null) {
			Map<CompilationUnit, Class> p2 = getProgramClassesMap(pDirOther, true);
			if (p2 != null && p1.size() == p2.size()) {
				for (Map.Entry<CompilationUnit, Class> e1 : p1.entrySet()) {
					CompilationUnit src1 = e1.getKey();
					Class c1 = e1.getValue();
					boolean matchCls = false;
					for (Map.Entry<CompilationUnit, Class> e2 : p2.entrySet()) {
						CompilationUnit src2 = e2.getKey();
						Class c2 = e2.getValue();
						if (!c1.getSimpleName().equals(c2.getSimpleName())) {
							continue;
						}
						/*
						 * Compare the top-level class declarations of the two sources
						 */
						ClassOrInterfaceDeclaration srcCls1 = ParserToolkit.getTopLevelClass(src1);
						ClassOrInterfaceDeclaration srcCls2 = ParserToolkit.getTopLevelClass(src2);
						if (srcCls1.equals(srcCls2)) {
							matchCls = true;
						}
						// Only the first class with the same simple name is compared; the search
						// stops there whether or not the declarations are equal.
						break;
					}
					if (!matchCls) {
						match = false;
						break;
					}
				}
			} else {
				match = false;
			}
		} else {
			match = false;
		}
		
		return match;
	}
	
	/**
	 * The file name carries the id and the converted mark, for example "s123_mark-<markStr>.txt"
	 * in the report directory.
	 */
	private void writeReport(String pgId, MarkReport report, String markStr) {
		String reportFileName = new StringBuilder()
			.append(reportDir.getPath()).append(File.separatorChar)
			.append(pgId).append("_mark-").append(markStr)
			.append(".txt")
			.toString();
		File reportFile = new File(reportFileName);
		
		ToolkitIO.writeTextFile(reportFile, report.toString(), true);
		
		println(new StringBuilder()
				.append("Report written to file: ")
				.append(reportFile).toString());
	}

	private void writeDupProgIdsReport(Map<String, List<File>> dupMap, 
			Map<String, MarkReport> markMap) {
		String NL = "\n";
		String indent = "  ";
		
		StringBuffer dupMapSb = new StringBuffer();
		
		int count = 0;
		// Every id in dupMap was already put into markMap by run, so the lookup of its report
		// finds an entry.
		for (Map.Entry<String, List<File>> e : dupMap.entrySet()) {
			String pgId = e.getKey();
			List<File> pDirs = e.getValue();
			
			String pgIdSpec = markMap.get(pgId).sectionInput().toString();
			
			// The count covers only the extra directories, not the first directory that kept the
			// id.
			count += pDirs.size();
			
			dupMapSb
				.append(NL)
				.append(pgIdSpec).append(NL)
				.append(indent)
					.append("number of duplicates: ")						
					.append(pDirs.size())
					.append(NL);
			
			for (File pDir : pDirs) {
				dupMapSb.append(indent)
					.append(pDir.getPath())
					.append(NL);
			}
		}
		
		printf("%n>>> Writing duplicate program Id reports...(%d progs)%n", count);
		 	
		String dupReportString = String.format("%n>>> Duplicate program Ids...(%d progs) %n%s%n", count, dupMapSb);
		String dupReportFilePath = new StringBuilder()
			.append(reportDir.getPath()).append(File.separatorChar)
			.append("DuplicateProgIds.txt")
			.toString();
		File dupReportFile = new File(dupReportFilePath);
		
		ToolkitIO.writeTextFile(dupReportFile, dupReportString, true);
	}
	
	/**
	 * Returns null, after printing the stack trace, when no such solution class exists; callers
	 * report this as a wrong class or package name.
	 */
	public Class getSolutionProgramClass(String cSimpleName) {
		String pcname = new StringBuilder()
							.append(psPkg)
							.append(".").append(cSimpleName).toString();
		Class pc = null;
		try {
			pc = Class.forName(pcname);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}		
		return pc;
	}

	@SuppressWarnings("restriction")
	private Map<CompilationUnit, Class> getProgramClassesMap(File pDir, boolean cacheOnly) {
		if (srcProgCaches == null) {
			srcProgCaches = new LinkedHashMap<File, Map<CompilationUnit, Class>>();
		} 
		
		Map<CompilationUnit, Class> fileMap = srcProgCaches.get(pDir);
		if (cacheOnly) return fileMap;
		// A non-empty result is cached per directory, so later calls reuse it instead of compiling
		// again.
		if (fileMap != null) return fileMap;
		
		fileMap = new LinkedHashMap<CompilationUnit, Class>();
		
		/*
		 * Traverse the directory to find java files
		 */
		Collection<File> files = ToolkitIO.readJavaFiles(pDir);
		// A null file listing yields null, and nothing is cached for this directory.
		if (files == null) return null;
		
		Map<String, File> srcFileMap = new LinkedHashMap<String, File>();
		Map<String, CompilationUnit> units = new LinkedHashMap<String, CompilationUnit>();
		
		String pDirPath = pDir.getPath();
		String pkgName = ToolkitIO.getLastPathElement(pDirPath);
		
		for (File file: files) {
			CompilationUnit fu = null;
			try {
				// A file that cannot be found is skipped silently; a parse error is written into
				// the design and error-details sections of the current report.
				fu = JavaParser.parse(file);
			} catch (FileNotFoundException e) {
			} catch (ParseProblemException e) {
				String stackTrace = ToolkitIO.getStackTrace(e);
				
				/*
				 * Write file info to MarkReport
				 */
				report
					.sectionDesign()
					.add(new StringBuilder("❌ Error: ").append(file.getName()).toString(), 
						new StringBuilder("Failed to parse (see sect. ")
							.append(report.sectionErrorDetails().getName())
							.append(")")
							.toString());
				
				report.sectionErrorDetails().add(new StringBuilder("❌ ").append(file.getName()).toString(), 
					new StringBuilder("Failed to parse due to: ")
						.append(stackTrace)
						.toString());				
			}
			
			if (fu != null) {
				TypeDeclaration tlc = ParserToolkit.getTopLevelTypeDeclaration(fu);
				String fileName = file.getName();
				if (tlc == null) {
					report
						.sectionDesign()
						.add(new StringBuilder("❌ Error: ").append(fileName).toString(), 
							"No suitable type declaration found");
					continue;
				}
				
				/*
				 * Fully-qualified name of the top-level type
				 */
				String fqn = ParserToolkit.getFqnOfType(fu, tlc);
				
				if (isCheckPackagePrefix() && !fqn.startsWith(pkgName)) {
					/*
					 * The package declaration must start with the 
					 * name of the program directory
					 */
					report
						.sectionDesign()
						.add(new StringBuilder("❌ Error: ").append(fileName).toString(), 
							new StringBuilder("Package declaration ('")
								.append(fqn)
								.append("') does not start with the proper prefix: ")
								.append(pkgName)
								.toString());
					continue;
				}
				
				transformSourceFileForCompilation(file, fu);
				
				// Every parsed file is compiled, but only units with a test-definition class are
				// kept in the result.
				srcFileMap.put(fqn, file);
				
				Class testDefClass = TestToolkit.getTestDefClass(testSuiteCls, tlc.getNameAsString());
				if (testDefClass != null) {
					units.put(fqn, fu);
				}
			}
		}
		
		/*
		 * Compile the sources and register the classes that have corresponding test classes
		 */
		if (!units.isEmpty()) {
			String sysErrors = null;
					
			SystemErrorCapturer sysErrCap = SystemErrorCapturer.getInstance();
			
			// Compiled classes are written under classes/<last element of the program path>.
			File outputDir = ToolkitIO.createClassOutputDirIfNotExists("classes"+File.separator+pkgName);
			
			try {
				// Standard error is captured while compiling so that compiler messages can be
				// added to the report if compilation fails.
				sysErrCap.startCapture();
				
				Map<String, Class> classes = compileAndLoadClasses(relSrcPath, pDir, srcFileMap, outputDir);
				
				if (classes != null) {
					for (Map.Entry<String, Class> e : classes.entrySet()) {
						String name = e.getKey();
						Class c = e.getValue();
						// Loaded classes are matched to parsed units by fully qualified name, and
						// any class without a unit is left out.
						CompilationUnit cu = units.get(name);
						if (cu != null) {
							fileMap.put(cu, c);
						}
					}
				}
			} catch (NotPossibleException e) {
				sysErrors = sysErrCap.endCapture();
				
				report
					.sectionDesign()
					.add("❌ Compilation error(s)", 
						new StringBuilder("Failed to compile ")
							.append("(see sect. ").append(report.sectionErrorDetails().getName())
							.append(")")
							.toString());
				
				String stackTrace = ToolkitIO.getStackTrace(e);
				
				report.sectionErrorDetails().add("❌ Compilation error(s)", 
					String.format("Failed to compile due to: %s%s", 
						stackTrace,
						(sysErrors != null) ? ("\n  Compile errors: " + sysErrors) : ""));
			} finally {
				sysErrCap.endCapture();
			}
		}
		
		// An empty map is not cached, and null is returned instead, so callers treat "nothing
		// compiled" and "no sources" alike.
		if (!fileMap.isEmpty()) {
			srcProgCaches.put(pDir, fileMap);
			return fileMap;
		} 
		
		return null;
	}
	
	/**
	 * Parses the program's sources without compiling them and returns the parsed units. It shares
	 * srcProgCaches with getProgramClassesMap and stores each unit with a null class, so a later
	 * getProgramClassesMap call for the same directory returns that map from the cache.
	 */
	protected Collection<CompilationUnit> getProgramSourceMap(File pDir, boolean cacheOnly) {
		if (srcProgCaches == null) {
			srcProgCaches = new LinkedHashMap<File, Map<CompilationUnit, Class>>();
		} 
		
		Map<CompilationUnit, Class> fileMap = srcProgCaches.get(pDir);
		if (cacheOnly) return (fileMap != null) ? fileMap.keySet() : null;
		if (fileMap != null) return fileMap.keySet();
		
		fileMap = new LinkedHashMap<CompilationUnit, Class>();
		
		/*
		 * Traverse the directory to find java files
		 */
		Collection<File> files = ToolkitIO.readJavaFiles(pDir);
		if (files == null) return null;
		
		Map<String, File> srcFileMap = new LinkedHashMap<String, File>();
		Map<String, CompilationUnit> units = new LinkedHashMap<String, CompilationUnit>();
		
		String pDirPath = pDir.getPath();
		String pkgName = ToolkitIO.getLastPathElement(pDirPath);
		
		for (File file: files) {
			CompilationUnit fu = null;
			try {
				fu = JavaParser.parse(file);
			} catch (FileNotFoundException e) {
			} catch (ParseProblemException e) {
				String stackTrace = ToolkitIO.getStackTrace(e);
				
				/*
				 * Write file info to MarkReport
				 */
				report
					.sectionDesign()
					.add(new StringBuilder("❌ Error: ").append(file.getName()).toString(), 
						new StringBuilder("Failed to parse (see sect. ")
							.append(report.sectionErrorDetails().getName())
							.append(")")
							.toString());
				
				report.sectionErrorDetails().add(new StringBuilder("❌ ").append(file.getName()).toString(), 
					new StringBuilder("Failed to parse due to: ")
						.append(stackTrace)
						.toString());
				
			}
			
			if (fu != null) {
				TypeDeclaration tlc = ParserToolkit.getTopLevelTypeDeclaration(fu);
				String fileName = file.getName();
				if (tlc == null) {
					report
						.sectionDesign()
						.add(new StringBuilder("❌ Error: ").append(fileName).toString(), 
							"No suitable type declaration found");
					continue;
				}
				
				/*
				 * Fully-qualified name of the top-level type
				 */
				String fqn = ParserToolkit.getFqnOfType(fu, tlc);
				
				if (isCheckPackagePrefix() && !fqn.startsWith(pkgName)) {
					/*
					 * The package declaration must start with the 
					 * name of the program directory
					 */
					report
						.sectionDesign()
						.add(new StringBuilder("❌ Error: ").append(fileName).toString(), 
							new StringBuilder("Package declaration ('")
								.append(fqn)
								.append("') does not start with the proper prefix: ")
								.append(pkgName)
								.toString());
					continue;
				}
				
				transformSourceFileForCompilation(file, fu);
				
				srcFileMap.put(fqn, file);
				
				fileMap.put(fu, null);
			}
		}		
		
		if (!fileMap.isEmpty()) {
			srcProgCaches.put(pDir, fileMap);
			return fileMap.keySet();
		} 
		
		return null;
	}
	
	/**
	 * Hook that subclasses can override; by default it delegates to JavaC with no extra options.
	 */
	protected Map<String, Class> compileAndLoadClasses(String relSrcPath, File pDir, Map<String, File> srcFileMap,
			File outputDir) {
		/*
		 * Compile the sources relative to the given source sub-path of the program directory
		 */
		return JavaC.compileAndLoad(relSrcPath, pDir, srcFileMap, outputDir, null);
	}

	protected void transformSourceFileForCompilation(File srcFile, CompilationUnit fu) {
		/*
		 * Do nothing by default. Derived classes may override this method to
		 * transform the input source code file to eliminate probable compilation errors
		 */
	}

	@SuppressWarnings("unchecked")
	private CodeAnalyser getCodeAnalyserInstance(Class c, CompilationUnit pcSrc, MarkReport report) {
		if (codeAnalyserMap != null && codeAnalyserMap.containsKey(c)) {
			Class<? extends CodeAnalyser> analyserCls = codeAnalyserMap.get(c);
			CodeAnalyser analyser = CodeAnalyser.getInstance(
				analyserCls, pcSrc, report);
			return analyser;
		} else {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private ClassMarker getClassMarkerInstance(Class c, String psPkg, 
			String pPkg, MarkFunc markFunc, MarkReport report) {
		Class markerCls;
		if (classMarkerMap != null && classMarkerMap.containsKey(c)) {
			markerCls = classMarkerMap.get(c);
		} else if (progType != null) {
			if (progType.equals(ProgType.OOPR)) {
				markerCls = OOClassMarker.class;
			} else {
				markerCls = ProcClassMarker.class;
			}
		} else {
			/*
			 * Default marker class for unspecified program type
			 */
			markerCls = OOClassMarker.class;
		}
		
		ClassMarker cmarker = ClassMarker.getInstance(markerCls, 
				psPkg, pPkg, markFunc, report);
		
		return cmarker;
	}
	
	@SuppressWarnings("unchecked")
	private ClassTester getClassTesterInstance(String psPkg, String pPkg, 
			Class sc, Class pc, Class testDefClass, MarkReport report) throws NotPossibleException {
		Class<? extends ClassTester> testerType = TestToolkit.getClassTesterCls(testDefClass);
		if (testerType == null) {
			throw new NotPossibleException(
				new StringBuilder()
					.append(PgMarker.class.getSimpleName())
					.append(".getClassTesterInstance: ")
					.append("a class tester type is required but not specified in ")
					.append(testDefClass).toString());
		}
		
		ClassTester ctester = ClassTester.getInstance(
			testerType, psPkg, pPkg, sc, pc, testDefClass, report);
		
		return ctester;
	}
	
	/**
	 * Creates the list for an id on its first duplicate, then appends the directory in the order
	 * the directories were seen.
	 */
	private void updateDupMap(Map<String, List<File>> dupMap, String pgId, File pDir) {
		List<File> pDirs = dupMap.get(pgId);
		if (pDirs == null) {
			pDirs = new ArrayList<File>();
			dupMap.put(pgId, pDirs);
		}
		pDirs.add(pDir);
	}
}
