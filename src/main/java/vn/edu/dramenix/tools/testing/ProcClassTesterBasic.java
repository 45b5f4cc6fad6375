package vn.edu.dramenix.tools.testing;

import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import utils.NotPossibleException;
import utils.OptType;

import vn.edu.dramenix.tools.pgmarker.report.MarkReport;
import vn.edu.dramenix.tools.testing.model.MethodTDS;
import vn.edu.dramenix.tools.testing.model.Modifies;
import vn.edu.dramenix.tools.utils.DClassUtils;
import vn.edu.dramenix.tools.utils.PairList;
import vn.edu.dramenix.tools.utils.Tuple2;
import vn.edu.dramenix.tools.utils.thread.TimedTaskExecutor;

/**
 * The basic tester for program (procedural) classes.
 */
public class ProcClassTesterBasic extends ProcClassTester {

	/**
	 * How long (in ms) each method invocation is waited for.
	 */
	private static final long WAIT_TIME = 200L;

	public ProcClassTesterBasic(String psPkg, String pPkg, Class solutionClass, Class domainCls,
			Class testDefClass, MarkReport report) {
		super(psPkg, pPkg, solutionClass, domainCls, testDefClass, report);
	}

	/**
	 * Scores each method as the mean of its per-datum scores and records that mean under
	 * OptType.Other.
	 */
	@Override
	protected void runMethodTests(Map<Method, MethodTDS> tdsMap,
			Map<Executable, Tuple2<OptType, Double>> testResultMap) throws NotPossibleException {

		Class domainCls = getDomainCls();
		TimedTaskExecutor executor = TimedTaskExecutor.getInstance();

		try {
			for (Map.Entry<Method, MethodTDS> me : tdsMap.entrySet()) {
				Method method = me.getKey();
				MethodTDS tds = me.getValue();

				// receiver: none for a static method, else the TDS's self or a new instance
				Object runObj = null;
				if (!Modifier.isStatic(method.getModifiers())) {
					runObj = tds.getSelf();
					// One receiver serves every datum of this method, so state left by one call is
					// seen by the next.
					if (runObj == null) runObj = DClassUtils.createObject(domainCls);
				}

				// the parameter whose value (after the call) is the output, as the test-definition
				// method's @Modifies gives it
				Method testMethod = (Method) DClassUtils.getOperation(getTestDefClass(), method);
				Modifies mod = (testMethod != null) ? testMethod.getAnnotation(Modifies.class) : null;
				// This is -1 when there is no test-definition method or it has no @Modifies. Only
				// the first listed index is used.
				int modifiedParam = (mod != null) ? mod.value()[0] : -1;

				int numParams = method.getParameterCount();
				double score = 0;
				// Each datum weighs 1, so scores of 1, 0.5 and 0 over three data give 0.5.
				double countWeights = tds.size();

				Collection<PairList.Entry> entries = tds.entries();
				for (PairList.Entry e : entries) {
					Object td = e.getX();
					Object expected = e.getY();

					// a method with several parameters takes the datum's elements as its arguments
					Object[] args;
					if (numParams == 0) {
						args = new Object[0];
					} else if (numParams > 1) {
						// The datum must then be an Object[] holding the arguments in parameter
						// order.
						args = (Object[]) td;
					} else {
						args = new Object[] { td };
					}

					Object actual = executor.doTaskMethodInvocationWithSideEffects(runObj, method,
							WAIT_TIME, modifiedParam, args);

					score += scoreResult(domainCls, method, expected, actual, true);
				}

				testResultMap.put(method, new Tuple2(OptType.Other, score / countWeights));
			}
		} finally {
			// the executor's pool threads are not daemons: release them
			executor.close();
		}
	}

}
