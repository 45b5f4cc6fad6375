package utils;

/**
 * Stand-in for the course library utils:  an unchecked exception of that library.
 */
public class NotFoundException extends RuntimeException {

	public NotFoundException(String message) {
		super(message);
	}
}
