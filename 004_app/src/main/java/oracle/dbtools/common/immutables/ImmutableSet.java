package oracle.dbtools.common.immutables;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set that cannot be changed, iterated in the order its elements were added.
 */
public final class ImmutableSet<E> extends AbstractSet<E> {

	ImmutableSet(Collection<? extends E> elements) {
		this.elements = Collections.unmodifiableSet(new LinkedHashSet<E>(elements));
	}

	@Override
	public Iterator<E> iterator() {
		return elements.iterator();
	}

	@Override
	public int size() {
		return elements.size();
	}

	/**
	 * A builder that starts with the elements of this set.
	 */
	public Builder<E> modify() {
		return new Builder<E>(elements);
	}

	/**
	 * The elements in the array given, or in a new one of the same type when it is too small;
	 * {@code A} is an array type, e.g. {@code set.<String[]>toArray(new String[0])}.
	 */
	@SuppressWarnings("unchecked")
	public <A> A toArray(A array) {
		return (A) elements.toArray((Object[]) array);
	}

	/**
	 * Collects the elements of an {@link ImmutableSet}.
	 */
	public static final class Builder<E> {

		Builder(Set<E> elements) {
			this.elements.addAll(elements);
		}

		public <X extends E> Builder<E> add(X element) {
			elements.add(element);
			return this;
		}

		public ImmutableSet<E> build() {
			return new ImmutableSet<E>(elements);
		}

		private final Set<E> elements = new LinkedHashSet<E>();
	}

	private final Set<E> elements;
}
