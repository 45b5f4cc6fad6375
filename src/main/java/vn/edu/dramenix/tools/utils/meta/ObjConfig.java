package vn.edu.dramenix.tools.utils.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A test object's configuration: its id and its attribute values.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface ObjConfig {
	// Neither element has a default, so every use must give both id and value.
	String id();

	String value();
}
