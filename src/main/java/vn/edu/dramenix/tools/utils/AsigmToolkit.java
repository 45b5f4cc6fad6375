package vn.edu.dramenix.tools.utils;

import java.lang.reflect.Field;

import utils.NotPossibleException;

public class AsigmToolkit {
	/**
	 * Loaded once on the first call and then kept for the life of the class; later args are
	 * ignored.
	 */
	private static Class constCls;
	
	/**
	 * Read the String value of a static field of the constant class, whose FQN is given by <code>args[0]</code>
	 * the first time this method is called.
	 */
	public static String getConstFieldValue(String[] args, String fieldName) {
		if (constCls == null) {
			// Only checked while the class is still unloaded, so args may be null on any later
			// call.
			if (!(args != null && args.length != 0)) {
				throw new NotPossibleException("FQN of Constant class is required");
			}
			try {
				constCls = Class.forName(args[0]);
			} catch (ClassNotFoundException e) {
				throw new NotPossibleException(e.getMessage());
			}
		}
		
		try {
		Field field = constCls.getDeclaredField(fieldName);
		// The null receiver means only static fields can be read; an instance field fails here.
		Object val = field.get(null);
		// Non-String values, including null, are rejected rather than converted with toString.
		if (val == null || !(val instanceof String)) {
			throw new NotPossibleException("Invalid constant field value (String-type is required): " + val);
		}
		return (String) val;
		} catch (NoSuchFieldException | SecurityException e) {
			throw new NotPossibleException(e.getMessage());
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new NotPossibleException(e.getMessage());
		}
	}
}
