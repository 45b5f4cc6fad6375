package vn.edu.dramenix.tools.utils;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation type to provide target class for a <i>testing-class</i>. 
 */

@Documented
@Retention(RetentionPolicy.RUNTIME) 
@Target(ElementType.TYPE)
public @interface TargetCls {
	/**
	 * Retained at runtime so the target class can be read reflectively from a testing class.
	 */
	Class value();
}
