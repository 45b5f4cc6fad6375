package vn.edu.dramenix.tools.utils.parser.statespace;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * MetaAttrDef maintains property values
 * for variables annotated with @DomainConstraint and 
 * support default property values
 */
public abstract class MetaAttrDef {

	/**
	 * Insertion order is kept, so getProperties lists properties in the order they were set;
	 * setting a name again replaces its value in place.
	 */
	protected Map<String, Object> propValMap = new LinkedHashMap<>();

	protected MetaAttrDef() {
	}

	/**
	 * Override the default value for the property name as the input property value 
	 * @param name
	 * @param val
	 */
	public void setPropertyValue(String name, Object val) {
		// A null value is stored as a present entry, so getOrDefault then returns null rather than
		// the default.
		propValMap.put(name, val);
	}

	/**
	 * Obtain the current set of property
	 * @return a set containing all properties of this metadata definition
	 */
	public Collection<Map.Entry<String, Object>> getProperties() {
		// This is the live entry set, not a copy; changes through it affect this definition.
		return propValMap.entrySet();
	}
	
}
