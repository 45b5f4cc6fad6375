package vn.edu.dramenix.tools.utils.funcs;

/**
 * A function over one argument, e.g. a predicate used as an expected test result.
 */
public interface Func {
	/**
	 * Argument and result are both Object; the caller casts the result to what it expects.
	 */
	Object eval(Object arg);
}
