/*
 * Builds constraints from annotations. constraint() scans for @Named and other @Qualifier
 * annotations and feeds them to a builder, whose build() returns either the shared NO_CONSTRAINTS
 * or an immutable instance. Equality over the name and the qualifier set drives matches, so a
 * provider's declared annotations satisfy a request only when they yield an equal constraint or
 * the request is ANY_CONSTRAINTS. modify() opens a new builder over copies, leaving the instance
 * unchanged.
 */
package oracle.dbtools.injector.impl;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.inject.Named;
import javax.inject.Qualifier;

import oracle.dbtools.injector.InjectionConstraint;

/**
 * A constraint read from qualifier annotations: the {@code @Named} value and any other
 * {@code @Qualifier} annotations. Other annotations are ignored. Without any qualifier the
 * constraint is {@link InjectionConstraint#NO_CONSTRAINTS} itself, so that every empty constraint
 * is the same object.
 */
final class InjectionConstraintImpl implements InjectionConstraint {

	private InjectionConstraintImpl(final String name, final Set<Annotation> qualifiers) {
		this.name = name;
		this.qualifiers = qualifiers;
	}

	static InjectionConstraint.Builder builder() {
		// Building at once, or after only named(null), gives NO_CONSTRAINTS.
		return new BuilderImpl(null, Collections.<Annotation>emptySet());
	}

	static InjectionConstraint constraint(final Annotation... annotations) {
		String name = null;
		final Set<Annotation> qualifiers = new HashSet<>();
		if (annotations != null) {
			for (final Annotation annotation : annotations) {
				if (annotation instanceof Named) {
					// A later @Named replaces an earlier one. javax.inject's @Named is itself a
					// @Qualifier, so this branch must come first to store it as the name rather
					// than in the set.
					name = ((Named) annotation).value();
				} else if (annotation != null && annotation.annotationType().isAnnotationPresent(Qualifier.class)) {
					qualifiers.add(annotation);
				}
			}
		}
		return new BuilderImpl(name, qualifiers).build();
	}

	/**
	 * @return true if a provider declaring the annotations satisfies the requested constraint
	 */
	static boolean matches(final InjectionConstraint requested, final Annotation[] providerDeclaredAnnotations) {
		// For example, a provider with @Named("x") matches a request built with named("x") alone,
		// but one that also has another qualifier does not.
		return constraint(providerDeclaredAnnotations).matches(requested);
	}

	@Override
	public boolean isEmpty() {
		// An empty constraint is never an instance of this class, because build() returns
		// NO_CONSTRAINTS instead.
		return false;
	}

	/**
	 * Matches {@link InjectionConstraint#ANY_CONSTRAINTS} and equal constraints.
	 */
	@Override
	public boolean matches(final InjectionConstraint other) {
		return other == ANY_CONSTRAINTS || equals(other);
	}

	@Override
	public InjectionConstraint.Builder modify() {
		return new BuilderImpl(name, qualifiers);
	}

	@Override
	public String named() {
		return name;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof InjectionConstraintImpl)) {
			return false;
		}
		final InjectionConstraintImpl other = (InjectionConstraintImpl) obj;
		// Qualifiers compare by Annotation.equals, meaning annotation type plus member values.
		return Objects.equals(name, other.name) && qualifiers.equals(other.qualifiers);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, qualifiers);
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		if (name != null) {
			// Output looks like @Named("db") followed by each qualifier, separated by spaces.
			b.append("@Named(\"").append(name).append("\")");
		}
		for (final Annotation qualifier : qualifiers) {
			if (b.length() > 0) {
				b.append(' ');
			}
			b.append(qualifier);
		}
		return b.toString();
	}

	private final String name;
	private final Set<Annotation> qualifiers;

	private static final class BuilderImpl implements InjectionConstraint.Builder {

		private BuilderImpl(final String name, final Set<Annotation> qualifiers) {
			this.name = name;
			// Copied so that named() and later changes never touch the source instance's set.
			this.qualifiers = new HashSet<>(qualifiers);
		}

		@Override
		public InjectionConstraint.Builder named(final String name) {
			this.name = name;
			return this;
		}

		@Override
		public InjectionConstraint build() {
			if (name == null && qualifiers.isEmpty()) {
				return NO_CONSTRAINTS;
			}
			// Copied again so that a builder reused after build() cannot change a constraint it
			// already built.
			return new InjectionConstraintImpl(name, Collections.unmodifiableSet(new HashSet<>(qualifiers)));
		}

		private String name;
		private final Set<Annotation> qualifiers;
	}
}
