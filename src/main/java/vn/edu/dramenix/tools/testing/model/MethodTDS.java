package vn.edu.dramenix.tools.testing.model;

import java.util.Iterator;

import vn.edu.dramenix.tools.utils.PairList;

/**
 * The Test Data Set of a method (of a target class), which can be a normal method, setter, getter or constructor. The target is specified by
 * the generic param T.
 *
 * @param <T> The target of this method-TDS (any object that can refer to the method)
 */
public class MethodTDS<T, U, V> extends PairList<U, V> {

	private T self;

	public final T getSelf() {
		return self;
	}

	public final void setSelf(T self) {
		this.self = self;
	}

	@Override
	public String toString() {
		// An empty set prints as "MethodTDS:<self>:()" so that empty and non-empty sets share the
		// same prefix.
		if (isEmpty()) return "MethodTDS:" + self + ":()";
		//else
		//TODO: this is applied for cases when U and V are of non-composite type directly like int, float, Point, etc; should be enhanced for composite cases (a Pair of a Pair, for example)
		StringBuffer sb = new StringBuffer("MethodTDS:" + self + ":(");
		
		int sz = size();
		int i = 0;
		Iterator<PairList<U, V>.Entry> entries = entries().iterator();
		while (entries.hasNext()) {
			PairList<U, V>.Entry e = entries.next();
			sb.append("(" + e.getX() + "," + e.getY() + ")");
			// Entries are separated by ";" with none after the last, e.g. two entries give
			// "((1,a);(2,b))".
			if (i < sz - 1) sb.append(";");

			i++;
		}		
		
		sb.append(")");
		return sb.toString();
	}
	
}
