/*
 * Keeps (x, y) pairs in insertion order without keying on x, so one x may appear with several y
 * values.
 */
package vn.edu.dramenix.tools.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An ordered list of (x, y) pairs; duplicates and null x are allowed.
 */
public class PairList<U, V> {
	private List<Entry> entries = new ArrayList<>();

	public void put(U x, V y) {
		entries.add(new Entry(x, y));
	}

	public Collection<Entry> entries() {
		// Returns the backing list itself, so a caller that adds or removes entries changes this
		// list.
		return entries;
	}

	public int size() {
		return entries.size();
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	public Entry first() {
		return entries.isEmpty() ? null : entries.get(0);
	}

	public class Entry {
		private U x;
		private V y;

		private Entry(U x, V y) {
			this.x = x;
			this.y = y;
		}

		public U getX() {
			return x;
		}

		public V getY() {
			return y;
		}
	}
}
