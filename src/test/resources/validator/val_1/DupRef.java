package val_1;

import utils.*;

/** DRule5: the constructor references field a twice and b never. */
public class DupRef {
	@DomainConstraint(type = "Integer", mutable = false, optional = false, min = 1)
	private int a;
	@DomainConstraint(type = "Integer", mutable = false, optional = false, min = 1)
	private int b;

	/**
	 * Both parameters reference a, though the second is stored in b.
	 */
	public DupRef(@AttrRef("a") int a, @AttrRef("a") int b) {
		this.a = a;
		this.b = b;
	}

	@DOpt(type = OptType.Observer) @AttrRef("a")
	public int getA() {
		return a;
	}
}
