package vn.edu.dramenix.tools.utils.thread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * MethodInvokeTask allows invoking a Java method (by reflection) from outside
 * the target method thread
 */
public class MethodInvokeTask implements Runnable {

	private Object obj;
	private Method m;
	private Object args[];
	private volatile Object result;

	public MethodInvokeTask(Object obj, Method m, Object args[]) {
		this.obj = obj;
		this.m = m;
		this.args = args;
	}

	@Override
	public void run() {
		try {
			// result is written on the worker thread and read by the caller: it is volatile.
			result = m.invoke(obj, args);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException |
				ClassCastException e) {
			// The target method's own exception is unwrapped, so callers see its cause; a
			// Throwable result means failure.
			result = e instanceof InvocationTargetException ? ((InvocationTargetException) e).getCause() : e;
		}
	}

	public Object getResult() {
		return result;
	}

}
