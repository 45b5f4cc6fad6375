package vn.edu.dramenix.tools.testing;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import utils.NotPossibleException;
import utils.OptType;

import vn.edu.dramenix.tools.pgmarker.report.MarkReport;
import vn.edu.dramenix.tools.testing.model.MethodTDS;
import vn.edu.dramenix.tools.utils.DClassUtils;
import vn.edu.dramenix.tools.utils.PairList;
import vn.edu.dramenix.tools.utils.SymbolConstants;
import vn.edu.dramenix.tools.utils.ToolkitIO;
import vn.edu.dramenix.tools.utils.Tuple2;
import vn.edu.dramenix.tools.utils.funcs.Func;

/**
 * The base class of the class
 * tester mechanism that are
 * invoked by the pgCodeMarker program.
 */
public abstract class ClassTester {

	protected static final boolean debug;

	static {
		String debugCls = System.getProperty("debug");
		// Debug is on only when the "debug" system property contains this class's simple name,
		// e.g. -Ddebug=ClassTester,Other; unset means off.
		debug = debugCls == null ? false : debugCls.contains(ClassTester.class.getSimpleName());
	}

	private static final String thisCls = ClassTester.class.getSimpleName();
	
	private Class solutionCls; // common/base class	
	private Class domainCls; // may be program class or solution class 
	private Class testDefClass; 
	private MarkReport report;
	private String psPkg; // fully qualified package name of sol classes (common classes)
	private String pPkg; // fully qualified package name of user program 

	public ClassTester(String psPkg, String pPkg, Class solutionClass, Class domainCls,
			Class testDefClass, MarkReport report) {
		this.psPkg = psPkg;
		this.pPkg = pPkg;
		this.solutionCls = solutionClass;
		this.domainCls = domainCls;
		this.testDefClass = testDefClass;
		this.report = report;
	}

	/**
	 * return an instance of the input {@code testerType} class.
	 */
	public static <T extends ClassTester> T getInstance(Class<T> testerType, String psPkg,
			String pPkg, Class sc, Class pc,
			Class testDefClass, MarkReport report) {
		Constructor<T> m;
		try {
			// Every tester subclass must declare a public constructor with exactly this
			// six-parameter signature, or this lookup fails.
			m = testerType.getConstructor(String.class, String.class, Class.class, Class.class, Class.class,
					MarkReport.class);
		} catch (NoSuchMethodException | SecurityException e) {
			e.printStackTrace();
			throw new NotPossibleException(
					ClassTester.class.getSimpleName() + ".getInstance: " + "constructor method not found or cannot be accessed"
							+ " in class: " + testerType);
		}
		try {
			// Arguments are passed in constructor order: psPkg, pPkg, solution class, domain
			// class, test definition class, report.
			T instance = m.newInstance(psPkg, pPkg, sc, pc, testDefClass, report);
			return instance;
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
				| InstantiationException e) {
			e.printStackTrace();
			throw new NotPossibleException(
					ClassTester.class.getSimpleName() + ".getInstance: " + "failed to invoke constructor method"
							+ " in class: " + testerType);
		}
	}

	/**
	 * return the fully qualified name of the package contains Sol classes
	 * 
	 * @return
	 */
	protected String getPspkg() {
		return psPkg;
	}

	/**
	 * return the fully qualified name of the package contains program classes
	 * 
	 * @return
	 */
	protected String getPpkg() {
		return pPkg;
	}

	/**
	 * broad mechanism including test the constructor, the methods (memebrs of
	 * interest)
	 * 
	 * Return a map associates the operations with the corresponding test results
	 * and scores.
	 */
	public abstract Map<Executable, Tuple2<OptType, Double>> run() throws NotPossibleException;

	/**
	 * 
	 * expected denotes the expected value,
	 * actual denotes the actual value of the tested method
	 * 
	 * return a score for the matching between the actual and the expected values
	 */

