package oracle.dbtools.common.jdbc.provider;

import oracle.dbtools.common.di.Services;

/**
 * Publishes the application scope, through which the data-source targets are found, to code that
 * is not created by the scope.
 */
public final class LegacyDataSourceTargets {

	public static synchronized void setup(Services services) {
		LegacyDataSourceTargets.services = services;
	}

	public static synchronized void teardown() {
		services = null;
	}

	private static Services services;

	private LegacyDataSourceTargets() {
	}
}
