package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A path that a {@link Dispatches} servlet handles, below the point where the service is mounted.
 * A segment {@code :name} matches any one segment; every other segment, and a trailing slash,
 * must match as written.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface PathTemplate {

	String value();

	/**
	 * The HTTP methods handled; none means every method.
	 */
	String[] methods() default {};

	/**
	 * The privilege a user needs to be served; empty means none.
	 */
	String requiresPrivilege() default "";

	String name() default "";

	/**
	 * The number of items on one page of a collection; 0 means not paged.
	 */
	int pageSize() default 0;
}
