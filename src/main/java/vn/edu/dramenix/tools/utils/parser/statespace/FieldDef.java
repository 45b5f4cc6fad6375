package vn.edu.dramenix.tools.utils.parser.statespace;

/**
 * A domain field read from source: its name and its domain constraint.
 */
public class FieldDef {
	/**
	 * Both fields are set only by the constructor.
	 */
	private String name;
	private DAttrDef attrDef;

	public FieldDef(String name, DAttrDef attrDef) {
		this.name = name;
		this.attrDef = attrDef;
	}

	public String getName() {
		return name;
	}

	public DAttrDef getAttrDef() {
		return attrDef;
	}
}
