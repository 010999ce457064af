package oracle.dbtools.common.immutables;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builders of immutable collections, e.g.
 * {@code Immutables.maps().builder().add("a", "1").build()}.
 */
public final class Immutables {

	public static <K, V> Maps<K, V> maps() {
		return new Maps<K, V>();
	}

	/**
	 * The factory of {@link ImmutableMap}s.
	 */
	public static final class Maps<K, V> {

		private Maps() {
		}

		public MapBuilder<K, V> builder() {
			return new MapBuilder<K, V>();
		}
	}

	/**
	 * Collects the entries of an {@link ImmutableMap}.
	 */
	public static final class MapBuilder<K, V> {

		private MapBuilder() {
		}

		public MapBuilder<K, V> add(K key, V value) {
			entries.put(key, value);
			return this;
		}

		/**
		 * The map of the entries added; its key and value types are those of the target, since a
		 * chain that starts at {@code maps()} without type arguments has only Object to go on.
		 */
		@SuppressWarnings("unchecked")
		public <K2 extends K, V2 extends V> ImmutableMap<K2, V2> build() {
			return new ImmutableMap<K2, V2>((Map<K2, V2>) entries);
		}

		private final Map<K, V> entries = new LinkedHashMap<K, V>();
	}

	private Immutables() {
	}
}
