package oracle.dbtools.injector;

import java.lang.annotation.Annotation;

/**
 * Tells from the annotations of an injection site whether a value must be found for it.
 */
public interface InjectionClassifier {

	enum InjectionKind {
		/**
		 * A value must be found, otherwise the injection fails.
		 */
		REQUIRED,
		/**
		 * Null is injected when no value is found, and failures are only reported.
		 */
		OPTIONAL
	}

	InjectionKind classify(Annotation[] siteAnnotations);
}
