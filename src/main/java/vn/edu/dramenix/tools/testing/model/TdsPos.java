/*
 * Runtime-retained annotation for fields or methods that holds positive test data as typical and
 * atypical strings, expected outputs and optional self values.
 */
package vn.edu.dramenix.tools.testing.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface TdsPos {

	String[] typical();
	String[] atypical();
	String[] expOutputs();
	
	/**
	 * Optional 
	 */
	String[] self() default {};
}
