/*
 * Builds the JDBC URL for a configuration. The emulator factory gets the emulator URL. Otherwise
 * db.connectionType selects the URL form: host, port and service name or SID; a TNS alias; or a
 * custom URL used as is.
 */
package oracle.dbtools.common.config.db;

import javax.inject.Inject;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class DatabaseURLs {
	private static final String ORACLE_NET_WALLET_LOCATION ="oracle.net.wallet_location";
	@Inject DatabaseURLs() { };
	public String getURL(final Configuration conf) {
		ConnectionFactory connectionFactory = ConnectionFactory.connectionFactory(conf);
		if (ConnectionFactory.EMULATOR.equals(connectionFactory)) {
			return OracleEmulator.url();
		}
		// Stays null, and is returned as null, when db.connectionType is none of basic, tns or
		// customurl (matched ignoring case).
		String url = null;
		String connType = conf.get("db.connectionType", "basic");
		String driverType = conf.get("jdbc.DriverType", "thin");
		if (connType.equalsIgnoreCase("basic")) {
			String hostName = conf.get("db.hostname", "localhost");
			String port = conf.get("db.port", "1521");
			String sid = conf.get("db.sid", "");
			String serviceName = conf.get("db.servicename", "");
			if ((serviceName != null) && (!serviceName.isEmpty())) {
				boolean usesWallet =!NullOrEmpty.nullOrEmpty(conf.get(ORACLE_NET_WALLET_LOCATION) );
				// A set wallet location selects the /@ form: host db1, port 1521, service ORCL and
				// thin give jdbc:oracle:thin:/@db1:1521/ORCL, and
				// jdbc:oracle:thin:@//db1:1521/ORCL without a wallet.
				if (usesWallet)
					url = "jdbc:oracle:" + driverType + ":/@" + hostName + ":" + port + "/" + serviceName;
				else {
					url = "jdbc:oracle:" + driverType + ":@//" + hostName + ":" + port + "/" + serviceName;
				}
			} else {
				url = "jdbc:oracle:" + driverType + ":@" + hostName + ":" + port + ":" + sid;
			}
		} else if (connType
				.equalsIgnoreCase("tns")) {
			String tnsAdminDir = conf.get(
					"db.tnsDirectory", "");
			if ((tnsAdminDir != null) && (!tnsAdminDir.isEmpty())) {
				// This is a JVM-wide system property, so it applies to the whole process, not only
				// this configuration.
				System.setProperty("oracle.net.tns_admin", tnsAdminDir);
			}
			String tnsAliasName = conf.get(
					"db.tnsAliasName", "");
			url = "jdbc:oracle:" + driverType + ":@" + tnsAliasName;
		} else if (connType
				.equalsIgnoreCase("customurl")) {
			url = conf.get("db.customURL", "");
		}
		return url;
	}
}
