/*
 * Describes one local pool that lives in its own folder. Its settings come from pool.xml plus a
 * wallet read from that same folder, and its identity comes from the folder name. Its resource
 * modules and privileges are supplied through a filter from the shared LocalResourceModules.
 * conf() rereads both files on every call rather than keeping them.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.Path;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.JDBCPoolCache;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.plugin.api.conf.Configuration;

public class LocalPoolLocator implements JDBCPoolLocator {

  private final transient LocalResourceModules localModules;

  private final Path poolFolder;

  private final transient Wallets wallets;
  private static final String POOL_CONF_FILE = "pool.xml";

  LocalPoolLocator(Wallets wallets, LocalResourceModules localModules, Path poolFolder) {
    this.wallets = wallets;
    this.localModules = localModules;
    this.poolFolder = poolFolder;
  }

  @Override
  public Configuration conf() {
    Path ucpConfigurationFile = poolFolder.resolve(POOL_CONF_FILE);
    try {
      ConfigurationMap conf = ConfigurationMap.read(ucpConfigurationFile);
      Wallet wallet = wallets.read(poolFolder);
      return new LocalPoolConfiguration(conf, wallet);

    } catch (IOException e) {
      throw UnrecoverableException.unrecoverable(e);
    }
  }

  @Override
  public DataSourceIdentifier id() {
    // Lower-cased, so folder HR gives pool name hr; this is the same string the mapping loader
    // uses as the base path.
    String poolName = poolFolder.getFileName().toString().toLowerCase();
    return new DataSourceIdentifier.Builder().pool(poolName).build();
  }

  @Override
  public JDBCPoolCache.JDBCPoolFilter poolFilter() {
    // Modules and privileges are not read here; the returned filter reads them from this folder
    // when the cache applies it.
    return localModules.filter(poolFolder);
  }

}
