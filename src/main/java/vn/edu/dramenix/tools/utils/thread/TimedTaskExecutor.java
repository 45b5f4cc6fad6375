package vn.edu.dramenix.tools.utils.thread;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TimedTaskExecutor, as the name says, allows executing a task for some time.
 * In this application, TimedTaskExecutor is particularly useful for executing an operation which could 
 * possibly take an infinite time. In this case, enforcing a timeout guarantees 
 * the caller waits no more than the threshold time.
 */
public class TimedTaskExecutor {

	public static synchronized TimedTaskExecutor getInstance() {
		if (instance == null) 
			instance = new TimedTaskExecutor();
		return instance;
	}

	private ExecutorService exec = Executors.newCachedThreadPool();
	private static TimedTaskExecutor instance = null;

	/**
	 * Create a method invocation task: a new one for each invocation, so that neither another
	 * invocation nor the late thread of an earlier one writes into it
	 * @return task       
	 */
	public MethodInvokeTask createTask(Object obj, Method m, Object... args) {
		return new MethodInvokeTask(obj, m, args);
	}

	/**
	 * Execute a task as a method invocation in a separated thread
	 * @param obj
	 * @param m         : method to be invoked
	 * @param waitTime 
	 * @param args      : input parameters accepted by m 
	 * @return result   : the result of invoking m 
	 */

	public Object doTaskMethodInvocation(Object obj, Method m, long waitTime, Object... args) {
		// No join or cancel follows; a method still running after waitTime keeps its thread and
		// later writes into its own task only.
		MethodInvokeTask task = createTask(obj, m, args);
		// Initiate the task in a separate thread:
		exec.execute(task);
		// Wait for the given time, then read whatever result is available:
		pause(waitTime);
		// Null here means either a null return value or that the method had not finished within
		// waitTime.
		Object result = task.getResult();
		return result;
	}

	/**
	 * Execute a task as a method invocation in a separated thread and return the value of the parameter, whose index is modifiedParam, 
	 * if side-effect occurs in the execution.
	 * modifiedParam must be set to a negative value (or an index out of range) for discarding side-effect.
	 * @param obj
	 * @param m
	 * @param waitTime
	 * @param modifiedParam : the index of the parameter to be returned if a side-effect exists
	 * @param args          : all task parameters accepted by m 
	 * @return result	  
	 */
	public Object doTaskMethodInvocationWithSideEffects(Object obj, Method m, Long waitTime, int modifiedParam, Object... args) {
		MethodInvokeTask task = createTask(obj, m, args);
		exec.execute(task);
		pause(waitTime);
		Object result = task.getResult();
		// special case: side effect 
		if (!(result instanceof Throwable) && modifiedParam > -1 && modifiedParam < args.length)
			result = args[modifiedParam]; 
		return result;
	}

	private void pause(long millis) {
		// An interrupt ends the wait early; the interrupt flag is restored for the caller.
		try { Thread.sleep(millis); }
		catch(InterruptedException ie) { Thread.currentThread().interrupt(); }
	}
	
	public void close() {
		// Running invocations are interrupted; the next getInstance builds a fresh executor.
		exec.shutdownNow();
		instance = null;
	}

}
