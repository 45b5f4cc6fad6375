package val_1;

import utils.*;

/** DRule8: one mutator has no @AttrRef, another references no field. */
public class BadMut {
	@DomainConstraint(type = "String", length = 5)
	private String s;

	@DOpt(type = OptType.Observer) @AttrRef("s")
	public String getS() {
		return s;
	}

	@DOpt(type = OptType.Mutator) @AttrRef("s")
	public void setS(String s) {
		this.s = s;
	}

	@DOpt(type = OptType.Mutator)
	public void reset() {
		s = null;
	}

	/**
	 * No field is named t; the method writes s.
	 */
	@DOpt(type = OptType.Mutator) @AttrRef("t")
	public void setT(String t) {
		s = t;
	}
}
