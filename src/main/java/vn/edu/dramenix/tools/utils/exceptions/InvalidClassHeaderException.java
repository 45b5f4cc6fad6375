package vn.edu.dramenix.tools.utils.exceptions;

/**
 * A class header that misses a required part.
 */
public class InvalidClassHeaderException extends Exception {

	/**
	 * Checked, unlike UnresolvedPropertyValueException, so callers must catch or declare it.
	 */
	public InvalidClassHeaderException(String message) {
		super(message);
	}
}
