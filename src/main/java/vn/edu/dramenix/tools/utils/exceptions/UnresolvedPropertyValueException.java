package vn.edu.dramenix.tools.utils.exceptions;

/**
 * A property whose value is a name (e.g. a constant) that cannot be resolved from source.
 */
public class UnresolvedPropertyValueException extends RuntimeException {

	public UnresolvedPropertyValueException(String property, String value) {
		// E.g. property "min" with value "MIN_ID" gives "Unresolved value of property min:
		// MIN_ID".
		super((new StringBuilder("Unresolved value of property ")).append(property).append(": ").append(value).toString());
	}
}
