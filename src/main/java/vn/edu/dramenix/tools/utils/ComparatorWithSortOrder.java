package vn.edu.dramenix.tools.utils;

import java.util.Comparator;

import utils.SortOrder;

/**
 * Compares Comparables in natural order for Asc, in reverse order for Desc.
 */
public class ComparatorWithSortOrder implements Comparator<Comparable> {
	private SortOrder sortOrder;

	public ComparatorWithSortOrder(SortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Override
	public int compare(Comparable o1, Comparable o2) {
		int c = o1.compareTo(o2);
		// Any order other than Desc, null included, keeps the natural order of compareTo.
		return (sortOrder == SortOrder.Desc) ? -c : c;
	}
}
