package oracle.dbtools.jdbc.pools.central;

import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The annotated fields of this class are exposed as configuration settings.
 */
@Provides
public abstract class CentralSettings {

  public static final String CONF_URI = "conf-uri";

  /**
   * The location of the central configuration read by {@link CentralConfiguration}; no default,
   * registered as a global setting.
   */
  @Named(CentralSettings.CONF_URI)
  @SuppressWarnings("unused")
  private static final ConfigurationSetting _CONF_URI = ConfigurationSetting.setting(null)
      .modify().global(true).build();

}