	protected double scoreResult(Class domainCls, Method method, Object expected, Object actual, boolean strictCompare) {

		double score = 0;

		// An expected value that is a Throwable class means the test case expects that exception
		// to be thrown.
		if (isExceptionClass(expected)) {

			// Only simple names are compared, so same-named exceptions from different packages
			// count as a match.
			if (isSameClassName(actual, (Class) expected)) {
				score = 1; // success for one case
			} else {

				// failure for one case
				String errMsg;
				if (isExceptionObject(actual)) {
					// different exception
					errMsg = "expecting '" + expected + "' but throwing " + actual.getClass()
							+ " (for some tests)\n" + "exception details: \n" +
							ToolkitIO.getStackTrace((Throwable) actual);
				} else {
					// throw nothing
					errMsg = "expecting '" + expected + "' but not observed (for some tests)";
				}

				// A failure adds a report line and leaves the score at 0; each call scores one
				// case as 0 or 1.
				getReport().sectionTesting().subSection(domainCls.getName())
						.subSection("Method: " + method.getName())
						.add("result", "\u274c (" + errMsg + ")");
			}

		} else if (isExceptionObject(actual)) {
			// failure for all cases since expecting normal value but
			// thrown exception
			String errMsg = "expecting normal value '" + expected + "' but throwing " +
					actual.getClass() + " (for some tests): \n" +
					ToolkitIO.getStackTrace((Throwable) actual);

			getReport().sectionTesting().subSection(domainCls.getName())
					.subSection("Method: " + method.getName())
					.add("result", "\u274c (" + errMsg + ")");
		} else {
			// A Func as expected value is a predicate over the actual result; it must return a
			// Boolean, or the cast fails.
			if (expected instanceof Func) {

				boolean sat = (Boolean) ((Func) expected).eval(actual);

				if (sat) {
					score = 1;
				} else {
					score = 0;
				}

			} else {

				// Non-strict mode accepts any non-null result, whatever its value.
				if (!strictCompare && checkOptResultNonStrict(actual, expected)	||
						strictCompare && equalValues(expected, actual)) {

					score = 1; // success for one case
				} else {

					getReport().sectionTesting().subSection(domainCls.getName())
							.subSection("Method: " + method.getName())
							.add("result", SymbolConstants.Cross
									+ " (wrong value for some tests)");
				}
			}
		}

		
		return score;
	}

	/**
	 * for debugging purpose
	 */
	protected void printOperationTCs(Executable op, PairList TCs) {
		String optType = op instanceof Constructor ? "Constructor" : "Method";
		System.out.printf("%n%s %s%n TCs (%d entries):%n", optType, op, TCs.size());
		Collection<PairList.Entry> entries = TCs.entries();
		for (PairList.Entry e : entries) {
			System.out.printf("TC: %s%n  -> Output: %s%n", e.getX(), e.getY());
		}

	}

	protected void printOperationTCs(Executable op, Map<? extends Object, ? extends Object> TCs) {
		String optType = op instanceof Constructor ? "Constructor" : "Method";
		System.out.printf("%n%s %s%n TCs (%d entries):%n", optType, op, TCs.size());
		for (Map.Entry<? extends Object, ? extends Object> e : TCs.entrySet()) {
			System.out.printf("TC: %s%n  -> Output: %s%n", e.getKey(), e.getValue());
		}

	}

	/**
	 * get a pair of method name (corresponding to test method) and the
	 * TDSes (test data structures) of the method
	 * 
	 * (the returned map will be used for the test of the corresponding
	 * method belongs to the Domain class
	 */
	protected Map<Method, MethodTDS> getMethodTDSes() throws NotPossibleException {

		Map<Method, MethodTDS> tdses = new LinkedHashMap<Method, MethodTDS>();

		Collection<Executable> testOpts = TestToolkit.getTestDefOperations(testDefClass);
		for (Executable testOpt : testOpts) {
			// each Opt is a Method

			Method testMethod = (Method) testOpt;

			// Each test definition operation must match an operation of the domain class, or the
			// whole lookup fails.
			Method domMethod = (Method) DClassUtils.getOperation(domainCls, testOpt);

			if (domMethod == null) {
				throw new NotPossibleException(thisCls + ".getMethodTDSes: "
						+ "could not find in " + domainCls.getName()
						+ " an operation matching the test opt: " + testOpt);
			}

			// load corresponding TDS for the method
			MethodTDS tdsOutputMap = TestToolkit.getMethodTDSes(pPkg, domainCls, testMethod);

			// A LinkedHashMap keeps the test definition order, which later becomes the order of
			// the report entries.
			tdses.put(domMethod, tdsOutputMap);

		}

		return tdses;
	}

