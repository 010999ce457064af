package oracle.dbtools.common.util;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Helpers for reflection.
 */
public final class Reflections {

	/**
	 * The public method of the type with the name and no parameters.
	 *
	 * @throws IllegalArgumentException if there is none
	 */
	public static Method method(Class<?> type, String name) {
		try {
			return type.getMethod(name);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(type.getName() + " has no method " + name + "()", e);
		}
	}

	/**
	 * Whether the invoked method is the declared one or an implementation of it: the same name
	 * and parameter types, whatever type declares it.
	 */
	public static boolean matches(Method declared, Method invoked) {
		return declared.getName().equals(invoked.getName())
				&& Arrays.equals(declared.getParameterTypes(), invoked.getParameterTypes());
	}

	private Reflections() {
	}
}
