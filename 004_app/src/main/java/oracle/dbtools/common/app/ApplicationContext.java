/*
 * Builds an application-wide service registry and runs the start and stop steps of its
 * participants. The public constructor or the nested Builder gathers a context path, a
 * configuration, output and error sinks and a service builder. The private constructor registers
 * those values and the default locale, injects configuration settings, builds the registry and
 * calls startup on each ApplicationLifeCycle service. Closing calls shutdown on the same services
 * in reverse order, then closes the registry.
 */
package oracle.dbtools.common.app;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.uri.ContextPath;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.ConfigurationSettings;
import oracle.dbtools.conf.fs.GlobalFileConfiguration;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.i18n.LocalePreference;
import oracle.dbtools.plugin.api.logging.Log;

public class ApplicationContext implements Closeable {

	public static final String APPLICATION_CONTEXT = ApplicationContext.class
			.getName();
	private final Services services;

	public ApplicationContext(ContextPath contextPath,
			File configurationFolder, Appendable stdout, Appendable stderr,
			Services.Builder services) {
		// configurationFolder must be non-null, since toPath is called on it directly; the folder
		// is registered in the service builder before the private constructor adds the other
		// values.
		this(contextPath, conf(FallbackLog.log(), configurationFolder.toPath()),
			stdout, stderr, withConfigurationFolder(configurationFolder.toPath(), services));
	}

	private static Services.Builder withConfigurationFolder(Path configurationFolder, Services.Builder services) {
		// If either argument is null, nothing is registered and the builder comes back unchanged,
		// which may be null.
		if (configurationFolder != null && services != null) {
			services.add(java.nio.file.Path.class, configurationFolder, NAMED_CONFIGURATION_FOLDER);
			services.add(java.io.File.class, configurationFolder.toFile(), NAMED_CONFIGURATION_FOLDER);
		}
		return services;
	}

	@SuppressWarnings("resource")
	private static Configuration conf(Log log, Path configurationFolder) {
		// If the folder cannot be loaded as file configuration, the error is logged and an empty
		// map-backed configuration is used, so construction still goes ahead.
		try {
			return new GlobalFileConfiguration(configurationFolder);
		} catch (IOException e) {
			log.severe(e);
			return new ConfigurationMap(new HashMap<String,String>());
		}
	}

	private ApplicationContext(ContextPath contextPath, Configuration conf,
			Appendable stdout, Appendable stderr, Services.Builder services) {
		services.add(ContextPath.class, contextPath, DependencyConstraints.NO_CONSTRAINTS);
		// Output and error share the Appendable type, so they can be told apart only by the names
		// "stdout" and "stderr".
		services.add(Appendable.class, stdout, NAMED_STDOUT);
		services.add(Appendable.class, stderr, NAMED_STDERR);
		services.add(Locale.class, Locale.getDefault(), DependencyConstraints.NO_CONSTRAINTS);
		services.add(LocalePreference.class, oracle.dbtools.common.locale.LocalePreference.DEFAULT, DependencyConstraints.NO_CONSTRAINTS);
		ConfigurationSettings settings = new ConfigurationSettings(FallbackLog.log(), conf);
		// The builder returned by the injection replaces the one passed in, and it is that one
		// which gets built.
		services = settings.injectConfigurationSettingValues(services);		
		this.services = services.build("Application Scope");
		// Startup comes after the registry is built, so each participant can acquire other
		// services through this context.
		Iterable<ApplicationLifeCycle> hasLifeCycles = this.services.acquireAll(ApplicationLifeCycle.class, DependencyConstraints.ANY_CONSTRAINTS);
		for(ApplicationLifeCycle hasLifeCycle : hasLifeCycles) {
			hasLifeCycle.startup(this);
		}
	}

	/* (non-Javadoc)
	 * @see java.io.Closeable#close()
	 */
	@Override
	public void close() throws IOException {
		// Close in reverse order
		List<ApplicationLifeCycle> all = new ArrayList<ApplicationLifeCycle>();
		Iterable<ApplicationLifeCycle> hasLifeCycles = services.acquireAll(ApplicationLifeCycle.class, DependencyConstraints.ANY_CONSTRAINTS);
		Iterables.add(all, hasLifeCycles);
		// The results are copied into a list so they can be walked backwards; an iterator starting
		// at size goes from last to first, so the first participant started is the last one shut
		// down.
		ListIterator<ApplicationLifeCycle> iter = all.listIterator(all.size());
		while (iter.hasPrevious()) {
			iter.previous().shutdown(this);
		}
		// An exception thrown by shutdown propagates out of close, so the remaining shutdowns and
		// this close call do not run.
		services.close();
	}

	public Services services() {
		return services;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ApplicationContext [services=");
		builder.append(services);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * The returned builder holds the registrations the class loader exposes and can be passed to
	 * the constructor or to Builder.services.
	 */
	public static Services.Builder loadServices(ClassLoader classLoader) {
		Services.Builder services = Services.builder();
		services.load(classLoader);
		return services;
	}
	
	public static class Builder {
		
		private ContextPath contextPath;
		private Configuration conf;
		private Appendable stdout;
		private Appendable stderr;
		private Services.Builder services;

		/**
		 * Unset fields are passed on as null, but services must be set, because the constructor
		 * calls add on it.
		 */
		public ApplicationContext build() {
			return new ApplicationContext(contextPath, conf, stdout, stderr, services);
		}

		public Builder contextPath(ContextPath contextPath) {
			this.contextPath = contextPath;
			return this;
		}

		/**
		 * Call services before this method; otherwise services is still null, the folder is not
		 * registered, and a later services call replaces the builder anyway.
		 */
		public Builder configurationFolder(Path configurationFolder) {
			conf(ApplicationContext.conf(FallbackLog.log(), configurationFolder));
			services = withConfigurationFolder(configurationFolder, services);
			return this;
		}
		
		public Builder conf(Configuration conf) {
			this.conf = conf;
			return this;
		}

		public Builder stdout(Appendable stdout) {
			this.stdout = stdout;
			return this;
		}

		public Builder stderr(Appendable stderr) {
			this.stderr = stderr;
			return this;
		}

		public Builder services(Services.Builder services) {
			this.services = services;
			return this;
		}
		
	}

	private static final DependencyConstraints NAMED_STDOUT = DependencyConstraints.builder().named("stdout").build();
	private static final DependencyConstraints NAMED_STDERR = DependencyConstraints.builder().named("stderr").build();
	/**
	 * Package-visible, so code in this package can look up the folder under the same name.
	 */
	static final DependencyConstraints NAMED_CONFIGURATION_FOLDER = DependencyConstraints.builder().named("conf-folder").build();

}
