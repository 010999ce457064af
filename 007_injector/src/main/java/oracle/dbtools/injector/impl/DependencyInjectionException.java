/*
 * Static factories build injector failures, each pairing an InjectorMessages key with a default
 * pattern and its arguments through the message helper. Most keep the triggering exception as the
 * cause. The four public ones cover the ways a reflective constructor call can fail, and
 * invocationError unwraps to what the constructor itself threw. The two package-private ones
 * report problems found while analysing a type's injection sites, where no exception was thrown,
 * so they carry no cause.
 */
package oracle.dbtools.injector.impl;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import oracle.dbtools.injector.InjectorException;
import oracle.dbtools.injector.InjectorLocalizable;

/**
 * A failure to create a service or to analyse its injection sites.
 */
public class DependencyInjectionException extends InjectorException {

	/**
	 * Protected so that instances come from the factories below or from subclasses.
	 */
	protected DependencyInjectionException(final InjectorLocalizable message) {
		super(message);
	}

	protected DependencyInjectionException(final InjectorLocalizable message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * In the default text, {0} is the type's binary name and {1} is the failure, which is also
	 * kept as the cause.
	 */
	public static DependencyInjectionException instantationError(final Class<?> type, final Exception e) {
		return new DependencyInjectionException(message(InjectorMessages.INSTANTIATION_ERROR,
				"Cannot instantiate: {0}, due to: {1}", type.getName(), e), e);
	}

	public static DependencyInjectionException illegalArgument(final Constructor<?> constructor,
			final IllegalArgumentException e) {
		return new DependencyInjectionException(message(InjectorMessages.ILLEGAL_ARGUMENT,
				"Illegal argument when invoking: {0}, due to: {1}", constructor, e), e);
	}

	public static DependencyInjectionException illegalAccess(final Constructor<?> constructor,
			final IllegalAccessException e) {
		return new DependencyInjectionException(message(InjectorMessages.ILLEGAL_ACCESS,
				"Cannot access: {0}, due to: {1}", constructor, e), e);
	}

	/**
	 * The exception thrown by the constructor becomes the cause.
	 */
	public static DependencyInjectionException invocationError(final Constructor<?> constructor,
			final InvocationTargetException e) {
		// The wrapper only says that the constructor threw, so the exception it carries becomes
		// both the cause and the {1} argument.
		final Throwable cause = e.getTargetException();
		return new DependencyInjectionException(message(InjectorMessages.INVOCATION_ERROR,
				"Error when invoking: {0}, due to: {1}", constructor, cause), cause);
	}

	static DependencyInjectionException tooManyAnnotatedConstructors(final Class<?> type) {
		return new DependencyInjectionException(message(InjectorMessages.TOO_MANY_ANNOTATED_CONSTRUCTORS,
				"More than one constructor of: {0} is annotated with @Inject", type.getName()));
	}

	/**
	 * @param key one of the generic type parameter keys of {@link InjectorMessages}
	 */
	static DependencyInjectionException genericTypeParameter(final String key, final Constructor<?> constructor,
			final int parameter) {
		// The key chooses which generic-type message is used. The default text fills {0} with the
		// constructor and {1} with the parameter position, passed as a string.
		return new DependencyInjectionException(message(key,
				"Parameter {1} of: {0} needs a class as its type argument", constructor, String.valueOf(parameter)));
	}

	private static final long serialVersionUID = 1L;
}
