package oracle.dbtools.plugin.api.cmdline.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * Names a command line command, and declares its options and arguments.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Command {

	String name();

	TranslatableText description();

	/**
	 * False hides the command from help.
	 */
	boolean documented() default true;

	Option[] options() default {};

	Argument[] arguments() default {};
}
