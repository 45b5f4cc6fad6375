package val_1;

import utils.*;

/** DRule7: a mutable field without a mutator. */
public class NoMut {
	/**
	 * mutable is left to its default here; no method is marked as a Mutator.
	 */
	@DomainConstraint(type = "String", length = 5)
	private String s;

	@DOpt(type = OptType.Observer) @AttrRef("s")
	public String getS() {
		return s;
	}
}
