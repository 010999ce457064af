/*
 * Holds two values made through pair. equals, hashCode and toString all go by both values, and
 * either value may be null.
 */
package oracle.dbtools.common.util;

/**
 * An immutable pair of values, equal to another pair with equal values.
 */
public final class Pair<A, B> {

	private Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> Pair<A, B> pair(A first, B second) {
		return new Pair<A, B>(first, second);
	}

	public A first() {
		return first;
	}

	public B second() {
		return second;
	}

	@Override
	public boolean equals(Object obj) {
		// A null argument fails this test. The type parameters are not checked, so only the values
		// decide equality.
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return java.util.Objects.equals(first, other.first) && java.util.Objects.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		// Objects.hash matches equals and accepts nulls.
		return java.util.Objects.hash(first, second);
	}

	@Override
	public String toString() {
		// For example, pair("a", null) gives "(a, null)".
		return "(" + first + ", " + second + ")";
	}

	private final A first;
	private final B second;
}
