/*
 * Runs three reflective calls through one TimedTaskExecutor, each given a 200 millisecond wait: a
 * method that never returns, a method that throws, and String.toLowerCase on a string, printing
 * whatever each call returns.
 */
package vn.edu.dramenix.tools.testing.thread;

import java.lang.reflect.Method;

import vn.edu.dramenix.tools.utils.thread.TimedTaskExecutor;

public class TimedTaskExecutorTest {
	public static void main(String[] args) {
		TimedTaskExecutor te = new TimedTaskExecutor();
		long waitTime = 200;
		try {
			Object obj1 = new EndlessTest();
			// getMethod finds only public methods, so endless and fail must stay public or the
			// catch below is reached.
			Method m = EndlessTest.class.getMethod("endless");
			System.out.printf("Invoking %s (waiting: %d millis)%n", obj1 + "." + m, waitTime);
			Object result = te.doTaskMethodInvocation(obj1, m, waitTime);
			System.out.println("Result: " + result);
			System.out.println();
			
			m = EndlessTest.class.getMethod("fail");
			System.out.printf("Invoking %s (waiting: %d millis)%n", obj1 + "." + m, waitTime);
			result = te.doTaskMethodInvocation(obj1, m, waitTime);
			System.out.println("Result: " + result);
			System.out.println();
			
			String obj2 = new String("Hello world!");
			m = String.class.getMethod("toLowerCase");
			System.out.printf("Invoking %s (waiting: %d millis)%n", obj2 + "." + m, waitTime);
			result = te.doTaskMethodInvocation(obj2, m, waitTime);
			System.out.println("Result: " + result);
			
		} catch (NoSuchMethodException | SecurityException e) {
			e.printStackTrace();
		}
	}
}
