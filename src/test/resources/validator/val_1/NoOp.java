package val_1;

import utils.*;

/** DRule2: no constructor or method (so DRule6: no observer). */
public class NoOp {
	/**
	 * The class declares no constructor or method, only this field.
	 */
	@DomainConstraint(type = "Integer", mutable = false, min = 1)
	private int n;
}
