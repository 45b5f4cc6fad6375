package val_1;

import utils.*;

/** DRule6: the observer references no field. */
public class BadObs {
	@DomainConstraint(type = "Integer", mutable = false, min = 1)
	private int a;

	/**
	 * No field is named x; the method reads a.
	 */
	@DOpt(type = OptType.Observer) @AttrRef("x")
	public int getA() {
		return a;
	}
}
