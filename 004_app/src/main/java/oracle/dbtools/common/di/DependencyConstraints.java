package oracle.dbtools.common.di;

import java.lang.annotation.Annotation;

import oracle.dbtools.injector.InjectionConstraint;
import oracle.dbtools.injector.impl.InjectionConstraintsProvider;

/**
 * The qualifiers of a binding or of a look-up in {@link Services}, e.g. {@code @Named("stdout")}.
 */
public final class DependencyConstraints {

	/**
	 * No qualifiers: finds only unqualified bindings.
	 */
	public static final DependencyConstraints NO_CONSTRAINTS = new DependencyConstraints(InjectionConstraint.NO_CONSTRAINTS);

	/**
	 * Finds every binding, qualified or not.
	 */
	public static final DependencyConstraints ANY_CONSTRAINTS = new DependencyConstraints(InjectionConstraint.ANY_CONSTRAINTS);

	private DependencyConstraints(InjectionConstraint constraint) {
		this.constraint = constraint;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * The constraints given by qualifier annotations such as {@code javax.inject.Named}; other
	 * annotations are ignored.
	 */
	public static DependencyConstraints constraints(Annotation... annotations) {
		return of(InjectionConstraintsProvider.getInstance().constraint(annotations));
	}

	/**
	 * @return the {@code @Named} value, or null
	 */
	public String named() {
		return constraint.named();
	}

	static DependencyConstraints of(InjectionConstraint constraint) {
		if (constraint == InjectionConstraint.NO_CONSTRAINTS) {
			return NO_CONSTRAINTS;
		}
		if (constraint == InjectionConstraint.ANY_CONSTRAINTS) {
			return ANY_CONSTRAINTS;
		}
		return new DependencyConstraints(constraint);
	}

	InjectionConstraint constraint() {
		return constraint;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DependencyConstraints && constraint.equals(((DependencyConstraints) obj).constraint);
	}

	@Override
	public int hashCode() {
		return constraint.hashCode();
	}

	@Override
	public String toString() {
		return constraint.toString();
	}

	private final InjectionConstraint constraint;

	public static final class Builder {

		private Builder() {
		}

		public Builder named(String name) {
			constraint.named(name);
			return this;
		}

		public DependencyConstraints build() {
			return of(constraint.build());
		}

		private final InjectionConstraint.Builder constraint = InjectionConstraintsProvider.getInstance().builder();
	}
}
