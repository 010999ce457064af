package oracle.dbtools.common.immutables;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that cannot be changed, iterated in the order its entries were added.
 */
public final class ImmutableMap<K, V> extends AbstractMap<K, V> {

	ImmutableMap(Map<K, V> entries) {
		this.entries = Collections.unmodifiableMap(new LinkedHashMap<K, V>(entries));
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return entries.entrySet();
	}

	@Override
	public ImmutableSet<K> keySet() {
		return new ImmutableSet<K>(entries.keySet());
	}

	@Override
	public V get(Object key) {
		return entries.get(key);
	}

	private final Map<K, V> entries;
}
