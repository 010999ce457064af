/*
 * Reads a pool's settings from a Configuration as strings, ints, booleans and TimeDurations. A
 * missing key quietly gives the caller's default. A value that fails to parse also gives the
 * default, but invalid first logs it with the key and the pool name at the requested level.
 */
package oracle.dbtools.common.config.db;

import java.util.Locale;
import java.util.logging.Level;

import oracle.dbtools.common.util.TimeDuration;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Typed reads of a pool's configuration. A value that is not of the type is logged with the pool's
 * name, and the default is used instead.
 */
class ConfigurationValues {

    ConfigurationValues(String poolName, Configuration conf, Log log) {
        this.poolName = poolName;
        this.conf = conf;
        this.log = log;
    }

    String get(String key) {
        return conf.get(key);
    }

    String getPassword(String key) {
        return conf.get(key);
    }

    /**
     * An invalid value is logged at INFO.
     */
    int intValue(String key, int dflt) {
        return intValue(Level.INFO, key, dflt);
    }

    int intValue(Level level, String key, int dflt) {
        String value = conf.get(key);
        if (value != null) {
            try {
                // Spaces around the number are trimmed; text or a value beyond int range, e.g.
                // 3000000000, throws NumberFormatException and falls back to the default.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                invalid(level, key, value, dflt);
            }
        }
        return dflt;
    }

    boolean booleanValue(String key, boolean dflt) {
        String value = conf.get(key);
        if (value != null) {
            String text = value.trim().toLowerCase(Locale.ROOT);
            // Only true or false, in any case, pass; Boolean.parseBoolean alone would turn 'yes'
            // quietly into false instead of logging it.
            if ("true".equals(text) || "false".equals(text)) {
                return Boolean.parseBoolean(text);
            }
            invalid(Level.INFO, key, value, dflt);
        }
        return dflt;
    }

    TimeDuration duration(String key, TimeDuration dflt) {
        String value = conf.get(key);
        if (value != null) {
            try {
                // The raw value is passed untrimmed, and only an IllegalArgumentException from
                // parsing falls back to the default.
                return TimeDuration.parse(value);
            } catch (IllegalArgumentException e) {
                invalid(Level.INFO, key, value, dflt);
            }
        }
        return dflt;
    }

    private void invalid(Level level, String key, String value, Object dflt) {
        String message = "The value: " + value + " of: " + key + " in the configuration of the pool: " + poolName
                + " is not valid; " + dflt + " is used instead";
        // Maps a java.util.logging Level onto the Log method at or below it, e.g. CONFIG (700)
        // lies between FINE (500) and INFO (800) and is logged with fine.
        if (level.intValue() >= Level.SEVERE.intValue()) {
            log.severe(message);
        } else if (level.intValue() >= Level.WARNING.intValue()) {
            log.warning(message);
        } else if (level.intValue() >= Level.INFO.intValue()) {
            log.info(message);
        } else if (level.intValue() >= Level.FINE.intValue()) {
            log.fine(message);
        } else if (level.intValue() >= Level.FINER.intValue()) {
            log.finer(message);
        } else {
            log.finest(message);
        }
    }

    private final String poolName;
    private final Configuration conf;
    private final Log log;
}
