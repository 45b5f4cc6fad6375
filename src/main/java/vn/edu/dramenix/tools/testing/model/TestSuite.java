package vn.edu.dramenix.tools.testing.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The test-suite model: to contain all (domain) classes whose test cases are to be generated
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface TestSuite {

	// Required: the domain classes of the suite; the array may be empty.
	Class[] value();
}
