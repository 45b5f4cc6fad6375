/*
 * Runtime-retained annotation for fields or methods that carries negative test data strings, their
 * expected outputs and optional expected output classes.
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
public @interface TdsNeg {

	String[] value();

	String[] expOutputs();
	
	Class[] expOutputClasses() default {};
}
