package vn.edu.dramenix.tools.utils;

public class Toolkit {
	private Toolkit() {
		
	}
	
	public static void pause(long t) {
		// Negative times are ignored because Thread.sleep rejects them.
		if (t < 0)
			return;
		
		try {
			Thread.sleep(t);
		} catch (InterruptedException e) {
			
			// do nothing
		}
	}
	
	/**
	 * Check if a specified element is in an array.
	 * 
	 * @param <T> type of element to be checked
	 * @param e element to be checked
	 * @param a array of elements to be checked, may be <code>null</code>
	 * @return <code>true</code> if {@code e} is in the array, <code>false</code> otherwise.
	 */
	public static <T> boolean isInArray(T e, T[] a) {
		if (!(a != null && a.length != 0))
			return false;
		for (T x: a) {
			// A null entry in the array throws NullPointerException here; a null e simply does not
			// match.
			if (x.equals(e))
				return true;
		}
		return false;
	}
}
