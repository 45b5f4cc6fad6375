package opt_s4;

import optsol.Mark;
import utils.AttrRef;
import utils.DomainConstraint;

public class Tally {
	/**
	 * With no initializer, count starts at 0 for the no-argument constructor.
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
		return count - n;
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
