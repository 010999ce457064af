/*
 * Builds localized missing-dependency exceptions naming the required type, any constraints and,
 * when given, the injection site.
 */
package oracle.dbtools.injector.impl;

import oracle.dbtools.injector.InjectionConstraint;
import oracle.dbtools.injector.InjectorLocalizable;

/**
 * This exception indicates a missing dependency.
 *
 */
public class MissingDependencyException extends DependencyInjectionException {

	private MissingDependencyException(final InjectorLocalizable message) {
		super(message);
	}

	private static final long serialVersionUID = -458225827171983451L;

	public static MissingDependencyException noProvider(final String site, final Class<?> type,
			final InjectionConstraint constraints) {
		// For String with no constraints, the description is " requires java.lang.String"; null or
		// empty constraints add nothing.
		StringBuilder b = new StringBuilder();
		b.append(" requires ");
		b.append(type.getName());
		if (constraints != null && !constraints.isEmpty()) {
			b.append(" with constraints: ");
			b.append(constraints);
		}
		final String description = b.toString();
		// Without a site, the one-argument NO_PROVIDER_FOUND message is used; otherwise
		// NO_PROVIDER_FOUND_FOR_SITE takes the description and the site.
		if (site == null) {
			return new MissingDependencyException(
					message(InjectorMessages.NO_PROVIDER_FOUND, "No provider found for: {0}", description));
		}
		return new MissingDependencyException(
				message(InjectorMessages.NO_PROVIDER_FOUND_FOR_SITE,
						"No provider found for: {0} when injecting dependencies for: {1}", description, site));
	}

	protected static MissingDependencyException noProvider(final Class<?> type) {
		return noProvider(null, type, null);
	}

}
