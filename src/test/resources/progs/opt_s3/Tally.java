package opt_s3;

import optsol.Mark;
import utils.AttrRef;
import utils.DomainConstraint;

/**
 * @overview A tally of counted items.
 * @attributes
 *   count  Integer  int
 * @object A typical tally is t = <c>, where count(c).
 * @abstract_properties
 *   mutable(count)=true /\ optional(count)=true /\ min(count)=0
 */
public class Tally {
	/**
	 * An int field with no initializer starts at 0, which is how the no-argument constructor gives
	 * <0>.
	 */
	@DomainConstraint(type = "Integer", mutable = true, optional = true, min = 0)
	private int count;

	/**
	 * @effects initialise this as <0>
	 */
	public Tally() {
	}

	/**
	 * @effects initialise this as <count>
	 */
	public Tally(@AttrRef("count") int count) {
		this.count = count;
	}

	/**
	 * @effects return count + n
	 */
	public int plus(int n) {
		// count itself is not changed; int addition wraps, so 2147483647 + 1 gives -2147483648.
		return count + n;
	}

	/**
	 * @effects return the Mark of count + other.count
	 */
	public Mark merge(Tally other) {
		// other must not be null, or reading other.count throws NullPointerException.
		return new Mark(count + other.count);
	}

	/**
	 * @effects return a string of this
	 */
	@Override
	public String toString() {
		return "Tally:<" + count + ">";
	}
}
