package oracle.dbtools.http.transport;

import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The annotated fields of this class are exposed as configuration settings.
 */
@Provides
public abstract class TransportSettings {

    public static final String VERIFY_SSL = "security.verifySSL";

    /**
     * Whether requests must arrive over HTTPS; the default of {@link TransportValidation}. The
     * default is "true", registered as a global setting.
     */
    @Named(TransportSettings.VERIFY_SSL)
    @SuppressWarnings("unused")
    private static final ConfigurationSetting _VERIFY_SSL = ConfigurationSetting.setting("true")
            .modify().global(true).build();

}
