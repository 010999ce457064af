/*
 * A Configuration backed by a flat string map that Jackson fills through a custom deserializer.
 * Every method, including equals, hashCode and toString, delegates to the wrapped
 * ConfigurationMap. It serves as a pool's settings, which CentralPoolLocator hands to the pool
 * cache.
 */
package oracle.dbtools.jdbc.pools.central;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Map;

import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;

@JsonDeserialize(using=JSONConfigurationDeserializer.class)
class JSONConfiguration implements Configuration {

  private final ConfigurationMap delegate;

  JSONConfiguration(Map<String, String> settings) {
    this.delegate = new ConfigurationMap(settings);
  }
  
  @Override
  public boolean equals(Object obj) {
    return delegate.equals(obj);
  }

  @Override
  public String get(String name) {
    return delegate.get(name);
  }

  @Override
  public String get(String name, String defaultValue) {
    return delegate.get(name, defaultValue);
  }

  public String getPassword(String name) {
    return delegate.getPassword(name);
  }

  @Override
  public int hashCode() {
    return delegate.hashCode();
  }

  @Override
  public Iterable<String> propertyNames() {
    // JDBCPoolCache.validatePool iterates these names to copy every setting into the driver
    // properties.
    return delegate.propertyNames();
  }

  @Override
  public String toString() {
    return delegate.toString();
  }
}
