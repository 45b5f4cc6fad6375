package utils;

/**
 * Stand-in for the course library utils:  an unchecked exception of that library.
 */
public class EmptyException extends RuntimeException {

	public EmptyException(String message) {
		super(message);
	}
}
