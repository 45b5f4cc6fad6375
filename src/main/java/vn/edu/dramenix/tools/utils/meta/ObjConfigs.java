package vn.edu.dramenix.tools.utils.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The test object configurations of a test-definition member.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface ObjConfigs {
	// Groups several ObjConfig on one field or method, since ObjConfig itself is not repeatable.
	ObjConfig[] value();
}
