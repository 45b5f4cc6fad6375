/*
 * Scores a domain class's constructor and mutator methods by invoking them reflectively, logging
 * each failed case to the report's testing section under the class name. Constructor cases are
 * judged by whether the new object's repOk result matches the expected Boolean, and the first
 * object built from valid data that repOk does not reject becomes the shared test object for later
 * method tests. Mutator tests check return values, and the mutator/observer test also compares
 * observer readings taken before and after each call. Each score is the fraction of cases passed.
 */
package vn.edu.dramenix.tools.testing;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import vn.edu.dramenix.tools.pgmarker.report.MarkReport;
import vn.edu.dramenix.tools.utils.DClassUtils;
import vn.edu.dramenix.tools.utils.PairList;
import vn.edu.dramenix.tools.utils.SymbolConstants;
import vn.edu.dramenix.tools.utils.ToolkitIO;

/**
 * The basic tester for domain classes.
 */
public class DClassTesterBasic extends DClassTester {


	public DClassTesterBasic(String psPkg, String pPkg, Class solutionClass, Class domainCls,
			Class testDefClass, MarkReport report) {
		super(psPkg, pPkg, solutionClass, domainCls, testDefClass, report);
	}
	
	/**
	 * Each map key is the constructor's argument list and each value is the expected Boolean
	 * telling whether those arguments form a valid object.
	 */
	@Override
	protected double testConstructor(Constructor cons, Map<List, Object> consTCs) {
		
		// repOk checked directly
		
		String domainClsName = getDomainCls().getName();
		
		double score = 0;
		// Every case weighs the same, so an empty case map gives 0.0/0.0, which is NaN rather than
		// 0.
		double countWeights = consTCs.size();
		
		for (Map.Entry<List, Object> e :  consTCs.entrySet()) {
			List tc = e.getKey();
			Object expected = e.getValue();
			
			try {
				Object obj = cons.newInstance(tc.toArray());
				
				
				// checking on repOk
				Boolean repOk = invokeRepOk(obj);
				
				// A null repOk result earns no score for the case, whatever was expected.
				if(repOk == null) {
					
					getReport().sectionTesting().subSection(domainClsName)
					.subSection("Method: " + DClassUtils.getOperationSimpleName(cons))
					.add("result", "\u274c fails because repOk is missing or incorrectly defined");
				}else if (expected.equals(true) && repOk || expected.equals(false) && !repOk) {
					// A pass means repOk agrees with the expectation, so invalid data that repOk
					// rejects (expected false, repOk false) also counts.
					score++;
				}else {
					
					
					
					getReport().sectionTesting().subSection(domainClsName)
					.subSection("Method: " + DClassUtils.getOperationSimpleName(cons))
					.add("result", "\u274c wrong value (for some tests)");
					
				}
				
				// The first object built from valid data, and not rejected by its repOk, becomes the
				// shared test object for the later method tests.
				if(getTestObj() == null && expected.equals(true) && !Boolean.FALSE.equals(repOk)) {
					setTestObj(obj); // the object to be used to test the other operations	
				}
				
				
			} catch (InstantiationException | IllegalAccessException 
					| IllegalArgumentException | InvocationTargetException ex) {
				// A case whose construction throws scores nothing; for example, with three cases
				// where one throws and two pass, the result is 2/3.
				String error = ToolkitIO.getStackTrace(ex);
				
				getReport().sectionTesting().subSection(domainClsName)
				.subSection("Method: " + DClassUtils.getOperationSimpleName(cons))
				.add("result", "\u274c unexpected error (for some tests) \n"+ error);
							
			}

		}
		
		
		return score / countWeights;
	}

