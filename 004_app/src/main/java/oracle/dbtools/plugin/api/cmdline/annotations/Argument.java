/*
 * Declares one positional argument by name and translatable description; @Target({}) allows it
 * only as an element value, as in Command.arguments.
 */
package oracle.dbtools.plugin.api.cmdline.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * A positional argument of a command.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Argument {

	String name();

	TranslatableText description();
}
