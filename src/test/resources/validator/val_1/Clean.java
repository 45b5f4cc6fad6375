package val_1;

import utils.*;

/** Breaks no rule; its required constructor comes after one that does not fit. */
public class Clean {
	@DomainConstraint(type = "Integer", mutable = false, optional = false, min = 1)
	private int id;

	/**
	 * Takes no parameter, so it cannot set the required id.
	 */
	public Clean() {
	}

	public Clean(@AttrRef("id") int id) {
		this.id = id;
	}

	@DOpt(type = OptType.Observer) @AttrRef("id")
	public int getId() {
		return id;
	}
}
