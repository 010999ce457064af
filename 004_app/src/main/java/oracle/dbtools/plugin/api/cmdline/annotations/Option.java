package oracle.dbtools.plugin.api.cmdline.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * An option of a command, given as {@code --name value}, or as {@code --name} alone when it has
 * no argument.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Option {

	String name();

	/**
	 * The type the value is converted to.
	 */
	Class<?> type() default String.class;

	boolean hasArgument() default true;

	TranslatableText description();
}
