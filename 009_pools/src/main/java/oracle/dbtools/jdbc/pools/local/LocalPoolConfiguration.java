package oracle.dbtools.jdbc.pools.local;

import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.wallet.WalletException;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * The settings of a pool folder's pool.xml. When pool.xml sets no db.password and the folder has a
 * wallet, the password is the wallet's secret for the connect string {@value #DB_PASSWORD} and the
 * user db.username.
 */
class LocalPoolConfiguration implements Configuration {

  private static final String DB_PASSWORD = "db.password";

  private static final String DB_USERNAME = "db.username";

  private final ConfigurationMap conf;

  private final Wallet wallet;

  /**
   * @param wallet the folder's wallet, or null if it has none
   */
  LocalPoolConfiguration(ConfigurationMap conf, Wallet wallet) {
    this.conf = conf;
    this.wallet = wallet;
  }

  @Override
  public String get(String name) {
    String value = conf.get(name);
    if (value == null && DB_PASSWORD.equals(name)) {
      value = walletPassword();
    }
    return value;
  }

  @Override
  public String get(String name, String defaultValue) {
    String value = get(name);
    return value == null ? defaultValue : value;
  }

  @Override
  public Iterable<String> propertyNames() {
    return conf.propertyNames();
  }

  @Override
  public String toString() {
    return "LocalPoolConfiguration " + conf + (wallet == null ? "" : " with wallet");
  }

  private String walletPassword() {
    String user = conf.get(DB_USERNAME);
    if (wallet == null || user == null) {
      return null;
    }
    try {
      return new String(wallet.getPassword(DB_PASSWORD, user));
    } catch (WalletException | IllegalArgumentException e) {
      // The wallet has no password for the user
      return null;
    }
  }
}
