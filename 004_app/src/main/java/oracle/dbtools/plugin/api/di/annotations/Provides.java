package oracle.dbtools.plugin.api.di.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that the application scope provides. Without a value the class is provided as
 * itself and as each of its supertypes and interfaces; with a value, as exactly the listed types.
 * On a static final field, the field's value is provided as an instance.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface Provides {
	Class<?>[] value() default {};
}
