package oracle.dbtools.conf;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Makes the values of the known {@link ConfigurationSetting}s injectable as {@code @Named(key)}
 * values: the configured value, or else the setting's default.
 */
public class ConfigurationSettings {

	public ConfigurationSettings(Log log, Configuration conf) {
		this.log = log;
		this.conf = conf;
	}

	/**
	 * Binds each setting that the builder knows (the {@code @Named} ConfigurationSetting constants
	 * of its classes). A value is bound as a String and, where
	 * it reads as one, as a Boolean ("true"/"false"), an Integer, or an absolute URI; the injector
	 * binds Boolean and Integer values to their primitive types too. A setting with neither a
	 * configured nor a default value is not bound.
	 */
	public Services.Builder injectConfigurationSettingValues(Services.Builder services) {
		Map<String, ConfigurationSetting> settings = new LinkedHashMap<String, ConfigurationSetting>();
		for (Map.Entry<DependencyConstraints, ConfigurationSetting> setting : services.instances(ConfigurationSetting.class)) {
			String key = setting.getKey().named();
			if (key != null) {
				settings.put(key, setting.getValue());
			}
		}
		for (Map.Entry<String, ConfigurationSetting> setting : settings.entrySet()) {
			String key = setting.getKey();
			String value = conf == null ? setting.getValue().defaultValue() : conf.get(key, setting.getValue().defaultValue());
			if (value == null) {
				continue;
			}
			DependencyConstraints named = DependencyConstraints.builder().named(key).build();
			services.set(String.class, value, named);
			Object typed = typed(value.trim());
			if (typed != null) {
				services.set(typed.getClass(), typed, named);
			}
			log.finer("Configuration setting: " + key + "=" + value);
		}
		return services;
	}

	private static Object typed(String value) {
		if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
			return Boolean.valueOf(value);
		}
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			// not an integer
		}
		try {
			URI uri = new URI(value);
			return uri.isAbsolute() ? uri : null;
		} catch (URISyntaxException e) {
			return null;
		}
	}

	private final Configuration conf;
	private final Log log;
}
