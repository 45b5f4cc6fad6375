package vn.edu.dramenix.tools.utils;

import java.util.Collection;
import java.util.Iterator;

public class CollectionToolkit {
	private CollectionToolkit() {	   
	}

	/**
	 * Compare two sets (with no duplicate elements, and <code>equals</code> is used for element comparison).
	 * @param col1 first set, may be <code>null</code>.
	 * @param col2It iterator of second set, may be <code>null</code>
	 * @return <code>true</code> if two sets have the same elements, <code>false</code> otherwise.
	 */
	public static boolean setEquals(Collection col1, Iterator col2It) {
		// Two nulls count as equal sets; exactly one null counts as unequal.
		if (col1 == null && col2It == null)
			return true;
	   
		if (col1 == null || col2It == null)
			return false;

		int sz2 = 0;
	
		while (col2It.hasNext()) {
	    	Object o2 = col2It.next();
	    	sz2++;
	    
	    	// Each element is checked against col1 with contains, so any missing element exits
	    	// early.
	    	if (!col1.contains(o2))
	    		return false;
		}
	
		// The size check catches col1 having extra elements, e.g. {a,b,c} against an iterator over
		// a,b.
		return col1.size() == sz2;
	}

	/**
	 * Check if two sets have the same size.
	 * @param it1 first set's iterator, may be <code>null</code>.
	 * @param it2 second set's iterator, may be <code>null</code>
	 * @return <code>true</code> if two sets have the same size, <code>false</code> otherwise.
	 */
	public static boolean sameSize(Iterator it1, Iterator it2) {
		if (it1 == null || it2 == null) 
			return false;

		int count1 = 0;
		int count2 = 0;         
			
		// Both iterators are consumed by this call; they cannot be reused afterwards.
		while (it1.hasNext())  {
			it1.next();
	    	count1++;
		}
	
		while (it2.hasNext())  {
			it2.next();
	    	count2++;
	    	// Stops early once the second iterator passes the first count, avoiding a full walk.
	    	if (count2 > count1)
	    		return false;
		}
	
		return count2 == count1;
	}   
}
