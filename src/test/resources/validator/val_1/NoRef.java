package val_1;

import utils.*;

/** DRule5: one constructor has too few parameters, the other a parameter without @AttrRef. */
public class NoRef {
	@DomainConstraint(type = "Integer", mutable = false, optional = false, min = 1)
	private int a;

	/**
	 * No parameters, so nothing refers to the required a.
	 */
	public NoRef() {
	}

	public NoRef(int a) {
		this.a = a;
	}

	@DOpt(type = OptType.Observer) @AttrRef("a")
	public int getA() {
		return a;
	}
}
