package oracle.dbtools.injector.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Immutable map from a key to several values, kept in insertion order per key.
 */
class __MultiMap<K, V> {

    private __MultiMap(Map<K, List<V>> values) {
        this.values = values;
    }

    /**
     * @return the values of the key, empty (never null) when the key is absent
     */
    Collection<V> values(K key) {
        List<V> found = values.get(key);
        if (found == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(found);
    }

    Set<K> keySet() {
        return Collections.unmodifiableSet(values.keySet());
    }

    /**
     * @return the number of keys
     */
    int size() {
        return values.size();
    }

    @Override
    public String toString() {
        return values.toString();
    }

    private final Map<K, List<V>> values;

    static class Builder<K, V> {

        Builder(int initialCapacity) {
            values = new LinkedHashMap<>(Math.max(initialCapacity, 16));
        }

        /**
         * Copies every entry; the lists are copied, so the source stays unchanged.
         */
        Builder<K, V> add(__MultiMap<K, V> all) {
            for (Map.Entry<K, List<V>> entry : all.values.entrySet()) {
                for (V value : entry.getValue()) {
                    add(entry.getKey(), value);
                }
            }
            return this;
        }

        Builder<K, V> add(K key, V value) {
            List<V> list = values.get(key);
            if (list == null) {
                list = new ArrayList<>();
                values.put(key, list);
            }
            list.add(value);
            return this;
        }

        boolean contains(K key, V value) {
            List<V> list = values.get(key);
            return list != null && list.contains(value);
        }

        Builder<K, V> remove(K key) {
            values.remove(key);
            return this;
        }

        /**
         * @return the live, mutable values of the key, or null when the key is absent
         */
        Collection<V> values(K key) {
            return values.get(key);
        }

        __MultiMap<K, V> build() {
            Map<K, List<V>> copy = new LinkedHashMap<>(values.size());
            for (Map.Entry<K, List<V>> entry : values.entrySet()) {
                copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
            return new __MultiMap<>(copy);
        }

        private final Map<K, List<V>> values;
    }
}
