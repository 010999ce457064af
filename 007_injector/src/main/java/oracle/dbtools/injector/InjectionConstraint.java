package oracle.dbtools.injector;

/**
 * The qualifiers of a binding or of an injection site. A registered constraint is asked whether it
 * {@link #matches(InjectionConstraint) matches} the requested one.
 */
public interface InjectionConstraint {

	/**
	 * No qualifiers: matches only empty constraints.
	 */
	InjectionConstraint NO_CONSTRAINTS = new NoConstraints();

	/**
	 * Matches every constraint, qualified or not.
	 */
	InjectionConstraint ANY_CONSTRAINTS = new AnyConstraints();

	boolean isEmpty();

	boolean matches(InjectionConstraint other);

	Builder modify();

	/**
	 * @return the {@code @Named} value, or null
	 */
	String named();

	/**
	 * Builds a constraint; with nothing set it builds {@link InjectionConstraint#NO_CONSTRAINTS}.
	 */
	interface Builder {
		Builder named(String name);

		InjectionConstraint build();
	}
}
