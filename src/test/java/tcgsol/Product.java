package tcgsol;

import utils.AttrRef;
import utils.DOpt;
import utils.DomainConstraint;
import utils.NotPossibleException;
import utils.OptType;

/**
 * @overview A product of a shop (test data of the test-case generators TCGeneratorTool and TCConsGeneratorTool).
 * @attributes
 *   code   Integer  int      (1..100, immutable, required)
 *   name   String            (length 10, required)
 *   price  Double   Double   (min 0, no max, optional)
 *   note   String            (length 5, optional; an observer and a mutator, no test data in ProductTest)
 */
public class Product {
	@DomainConstraint(type = "Integer", mutable = false, optional = false, min = 1, max = 100)
	private int code;

	@DomainConstraint(type = "String", optional = false, length = 10)
	private String name;

	@DomainConstraint(type = "Double", optional = true, min = 0)
	private Double price;

	@DomainConstraint(type = "String", optional = true, length = 5)
	private String note;

	public Product(@AttrRef("code") int code, @AttrRef("name") String name, @AttrRef("price") Double price,
			@AttrRef("note") String note) throws NotPossibleException {
		// Every argument is checked before any field is set. A null price or note is accepted
		// because both are optional, while name must be non-null and 1..10 characters long.
		if (code < 1 || code > 100 || name == null || name.isEmpty() || name.length() > 10
				|| (price != null && price < 0) || (note != null && note.length() > 5))
			throw new NotPossibleException("Product: invalid arguments");
		this.code = code;
		this.name = name;
		this.price = price;
		this.note = note;
	}

	/** the required constructor */
	public Product(@AttrRef("name") String name, @AttrRef("code") int code) throws NotPossibleException {
		// Takes name before code, the reverse of the four-argument constructor. The optional price
		// and note start as null.
		this(code, name, null, null);
	}

	@DOpt(type = OptType.Observer)
	@AttrRef("note")
	public String getNote() {
		return note;
	}

	/**
	 * note has this mutator and getNote but no test data in ProductTest. DClassTesterTest depends
	 * on that.
	 */
	@DOpt(type = OptType.Mutator)
	@AttrRef("note")
	public boolean setNote(String note) {
		this.note = note;
		return true;
	}
}
