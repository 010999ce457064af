/*
 * Declares the global setting db.invalidPoolTimeout, with a default of 15m, and exposes it under
 * the name held in its public constant.
 */
package oracle.dbtools.common.jdbc;

import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public abstract class JDBCSettings {

    public static final String DB_INVALID_POOL_TIMEOUT = "db.invalidPoolTimeout";

    /**
     * The Named annotation ties this setting to the key above, so code never reads the field
     * directly.
     */
    @Named(JDBCSettings.DB_INVALID_POOL_TIMEOUT)
    @SuppressWarnings("unused")
    private static final ConfigurationSetting _DB_INVALID_POOL_TIMEOUT = ConfigurationSetting.setting("15m")
            .modify().global(true).build();

}
