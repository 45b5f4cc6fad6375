package vn.edu.dramenix.tools.utils;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link Comparator} for comparing 2 classes <em>topologically</em>. When one class depends
 * (via field declarations, incl. super/sub-class dependencies) on the other, the dependent one is ordered
 * before the depended one. Lexicographical order is used when neither depends on the other.   
 *
 */
public class ClassComparatorByDependency
	implements Comparator<Class> {
	
	/**
	 * Holds declared fields per class so repeated comparisons during a sort do not reflect again.
	 */
	private Map<Class,Field[]> fieldCache = new HashMap<Class,Field[]>();
	
	@Override
	public int compare(Class c1, Class c2) {
		if (c1 == c2)
			return 0;
		
		// Dependents sort first: a subtype, or a class holding a field of the other's type,
		// returns -1.
		if (isSubType(c1, c2) || referenceTo(c1, c2))
			return -1;
		
		if (isSubType(c2, c1) || referenceTo(c2, c1))
			return 1;
		
		// The name fallback keeps the order deterministic for unrelated classes.
		return c1.getName().compareTo(c2.getName());
	}
	
	/**
	 * Determine if t1 is subtype of t2.
	 * @return <code>true</code> if it is, <code>false</code> otherwise.
	 */
	protected boolean isSubType(Class t1, Class t2) {
		return t2.isAssignableFrom(t1);
	}
	
	/**
	 * Determine if types declared in t1 have field declarations that refer to t2. 
	 * @return <code>true</code> if it is, <code>false</code> otherwise.
	 */
	protected boolean referenceTo(Class t1, Class t2) {
		Field[] fields = getFields(t1);
		for (Field f: fields) {
			// Only exact field types match; a field of a supertype or an array of t2 is not
			// counted.
			if (f.getType().equals(t2))
				return true;
		}
		
		return false;
	}
	
	private Field[] getFields(Class c) {
		Field[] fields = fieldCache.get(c);

		if (fields == null) {
			fields = c.getDeclaredFields();
			fieldCache.put(c,fields);
		}

		return fields;
	}

}
