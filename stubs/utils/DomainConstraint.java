package utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the course library utils:  the constraint of a domain attribute.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DomainConstraint {
	String type();

	boolean mutable() default true;

	boolean optional() default true;

	int length() default -1;

	double min() default Double.NaN;

	double max() default Double.NaN;
}
