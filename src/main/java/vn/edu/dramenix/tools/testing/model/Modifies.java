package vn.edu.dramenix.tools.testing.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained at runtime so that the indexes can be read by reflection on the target method.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Modifies {

	/**
	 * The indexes of modifiable params of the target method
	 */
	int[] value();
}
