/*
 * Sends injector diagnostics to the java.util.logging logger named oracle.dbtools through one
 * shared instance whose methods return it for chaining. It also supplies a shared
 * InjectionFailures handler that logs failed optional injections at FINEST and failed multiple
 * injections at WARNING, each followed by the exception at FINEST.
 */
package oracle.dbtools.injector.impl;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.injector.InjectionFailures;
import oracle.dbtools.injector.InjectorException;

class InjectorLog {

	InjectorLog finest(final String msg) {
		LOG.log(Level.FINEST, msg);
		return this;
	}

	InjectorLog warning(final String msg) {
		LOG.log(Level.WARNING, msg);
		return this;
	}

	/**
	 * Logs the throwable's message with its stack trace attached.
	 */
	InjectorLog finest(final Throwable t) {
		LOG.log(Level.FINEST, t.getMessage(), t);
		return this;
	}

	static InjectorLog log() {
		return INSTANCE;
	}

	static InjectionFailures failures() {
		return FAILURES;
	}

	/**
	 * Used by every fresh Builder unless replaced through injectionFailures.
	 */
	private static final InjectionFailures FAILURES = new InjectionFailuresLog();

	final private static InjectorLog INSTANCE = new InjectorLog();

	private static final Logger LOG = Logger.getLogger("oracle.dbtools");

	private static final class InjectionFailuresLog implements InjectionFailures {

		@Override
		public void optionalInjectionFailed(final Class<?> injectionType, final Class<?> providerType,
				final InjectorException e) {
			log()
					.finest(" Failed to instantiate (and ignoring): " + providerType
							+ "when injecting optional provider of: " + injectionType
							+ " due to the following error: " + e.getMessage()).finest(e);
		}

		@Override
		public void multipleInjectionFailed(final Class<?> injectionType, final Class<?> providerType,
				final InjectorException e) {
			log()
					.warning(" Failed to instantiate (and ignoring): " + providerType
							+ "when injecting multiple providers of: " + injectionType
							+ " due to the following error: " + e.getMessage()).finest(e);
		}
	}

}
