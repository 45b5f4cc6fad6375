package vn.edu.dramenix.tools.testing;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import utils.NotPossibleException;
import utils.OptType;

import vn.edu.dramenix.tools.pgmarker.report.MarkReport;
import vn.edu.dramenix.tools.testing.model.MethodTDS;
import vn.edu.dramenix.tools.utils.DClassUtils;
import vn.edu.dramenix.tools.utils.SymbolConstants;
import vn.edu.dramenix.tools.utils.ToolkitIO;
import vn.edu.dramenix.tools.utils.Tuple2;

/**
 * The DClass tester that test only
 * some methods of interest of the corresponding DClass.
 */
public class DClassOptOnlyTester extends DClassTester{

	private static final Class thisCls = DClassOptOnlyTester.class;

	public DClassOptOnlyTester(String psPkg, String pPkg, Class solutionClass, Class domainCls, Class testDefClass,
			MarkReport report) {
		super(psPkg, pPkg, solutionClass, domainCls, testDefClass, report);

	}

	/**
	 * broad mechanism including test the constructor, 
	 * some additional/interested methods of the domain class.
	 * 
	 */
	@Override
	public Map<Executable, Tuple2<OptType, Double>> run() throws NotPossibleException {

		// create result map
		Map<Executable, Tuple2<OptType, Double>> testResultMap = new LinkedHashMap<Executable, Tuple2<OptType, Double>>();

		// 1. do the preparation work
		MarkReport report = getReport();
		String cname = getDomainCls().getName();
		
		Map<Method, MethodTDS> tdsMap = null;

		try {
			// A data preparation failure is reported and not rethrown, so run then returns null
			// instead of failing.
			tdsMap = getMethodTDSes();
		} catch (NotPossibleException e) {
			String error = ToolkitIO.getStackTrace(e);
			report.sectionTesting().subSection(cname).subSection("Errors")
					.add("create test data", SymbolConstants.Cross
							+ " failed to formulate test data for class, "
							+ "due to: \n" + error);
		}

		/**
		 * 2. test the constructor: we need to create a test
		 * object for the domain class
		 */
		if (tdsMap != null) {
			// The constructor step must run first, since the method tests need the test object it
			// creates.
			runConstructorTests(tdsMap, testResultMap);

			/**
			 * 3. run test on the methods
			 */
			Object testObj = getTestObj();
			// Without a test object, neither method nor default tests run, and only earlier
			// results are reported.
			if (testObj != null) {
				runMethodTests(testObj, tdsMap, testResultMap);

				/**
				 * 4. run the default tests
				 */
				runDefaultTests(testObj, testResultMap);
						 
			}
		}

		// An empty result map becomes null, so callers must treat null as "nothing was tested".
		if (!testResultMap.isEmpty()) {

			// write to the report file
			for (Map.Entry<Executable, Tuple2<OptType, Double>> e : testResultMap.entrySet()) {
				Executable method = e.getKey();
				Double testScore = e.getValue().getSecond();

				report.sectionTesting().subSection(cname)
						.subSection("Method: " + DClassUtils.getOperationSimpleName(method))
						.add("score", testScore);
			}

		} else {
			testResultMap = null;
		}

		return testResultMap;
	}

	
	/**
	 * create the testObj.
	 */
	protected void runConstructorTests(Map<Method, MethodTDS> tdsMap,  
			Map<Executable, Tuple2<OptType, Double>> testResultMap){
		
		Object testObj = getTestObj();
		// An existing test object is reused; a new one is only built through the default
		// constructor.
		if (testObj == null) {
			
			MarkReport report = getReport();
			Class domainCls = getDomainCls();
			String cname = domainCls.getName();

			Constructor cons = DClassUtils.getDefaultConstructor(domainCls);
			
			// report an error if default constructor not defined
			if (cons == null) {
				// Without a default constructor the error is reported and no test object is set,
				// which skips all later method tests.
				report.sectionTesting().subSection(cname).subSection("Errors")
						.add("create test object", SymbolConstants.Cross
								+ " failed to create test object due to: \n"+
								" Default constructor is not defined");
			}else {
				try {
					Object obj = cons.newInstance();
					setTestObj(obj);
				} catch (InstantiationException | IllegalAccessException 
						| IllegalArgumentException | InvocationTargetException ex) {
					String error = ToolkitIO.getStackTrace(ex);

					getReport().sectionTesting().subSection(getDomainCls().getName())
							.subSection("Method: " + DClassUtils.getOperationSimpleName(cons))
							.add("result", "\u274c Failed to create "
									+ "test object, due to: \n" + error);
					
				}
			}
			
		}
	}
	
	
	/**
	 * Test some additional operations corresponding to some methods
	 * of the domain class.
	 */
	protected void runMethodTests(Object testObj, Map<Method, MethodTDS> tdsMap,
			Map<Executable, Tuple2<OptType, Double>> testResultMap) throws NotPossibleException{
		

		runAdditionalOptTests(getDomainCls(), 
				testObj, getTestDefClass(), tdsMap, 
				testResultMap, getReport());
	}

	
}
