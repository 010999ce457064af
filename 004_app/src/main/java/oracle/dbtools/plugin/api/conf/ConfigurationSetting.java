package oracle.dbtools.plugin.api.conf;

/**
 * A setting of the configuration with its default value. Declared as a {@code @Named} static final
 * field of a provided class, it makes the configured value (or the default) injectable under that
 * name, e.g.
 *
 * <pre>
 * &#64;Named("db.invalidPoolTimeout")
 * private static final ConfigurationSetting TIMEOUT = ConfigurationSetting.setting("15m");
 * </pre>
 */
public final class ConfigurationSetting {

	private ConfigurationSetting(String defaultValue, boolean global) {
		this.defaultValue = defaultValue;
		this.global = global;
	}

	public static ConfigurationSetting setting(String defaultValue) {
		return new ConfigurationSetting(defaultValue, false);
	}

	/**
	 * @return the value used when the configuration does not set one; may be null
	 */
	public String defaultValue() {
		return defaultValue;
	}

	/**
	 * @return true if the setting belongs to the global configuration
	 */
	public boolean isGlobal() {
		return global;
	}

	public Builder modify() {
		return new Builder(this);
	}

	@Override
	public String toString() {
		return "ConfigurationSetting [default=" + defaultValue + ", global=" + global + "]";
	}

	private final String defaultValue;
	private final boolean global;

	public static final class Builder {

		private Builder(ConfigurationSetting setting) {
			this.defaultValue = setting.defaultValue;
			this.global = setting.global;
		}

		public Builder global(boolean global) {
			this.global = global;
			return this;
		}

		public ConfigurationSetting build() {
			return new ConfigurationSetting(defaultValue, global);
		}

		private final String defaultValue;
		private boolean global;
	}
}
