package colsol;

import java.util.HashSet;
import java.util.Set;

import utils.DOpt;
import utils.DomainConstraint;
import utils.NotPossibleException;
import utils.OptType;

/**
 * @overview The teacher's solution: a mutable set of natural numbers; a negative one is rejected.
 * @attributes elements  Set<Integer>
 * @object A typical NatSet is c = {x1,...,xn}, where xi >= 0.
 * @abstract_properties mutable(elements)=true
 */
public class NatSet {
	@DomainConstraint(type = "Collection", mutable = true)
	private Set<Integer> elements;

	/**
	 * @effects initialise this as {}
	 */
	public NatSet() {
		// HashSet keeps no order, and unlike IntSet this class offers no generator.
		elements = new HashSet<>();
	}

	/**
	 * @modifies this
	 * @effects if x < 0 throw NotPossibleException, else add x to this
	 */
	@DOpt(type = OptType.MutatorAdd)
	public void insert(int x) throws NotPossibleException {
		// Only negative values are rejected, so zero is accepted. E.g. -3 throws and the set is
		// left unchanged.
		if (x < 0)
			throw new NotPossibleException("NatSet.insert: negative: " + x);
		elements.add(x);
	}

	/**
	 * @modifies this
	 * @effects remove x from this
	 */
	@DOpt(type = OptType.MutatorRemove)
	public void remove(int x) {
		// No sign check here: removing a negative or absent value does nothing.
		elements.remove(x);
	}

	/**
	 * @effects return whether x is in this
	 */
	@DOpt(type = OptType.ObserverContains)
	public boolean isIn(int x) {
		return elements.contains(x);
	}

	/**
	 * @effects return the number of elements of this
	 */
	@DOpt(type = OptType.ObserverSize)
	public int size() {
		return elements.size();
	}
}
