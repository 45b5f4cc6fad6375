package vn.edu.dramenix.tools.utils;

import java.util.Comparator;
import java.util.List;

/**
 *         <p>
 *         This is customized sorting methods (simplified interface) using quick sort,
 *         which imitates similar API of Arrays/Collections.
 */
public class QuickSort {
	/**
	 * Sorts the specificed array of objects into ascending order, according to the order induced
	 * by the specified comparator.
	 * 
	 * @param <T>
	 *            type of array's elements
	 * @param v
	 *            sorted array
	 * @param comparator
	 *            object which encapsulates the comparison
	 * @throws ClassCastException
	 *             If array contains elements that are not comparable to each other
	 * @throws NullPointerException
	 *             If the specified array is null
	 */
	public static <T> void quickSort(T[] v, Comparator<T> comparator) throws ClassCastException, NullPointerException {
		// An empty array gives high = -1, which the low >= high guard returns on immediately.
		quickSort(v, comparator, 0, v.length - 1);
	}

	private static <T> void quickSort(T[] v, Comparator<T> comparator, int low, int high) {
		if (low >= high)
			return;

		int mid = partition(v, comparator, low, high);
		// The partition index itself stays in the left half, as in Hoare partitioning, so the
		// recursion is on low..mid.
		quickSort(v, comparator, low, mid);
		quickSort(v, comparator, mid + 1, high);
	}

	private static <T> int partition(T[] v, Comparator<T> comparator, int i, int j) {
		// The first element is the pivot; already-sorted input makes every split uneven.
		T x = v[i];

		while (true) {
			int comp = comparator.compare(v[j], x);

			// Scans j leftwards past elements greater than the pivot; the bound check is against
			// 0, not against the left end i.
			while (comp > 0 && --j >= 0) {
				comp = comparator.compare(v[j], x);
			}

			comp = comparator.compare(v[i], x);

			// Scans i rightwards past elements smaller than the pivot, stopping at the end of the
			// array.
			while (comp < 0) {
				if (++i <= v.length - 1)
					comp = comparator.compare(v[i], x);
				else
					break;
			}

			if (i < j) {
				// swap
				T temp = v[i];
				v[i] = v[j];
				v[j] = temp;

				// Both indices move past the swapped pair, so those two elements are not compared
				// again.
				i++;
				j--;
			} else {
				// When the scans meet or cross, j marks the end of the left part handed back to
				// the caller.
				return j;
			}
		}
	}

	/**
	 * Sorts the specificed list of objects into ascending order, according to the order induced
	 * by the specified comparator.
	 * 
	 * @param <T>
	 *            type of elements of the list to be sorted
	 * @param v
	 *            sorted list
	 * @param comparator
	 *            object which encapsulates the comparison
	 * @throws ClassCastException
	 *             If array contains elements that are not comparable to each other
	 * @throws NullPointerException
	 *             If the specified array is null
	 */
	public static <T> void quickSort(List<T> v, Comparator<T> comparator) throws ClassCastException, NullPointerException {
		// An empty list gives high = -1 and returns at once.
		quickSort(v, comparator, 0, v.size() - 1);
	}

	private static <T> void quickSort(List<T> v, Comparator<T> comparator, int low, int high) {
		if (low >= high)
			return;

		int mid = partition(v, comparator, low, high);
		quickSort(v, comparator, low, mid);
		quickSort(v, comparator, mid + 1, high);
	}

	private static <T> int partition(List<T> v, Comparator<T> comparator, int i, int j) {
		// Same scheme as the array partition, using get and set on the list.
		T x = v.get(i);

		while (true) {
			int comp = comparator.compare(v.get(j), x);

			while (comp > 0 && --j >= 0) {
				comp = comparator.compare(v.get(j), x);
			}

			comp = comparator.compare(v.get(i), x);

			while (comp < 0) {
				if (++i <= v.size() - 1)
					comp = comparator.compare(v.get(i), x);
				else
					break;
			}

			if (i < j) {
				// swap
				T temp = v.get(i);
				// Random access is used on every step, so a linked list makes each swap linear in
				// cost.
				v.set(i, v.get(j));
				v.set(j, temp);

				i++;
				j--;
			} else {
				return j;
			}
		}
	}
	

	/**
	 * Sorts the specificed list of objects into descending order, according to the <i>natural ordering</i>
	 * of its values.
	 * 
	 * @param v
	 *            sorted list
	 * @throws ClassCastException
	 *             If array contains elements that are not comparable to each other
	 * @throws NullPointerException
	 *             If the specified array is null
	 */
	public static void quickSort(List<Comparable> v) throws ClassCastException, NullPointerException {
		// This overload sorts in descending natural order, unlike the comparator overloads.
		quickSort(v, 0, v.size() - 1);
	}

	private static void quickSort(List<Comparable> v, int low, int high) {
		if (low >= high)
			return;

		int mid = partition(v, low, high);
		quickSort(v, low, mid);
		quickSort(v, mid + 1, high);
	}

	private static int partition(List<Comparable> v, int i, int j) {
		// First element is the pivot; elements compared above it move to the left part.
		Comparable x = v.get(i);

		while (true) { // swapping loop
			// Moves j left until it reaches an element not smaller than the pivot, then scans i.
			if (v.get(j).compareTo(x) >= 0) {
				// Skips elements greater than the pivot, which already belong on the left in
				// descending order.
				while (v.get(i).compareTo(x) > 0)
					i++;

				if (i < j) {
					// swap
					Comparable temp = v.get(i);
					v.set(i, v.get(j));
					v.set(j, temp);

					i++;
					j--;
				} else {
					return j;
				}
			} else {
				j--;
			}
		}
	}	
}