	/**
	 * return the TDS of the method
	 */
	protected PairList getMethodTDS(Map<Method, MethodTDS> tdsMap, String methodName)
			throws NotPossibleException {

		// Matching is by name only, so with overloaded methods the first entry in insertion order
		// wins.
		for (Map.Entry<Method,MethodTDS> e : tdsMap.entrySet()) {
			if (e.getKey().getName().equals(methodName)) {
				return e.getValue();
			}
		}

		throw new NotPossibleException(thisCls + ".getmethodTDS: "
				+ "could not find TDS for method: " + methodName);

	}

	protected boolean equalValues(Object v1, Object v2) {
		if (v1 == null) {
			if (v2 == null)
				return true;
			else
				return false;
		} else {

			if (v2 != null) {
				try {
					// Both branches use equals; only same-class char arrays get element-wise
					// comparison, since array equals is identity.
					if (v1.getClass().equals(v2.getClass())) {
					
						if (v1 instanceof char[] && v2 instanceof char[]) {
							return equalCharArrayValues((char[]) v1, (char[]) v2);
						}
						return v1.equals(v2);
					} else {
						// uncomparable values
						return v1.equals(v2);
					}
				} catch (Exception e) {
					// Any exception thrown by equals is treated as not equal.
					return false;
				}

			} else {
				return false;
			}
		}
	}

	
	
	protected boolean equalCharArrayValues(char[] v1, char[] v2) {
		return Arrays.equals(v1, v2);
	}	

	protected boolean checkOptResultNonStrict(Object actual, Object expected) {
		if (actual == null) {
			// A null result fails; every non-null result passes.
			return false;
		}

		return true;
	}

	protected boolean isSameClassName(Object actual, Class expected) {
		if (actual == null || !actual.getClass().getSimpleName().equals(expected.getSimpleName())) {
			return false;
		} else {
			return true;
		}
	}

	protected boolean isExceptionClass(Object expected) {
		if ((expected == null) || !(expected instanceof Class) ||
				(!Throwable.class.isAssignableFrom((Class) expected))) {
			return false;
		} else {
			return true;
		}
	}

	protected boolean isExceptionObject(Object actual) {
		if ((actual == null) || !(actual instanceof Throwable)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * return the domainCls
	 */
	public Class getDomainCls() {
		return this.domainCls;
	}

	protected Class getSolutionCls() {
		return this.solutionCls;
	}

	protected Class getTestDefClass() {
		return this.testDefClass;
	}

	protected MarkReport getReport() {
		return report;
	}

	protected boolean isMaxScore(double score) {
		// Scores are ratios in [0, 1], so only a fully passing operation reaches exactly 1.
		if (score == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * the provided relative binaryname should be correct;
	 * or else we will crash
	 */
	protected Class findSolutionClass(String relPath) {
		// The class is loaded through the domain class's loader so it resolves in the same
		// classpath as the tested code.
		return DClassUtils.loadClass(this.domainCls.getClassLoader(), psPkg + "." + relPath);
	}

	/**
	 * the provided relative binaryname should be correct;
	 * or else we will crash
	 */
	protected Class findProgramClass(String relPath) {
		// Same loader as findSolutionClass, but relative to the program package.
		return DClassUtils.loadClass(this.domainCls.getClassLoader(), pPkg + "." + relPath);
	}

}
