package col_s8;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import utils.DOpt;
import utils.DomainConstraint;
import utils.EmptyException;
import utils.NotPossibleException;
import utils.OptType;

/**
 * @overview A mutable set of integers, kept sorted, so its generator ascends.
 * @attributes elements  SortedSet<Integer>
 * @object A typical IntSet is c = {x1,...,xn}, where x1 < ... < xn.
 * @abstract_properties mutable(elements)=true
 */
public class IntSet {
	/**
	 * TreeSet keeps the values ascending and unique, which the generator relies on for its order.
	 */
	@DomainConstraint(type = "Collection", mutable = true)
	private SortedSet<Integer> elements;

	/**
	 * @effects initialise this as {}
	 */
	public IntSet() {
		elements = new TreeSet<>();
	}

	/**
	 * @modifies this
	 * @effects add x to this
	 */
	@DOpt(type = OptType.MutatorAdd)
	public void insert(int x) {
		// A duplicate insert leaves the set unchanged.
		elements.add(x);
	}

	/**
	 * @modifies this
	 * @effects remove x from this
	 */
	@DOpt(type = OptType.MutatorRemove)
	public void remove(int x) {
		elements.remove(x);
	}

	/**
	 * @effects if x is in this throw NotPossibleException, else return false
	 */
	@DOpt(type = OptType.ObserverContains)
	public boolean isIn(int x) throws NotPossibleException {
		if (elements.contains(x))
			throw new NotPossibleException("IntSet.isIn: " + x);
		return false;
	}

	/**
	 * @effects return the number of elements of this
	 */
	@DOpt(type = OptType.ObserverSize)
	public int size() {
		return elements.size();
	}

	/**
	 * @effects if this is empty throw EmptyException, else return a generator of the elements of
	 *          this in ascending order
	 */
	@DOpt(type = OptType.ObserverIterator)
	public Iterator<Integer> elements() throws EmptyException {
		// An empty set throws EmptyException instead of returning an empty generator.
		if (elements.isEmpty())
			throw new EmptyException("IntSet.elements: empty");
		return new IntSetGen();
	}

	/**
	 * @overview the generator of IntSet
	 */
	private class IntSetGen implements Iterator<Integer> {
		/**
		 * The iterator is taken when the generator is built; inserting or removing afterwards can
		 * make next() throw ConcurrentModificationException.
		 */
		private Iterator<Integer> it = elements.iterator();

		public boolean hasNext() {
			return it.hasNext();
		}

		/**
		 * After the last value this throws NoSuchElementException.
		 */
		public Integer next() {
			return it.next();
		}
	}
}
