package utils;

/**
 * Stand-in for the course library utils:  an unchecked exception of that library.
 */
public class NotImplementedException extends RuntimeException {

	public NotImplementedException(String message) {
		super(message);
	}
}
