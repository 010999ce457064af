/*
 * Static helpers for Iterable values: size lookup, array-backed and reversed-deque views,
 * element-by-element comparison, first element, joining, emptiness test and bulk add. Both view
 * classes define equals through equivalent, so each equals any Iterable with equal elements in the
 * same order.
 */
package oracle.dbtools.injector.impl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.Objects;

@SuppressWarnings("unchecked")
class __Iterables {
    /**
     * Only a Collection or __HasSize is sized; any other Iterable throws IllegalStateException
     * rather than being counted by iteration.
     */
    static int size(Iterable<?> items) {
        if (items instanceof Collection) {
            return ((Collection<?>)items).size();
        } else if (items instanceof __HasSize) {
            return ((__HasSize)items).size();
        } else {
            throw new IllegalStateException();
        }
    }
    
    @SafeVarargs
    static <T> Iterable<T> iterable(T... items) {
        // The varargs array is kept, not copied, so later writes to a caller-supplied array show
        // through the view.
        return new ArrayIterable<>(items);
    }

    private static final class ArrayIterable<T> implements Iterable<T>, __HasSize {
        private final T[] items;

        private ArrayIterable(T[] items) {
            this.items = items;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Iterable) {
                Iterable<T> other = (Iterable<T>)obj;
                return __Iterables.equivalent(this, other);
            } else {
                // A non-Iterable falls back to identity equality.
                return super.equals(obj);
            }
        }

        @Override
        public int hashCode() {
            // Arrays.hashCode uses the same 31-based formula as List.hashCode, so equal element
            // sequences hash alike.
            return Arrays.hashCode(items);
        }

        @Override
        public boolean isEmpty() {
            return size() == 0;
        }

        @Override
        public Iterator<T> iterator() {
            return new ArrayIterator<>(items);
        }

        @Override
        public int size() {
            return items.length;
        }

        @Override
        public String toString() {
            return Arrays.toString(items);
        }
    }

    private static final class ArrayIterator<T> implements Iterator<T> {
        private final T[] items;
        /**
         * Index of the next element to return.
         */
        private int pos = 0;

        private ArrayIterator(T... items) {
            this.items = items;
        }

        @Override
        public boolean hasNext() {
            return pos < items.length;
        }

        @Override
        public T next() {
            T item = items[pos];
            ++pos;

            return item;
        }

        @Override
        public void remove() {
            // The view is read-only.
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return Arrays.toString(items);
        }

    }

    static <T> boolean equivalent(Iterable<? extends T> i1, Iterable<? extends T> i2) {
        if (null == i1) {
            // Two nulls are equivalent; null and non-null never are.
            return null == i2;
        } else if (i2 == null) {
            return false;
        } else {
            return equivalent(i1.iterator(), i2.iterator());
        }
    }

    static <T> boolean equivalent(Iterator<? extends T> i1, Iterator<? extends T> i2) {
        // Both iterators are consumed; for example [a, b] against [a, b, c] leaves the loop after
        // b, then finds c left in i2 and returns false.
        while (i1.hasNext()) {
            T v1 = i1.next();

            if (!i2.hasNext()) {
                // i1 has more items but i2 does not
                return false;
            }

            T v2 = i2.next();
            if (!Objects.equals(v1, v2)) {
                return false;
            }
        }

        if (i2.hasNext()) {
            // i2 has more items but i1 does not
            return false;
        }

        return true;
    }

    /**
     * Null comes back for a null Iterable, an empty one, or a null first element, and these cases
     * cannot be told apart.
     */
    static final <T> T first(Iterable<T> values) {
        if (values == null) {
            return null;
        }

        Iterator<T> iter = values.iterator();

        if (iter.hasNext()) {
            return iter.next();
        } else {
            return null;
        }
    }

    /**
     * @param items the items to join
     * @param separator the text placed between consecutive items
     * @return the items' string forms joined by the separator
     */
    static String join(Iterable<?> items, String separator) {
        // For example [1, 2, 3] with ", " gives "1, 2, 3"; an empty Iterable gives an empty
        // string.
        Iterator<?> iter = items.iterator();
        StringBuilder b = new StringBuilder();

        while (iter.hasNext()) {
            b.append(iter.next());

            if (iter.hasNext()) {
                b.append(separator);
            }
        }

        return b.toString();
    }

    static boolean nullOrEmpty(Iterable<?> values) {
        // Starts a fresh iterator; null counts as empty.
        return values == null || !values.iterator().hasNext();
    }

    static <T> Iterable<T> reverse(Deque<T> items) {
        // A live view: later changes to the deque show in it.
        return new ReverseDequeIterable<>(items);
    }

    private static final class ReverseDequeIterable<T> implements Iterable<T> {
        private final Deque<T> items;

        private ReverseDequeIterable(Deque<T> items) {
            this.items = items;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Iterable) {
                Iterable<T> other = (Iterable<T>)obj;
                return __Iterables.equivalent(this, other);
            } else {
                return super.equals(obj);
            }
        }

        @Override
        public int hashCode() {
            // from the items in order, as List does, since equals compares them in order
            int hashCode = 1;
            for (T item : this) {
                hashCode = 31 * hashCode + Objects.hashCode(item);
            }
            return hashCode;
        }

        @Override
        public Iterator<T> iterator() {
            // Runs from last to first, so a deque filled with addLast(a), addLast(b) yields b,
            // then a.
            return items.descendingIterator();
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            builder.append(__Iterables.join(this, ", "));
            builder.append("]");

            return builder.toString();
        }

    }

    
    static <T> void add(Collection<T> collection, Iterable<T> items) {
        // Each item is passed to add, so a Set target drops duplicates.
        for (T item : items) {
            collection.add(item);
        }
    }

}
