/*
 * Checks the three outcomes of TimedTaskExecutor.doTaskMethodInvocation, called with a target, a
 * method, a timeout in milliseconds and the call's arguments: null when the timeout passes, the
 * thrown exception as the result when the method fails, and the method's value otherwise. Each
 * test closes the executor in finally.
 */
package vn.edu.dramenix.tools.utils.thread;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import vn.edu.dramenix.tools.testing.thread.EndlessTest;

class TimedTaskExecutorRunTest {

	@Test
	void givesNullOnTimeoutTheExceptionOnFailureAndTheValueOtherwise() throws Exception {
		TimedTaskExecutor te = new TimedTaskExecutor();
		try {
			// an interruptible long call stands for the endless one, so close() ends its thread
			Method sleep = Thread.class.getMethod("sleep", long.class);
			assertNull(te.doTaskMethodInvocation(null, sleep, 200, 60_000L));

			Object failed = te.doTaskMethodInvocation(new EndlessTest(), EndlessTest.class.getMethod("fail"), 200);
			assertEquals(RuntimeException.class, failed.getClass());
			assertEquals("method failed!", ((RuntimeException) failed).getMessage());

			assertEquals("hello world!",
					te.doTaskMethodInvocation("Hello world!", String.class.getMethod("toLowerCase"), 200));
		} finally {
			te.close();
		}
	}

	/**
	 * Public and static so getMethod finds it and a null target can call it; its 300 ms sleep
	 * outlasts the 100 ms timeout below.
	 */
	public static String late() throws InterruptedException {
		Thread.sleep(300);
		return "late";
	}

	@Test
	void aCallStillRunningDoesNotAnswerTheNextOne() throws Exception {
		TimedTaskExecutor te = new TimedTaskExecutor();
		try {
			assertNull(te.doTaskMethodInvocation(null, getClass().getMethod("late"), 100));
			// late() ends while this call waits: its result is not this call's
			assertNull(te.doTaskMethodInvocation(null, Thread.class.getMethod("sleep", long.class), 400, 60_000L));
		} finally {
			te.close();
		}
	}
}
