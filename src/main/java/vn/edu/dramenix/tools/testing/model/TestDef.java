/*
 * Runtime-retained class annotation that names a test subject class, option strings defaulting to
 * "*", and a tester type defaulting to Object.
 */
package vn.edu.dramenix.tools.testing.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The test-definition
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface TestDef {

	Class subject();
	
	String[] opts() default "*";
	
	Class testerType() default Object.class;
}
