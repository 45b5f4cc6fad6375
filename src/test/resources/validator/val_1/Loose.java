package val_1;

import utils.*;

/** DRule3, DRule4: a number without min/max, a String without length. */
public class Loose {
	/**
	 * No min or max is given here, and no length on s below.
	 */
	@DomainConstraint(type = "Integer", mutable = false)
	private int n;
	@DomainConstraint(type = "String", mutable = false)
	private String s;

	@DOpt(type = OptType.Observer) @AttrRef("n")
	public int getN() {
		return n;
	}
}
