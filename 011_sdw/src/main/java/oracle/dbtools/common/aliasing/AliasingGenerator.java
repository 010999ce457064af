package oracle.dbtools.common.aliasing;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Makes the names under which database columns appear in JSON documents (their aliases).
 */
public final class AliasingGenerator {

	/**
	 * How an alias is made from a column name.
	 */
	public interface Strategy {
		String alias(String name);
	}

	/**
	 * The column name in lower case: {@code EMPLOYEE_ID} gives {@code employee_id}.
	 */
	public static final Strategy NAME2ALIASING = new Strategy() {
		@Override
		public String alias(String name) {
			return name.toLowerCase(Locale.ROOT);
		}
	};

	public static final AliasingGenerator ALIASINGGENERATOR = new AliasingGenerator();

	/**
	 * The alias of each name, in the order of the names: the preset alias when there is one,
	 * otherwise the strategy's, made unique by a suffix {@code _2}, {@code _3}, ... when an earlier
	 * name took it.
	 * 
	 * @param nameToPresetAlias the names, each with its preset alias or null
	 */
	public Map<String, String> generateAliasings(Strategy strategy, Map<String, String> nameToPresetAlias) {
		Map<String, String> aliasing = new LinkedHashMap<String, String>();
		Set<String> taken = new HashSet<String>();
		for (Map.Entry<String, String> entry : nameToPresetAlias.entrySet()) {
			String alias = entry.getValue() != null ? entry.getValue() : strategy.alias(entry.getKey());
			String unique = alias;
			for (int n = 2; !taken.add(unique); ++n) {
				unique = alias + "_" + n;
			}
			aliasing.put(entry.getKey(), unique);
		}
		return aliasing;
	}

	/**
	 * The alias of the name, or the name itself when it has none.
	 */
	public static String getAlias(Map<String, String> aliasing, String name) {
		String alias = aliasing.get(name);
		return alias == null ? name : alias;
	}

	private AliasingGenerator() {
	}
}
