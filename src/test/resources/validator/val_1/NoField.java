package val_1;

/** DRule1: no domain field. */
public class NoField {
	private int n;

	public int getN() {
		return n;
	}
}
