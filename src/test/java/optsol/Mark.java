package optsol;

import utils.AttrRef;
import utils.DomainConstraint;

/**
 * A value class shared with the students' programs (they import it): the result of Tally.merge.
 */
public class Mark {
	@DomainConstraint(type = "Integer", mutable = false, optional = false)
	private int value;

	public Mark(@AttrRef("value") int value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		// Equality depends on value alone, as hashCode does, so an expected Mark and an actual
		// Mark compare equal.
		return (o instanceof Mark) && ((Mark) o).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public String toString() {
		return "Mark:<" + value + ">";
	}
}
