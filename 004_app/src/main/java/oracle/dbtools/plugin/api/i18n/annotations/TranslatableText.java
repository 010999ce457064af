package oracle.dbtools.plugin.api.i18n.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A localisable text: the message {@code id} of the resource bundle whose base name is the name
 * of {@code type}, formatted with {@code arguments}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface TranslatableText {

	Class<?> type();

	String id();

	String[] arguments() default {};
}
