package opt_s5;

import utils.AttrRef;
import utils.DOpt;
import utils.DomainConstraint;
import utils.NotPossibleException;
import utils.OptType;

/**
 * @overview A student of a course, known by an id and a name.
 * @attributes
 *   id    Integer  int
 *   name  String
 * @object A typical student is s = <i,n>, where id(i), name(n).
 * @abstract_properties
 *   mutable(id)=false /\ optional(id)=false /\ min(id)=1 /\ max(id)=1000 /\
 *   mutable(name)=true /\ optional(name)=false /\ length(name)=20
 */
public class Student {
	/**
	 * Valid ids are 1 to 1000 inclusive, as repOK tests.
	 */
	@DomainConstraint(type = "Integer", mutable = false, optional = false, min = 1, max = 1000)
	private int id;

	@DomainConstraint(type = "String", mutable = true, optional = false, length = 20)
	private String name;

	/**
	 * @effects initialise this as <id,name>, valid or not (see repOK)
	 */
	public Student(@AttrRef("id") int id, @AttrRef("name") String name) {
		// Nothing is checked here, so any id and any name, null included, is stored; repOK tells
		// whether the result is valid.
		this.id = id;
		this.name = name;
	}

	/**
	 * @effects return id
	 */
	@DOpt(type = OptType.Observer)
	@AttrRef("id")
	public int getId() {
		return id;
	}

	/**
	 * @effects return name
	 */
	@DOpt(type = OptType.Observer)
	@AttrRef("name")
	public String getName() {
		return name;
	}

	/**
	 * @modifies this
	 * @effects if name is valid: set this.name = name, return true;
	 *          else return false
	 */
	@DOpt(type = OptType.Mutator)
	@AttrRef("name")
	public boolean setName(String name) {
		// An invalid name returns false and keeps the old name, instead of throwing.
		if (!validateName(name))
			return false;
		this.name = name;
		return true;
	}

	private boolean validateName(String name) {
		// length() counts UTF-16 chars, so the limit of 20 is in chars.
		return name != null && !name.isEmpty() && name.length() <= 20;
	}

	/**
	 * @effects return a string of this
	 */
	@Override
	public String toString() {
		return "Student:<" + id + "," + name + ">";
	}

	/**
	 * @effects if this satisfies abstract properties return true, else return false
	 */
	public boolean repOK() {
		// False for a student built with an id outside 1..1000 or an invalid name, since the
		// constructor accepts those.
		return id >= 1 && id <= 1000 && validateName(name);
	}
}
