package vn.edu.dramenix.tools.testing;

import java.lang.reflect.Executable;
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
 * The tester corresponding to program classes.
 */
public abstract class ProcClassTester extends ClassTester{

	public ProcClassTester(String psPkg, String pPkg, Class solutionClass, Class domainCls, Class testDefClass,  
			MarkReport report) {
		super(psPkg, pPkg, solutionClass, domainCls, testDefClass, report);
	}
	
	/**
	 * the mechanism for the actual procedural-test  
	 * (e.g., a method is tested corresponding
	 * to a test data structure (TDS), test input
	 * data, 
	 * detecting test-able methods and calling them
	 * for a testing class)
	 * 
	 */
	@Override
	public Map<Executable, Tuple2<OptType, Double>> run() throws NotPossibleException{

		// create result map
		Map<Executable, Tuple2<OptType, Double>> testResultMap = 
			new LinkedHashMap<Executable, Tuple2<OptType, Double>>();
		
		// 1. do the preparation work
		MarkReport report = getReport();

		String cname = getDomainCls().getName();

		Map<Method, MethodTDS> tdsMap = null;

		try {
			// A data preparation failure is reported and swallowed, which leaves tdsMap null and
			// skips all method tests.
			tdsMap = getMethodTDSes();
		} catch (NotPossibleException e) {
			String error = ToolkitIO.getStackTrace(e);
			report.sectionTesting().subSection(cname).subSection("Errors").add("create test data", SymbolConstants.Cross
					+ " failed to formulate test data for class, due to: \n" + error);
		}
		

		
		// 2. run test on all methods
		if (tdsMap != null) {
			runMethodTests(tdsMap, testResultMap);
		}

		
		// check if the result map having test results
		if (!testResultMap.isEmpty()) {

			// prepare and write to report file
			for (Map.Entry<Executable, Tuple2<OptType, Double>> e : testResultMap.entrySet()) {
				Executable method = e.getKey();
				Double testScore = e.getValue().getSecond();

				report.sectionTesting().subSection(cname)
						.subSection("Method: " + DClassUtils.getOperationSimpleName(method))
						.add("score", testScore);
			}

		} else {
			// Null, not an empty map, signals that no method produced a result.
			testResultMap = null;
		}

		return testResultMap;
		
	}
	

	// actual method tests which could be different between the way
	// DClassTester
	// and ProcClassTester tests
	protected abstract void runMethodTests(Map<Method, MethodTDS> tdsMap,
			Map<Executable, Tuple2<OptType, Double>> testResultMap) throws NotPossibleException;

}