	/**
	 * Each entry pairs one argument value with the expected return value; all cases run against
	 * the same test object, so each call sees the state left by the cases before it.
	 */
	@Override
	protected double testMutatorMethod(Object testObj, Method mutator, PairList TCs) {

		String domainClsName = getDomainCls().getName();

		double score = 0;
		double countWeights = TCs.size();
		
		Collection<PairList.Entry> entries = TCs.entries();
		for (PairList.Entry e :  entries) {
			
			Object td = e.getX();
			Object expected = e.getY();

			try {
				// Because td has static type Object, it is passed as the mutator's single
				// argument.
				Object actual = mutator.invoke(testObj, 
						td);
				

				// A void mutator always returns null through reflection, so every one of its cases
				// is logged and scores 0.
				if(actual == null) {
					getReport().sectionTesting().subSection(domainClsName)
					.subSection("Method: " + mutator.getName())
					.add("result", "\u274c returns null or no value (for some tests)");
					
					
				}else {
					// compares
	
					if (actual.equals(expected)) {
						score++; // success for one case
					} else {
	
						getReport().sectionTesting().subSection(domainClsName)
								.subSection("Method: " + mutator.getName())
								.add("result", SymbolConstants.Cross
										+ " (some unexpected or wrong value)");
					}
				}
		
			} catch (IllegalAccessException | IllegalArgumentException
					| InvocationTargetException ex) {
				String error = ToolkitIO.getStackTrace(ex);

				getReport().sectionTesting().subSection(domainClsName)
				.subSection("Method: " + mutator.getName())
				.add("result", "\u274c unexpected error (for some tests) \n"+ error);
							
			}

		}

		return score / countWeights;
	}

	/**
	 * Returns {mutator score, observer score}; each entry's value is the expected Boolean result
	 * of the mutator call.
	 */
	@Override
	protected double[] testMutatorAndObserverMethods(Object testObj, Method mutator, PairList TCs, Method observer) {

		String domainClsName = getDomainCls().getName();

		double countWeights = TCs.size();
		double mscore = 0;
		double oscore = 0;
		
		Collection<PairList.Entry> entries = TCs.entries();
		for (PairList.Entry e :  entries) {
			
			Object td = e.getX();
			Object expected = e.getY(); // success or not success -> Boolean values

			// note the observer value of testObj before invoking the mutator
			Object actualObserveBefore = invokeObserver(testObj, observer);

			try {
				Object actual = mutator.invoke(testObj, 
						td);


				if(actual == null) {
					getReport().sectionTesting().subSection(domainClsName)
					.subSection("Method: " + mutator.getName())
					.add("result", "\u274c returns null or no value (for some tests)");
					
					
				}else {
				
					// note the observer value of testObj after invoking the mutator
					Object actualObserveAfter = invokeObserver(testObj, observer);

					if (equalValues(actual, expected)) {
						// A change counts as applied only if the observer now returns exactly the
						// value passed in.
						boolean mutated = equalValues(td,actualObserveAfter);

						// For example, if the mutator returns true as expected and the observer
						// now returns td, both scores rise by one.
						if (expected.equals(true) && mutated || 
								expected.equals(false) && !mutated) {
							/// success for the both mutatorAndObserver checkVal cases
							mscore++;
							oscore++;
	
						} else {
							// failure for the Observer checkVal case
							getReport().sectionTesting().subSection(domainClsName).subSection("Errors")
									.add(mutator.getName() + " & " + observer.getName(), SymbolConstants.Cross
											+ " (result(s) of one or both are wrong (for some tests))");
	
						}
					} else {
						// When the mutator's return value differs from the expected one, only the
						// observer score can rise, and only if the observer value did not change.
						if (equalValues(actualObserveBefore, actualObserveAfter)) {
							// success for the mutator checkVal case
							oscore++;
	
						} else {
	
							// failure for the mutator checkVal case
							getReport().sectionTesting().subSection(domainClsName).subSection("Errors")
									.add(mutator.getName() + " & " + observer.getName(), SymbolConstants.Cross
											+ " (result(s) of one or both are wrong (for some tests))");
	
						}
	
					}
				}
				
			} catch (IllegalAccessException | IllegalArgumentException
					| InvocationTargetException ex) {
				String error = ToolkitIO.getStackTrace(ex);

				getReport().sectionTesting().subSection(domainClsName)
				.subSection("Method: " + mutator.getName())
				.add("result", "\u274c unexpected error (for some tests) \n"+ error);
			}

		}

		// Both fractions share the case count as denominator, so a failed case lowers both scores.
		mscore = mscore/countWeights;
		oscore = oscore/countWeights;

		return new double[] { mscore, oscore };
	}

}
