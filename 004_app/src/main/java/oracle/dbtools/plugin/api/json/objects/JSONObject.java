package oracle.dbtools.plugin.api.json.objects;

/**
 * A JSON object read by {@link JSONObjects}: its properties in the order they were read.
 */
public interface JSONObject {

	Iterable<String> propertyNames();

	/**
	 * The value of the property, as {@link JSONObjects#read(String)} gives values; null when
	 * absent.
	 */
	Object get(String name);
}
