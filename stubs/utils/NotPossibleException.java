package utils;

/**
 * Stand-in for the course library utils:  an unchecked exception of that library.
 */
public class NotPossibleException extends RuntimeException {

	public NotPossibleException(String message) {
		super(message);
	}
}
