package vn.edu.dramenix.tools.rules.statetable;

import java.util.HashMap;
import java.util.Map;

/**
 * The design elements that the rules evaluated on one unit compute and share.
 */
public class RuleStateTable {
	private Map<Object, Object> table = new HashMap<>();

	public Object get(Object key) {
		// Gives null both for an absent key and for a key put with null.
		return table.get(key);
	}

	public void put(Object key, Object value) {
		table.put(key, value);
	}
}
