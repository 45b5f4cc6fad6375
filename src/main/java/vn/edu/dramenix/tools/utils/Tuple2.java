/*
 * Holds two values of independent types, set once by the constructor and read through getters.
 */
package vn.edu.dramenix.tools.utils;

/**
 * A pair of values.
 */
public class Tuple2<F, S> {
	private F first;
	private S second;

	public Tuple2(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}

}
