package val_1;

import utils.*;

/** DRule5: a required field but no constructor. */
public class NoCtor {
	/**
	 * Required (optional = false), yet no constructor sets it.
	 */
	@DomainConstraint(type = "Integer", mutable = false, optional = false, min = 1)
	private int a;

	@DOpt(type = OptType.Observer) @AttrRef("a")
	public int getA() {
		return a;
	}
}
