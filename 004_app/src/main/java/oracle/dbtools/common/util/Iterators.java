/*
 * Builds iterators over arrays, iterators mapped item by item, and iterators filtered by a
 * Selector. Each one works lazily over the underlying iterator.
 */
package oracle.dbtools.common.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Helpers for {@link Iterator}s.
 */
public final class Iterators {

	/**
	 * Arrays.asList gives a fixed-size view of the array, so removing through this iterator
	 * throws.
	 */
	public static <T> Iterator<T> iterator(T[] items) {
		return Arrays.asList(items).iterator();
	}

	/**
	 * The items, each turned by {@code transform} as it is reached.
	 */
	public static <S, T> Iterator<T> transform(final Iterator<S> items, final Transform<S, T> transform) {
		// transform runs only when next is called, once per item, so skipped calls to next never
		// apply it.
		return new Iterator<T>() {
			@Override
			public boolean hasNext() {
				return items.hasNext();
			}

			@Override
			public T next() {
				return transform.apply(items.next());
			}
		};
	}

	/**
	 * The items for which {@code selector} answers {@code TRUE}.
	 */
	public static <T> Iterator<T> select(final Iterator<T> items, final Selector<T> selector) {
		return new Iterator<T>() {
			private T next;
			private boolean found;

			@Override
			public boolean hasNext() {
				// Looks ahead until an item is selected. found stays true until next is called, so
				// repeated hasNext calls skip nothing.
				while (!found && items.hasNext()) {
					T item = items.next();
					if (Boolean.TRUE.equals(selector.apply(item))) {
						next = item;
						found = true;
					}
				}
				return found;
			}

			@Override
			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				// Clearing found makes the next hasNext fetch a new item. For 1, 2, 3 with an
				// odd-only selector, next gives 1, then hasNext skips 2 and holds 3.
				found = false;
				return next;
			}
		};
	}

	private Iterators() {
	}
}
