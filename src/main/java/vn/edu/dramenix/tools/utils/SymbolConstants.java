package vn.edu.dramenix.tools.utils;

/**
 * This should be in the form for easy copy/paste
 * 
 * ✔ ❌
 *
 */
public class SymbolConstants {
	/**
	 * Public symbols for printing pass/fail marks.
	 */
	public static final String Tick = "✔";
	public static final String Cross = "❌";
}
