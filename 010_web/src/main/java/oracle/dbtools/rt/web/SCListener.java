/*
 * Starts and stops the web application's runtime as a servlet context listener. contextInitialized
 * sets up the configuration folder and providers. It then builds an ApplicationContext from
 * services found through the context class loader, adds the ServletContext and a Configuration to
 * it, and stores it as a context attribute. After that it starts the service locator, transport
 * validation, cache, security and any configured extensions. contextDestroyed reads that attribute
 * back and tears these subsystems down. Both methods synchronize on the listener and share one
 * initialized flag, so setup runs at most once per listener instance.
 */
package oracle.dbtools.rt.web;

import java.util.Enumeration;
import java.util.logging.Level;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import oracle.dbtools.apex.cache.CacheManager;
import oracle.dbtools.apex.hooks.ProcessorRegistry;
import oracle.dbtools.apex.security.Security;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.config.ConfigurationsProvider;
import oracle.dbtools.common.config.ConfigurationsProviders;
import oracle.dbtools.common.config.DefaultConfigurationProvider;
import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.config.dir.ConfigDir;
import oracle.dbtools.common.config.file.ConfigurationFolder;
import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.provider.LegacyDataSourceTargets;
import oracle.dbtools.common.logging.GlobalLog;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.uri.ContextPath;
import oracle.dbtools.common.uri.ContextPaths;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.http.servlet.ServletLogAdapter;
import oracle.dbtools.http.transport.TransportValidation;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

public class SCListener implements ServletContextListener {

    @Override
    public synchronized void contextDestroyed(ServletContextEvent evt) {
        ServletContext          ctx = evt.getServletContext();
        Log log = new ServletLogAdapter(ctx);

        // Teardown runs whenever setup was attempted, even if it failed partway, because the flag
        // is set before setup begins.
        if(initialized) {
        	try {
                LegacyDataSourceTargets.teardown();
        		
                // This is the ApplicationContext that contextInitialized published as a context
                // attribute, fetched here so it can be closed.
                ApplicationContext	app = (ApplicationContext)ctx.getAttribute(ApplicationContext.APPLICATION_CONTEXT);
                
                Closeables.close(app);
                ServiceLocator.teardown();
                ConfigurationsProviders.instance().teardown();
                ConfigurationFolder.INSTANCE.teardown();
        	}
        	catch(RuntimeException e) {
        		log.warning(e);
        		throw e;
        	}
        }
    }
    
    @Override
    public synchronized  void contextInitialized(ServletContextEvent evt) {
        ServletContext              ctx = evt.getServletContext();
        Log log = GlobalLog.getInstance();
        
        if (!initialized) { // do this ONCE
        	// The flag is set before any work, so a setup that throws is not retried by a second
        	// call on this instance.
        	initialized = true;
               
        	try {
	            // Immediate access to initialization parameters and the file system.
        		ConfigDir                   configDir    = new ConfigDir(ctx.getContextPath(), ctx, System.getProperties());
	            ClassLoader                 classLoader  = Thread.currentThread().getContextClassLoader();
	
	            // Create application context which will load the services.
	            ConfigurationFolder.INSTANCE.setup(ctx.getContextPath(), configDir.location());
	            // The providers are set up here because they back the Configuration service added
	            // to the scope below.
	            ConfigurationsProvider		configurations   = ConfigurationsProviders.instance();
	            configurations.setup();
	            
	    		ContextPath					contextPath = ContextPaths.instance().contextPath(ctx);
	
	            // Services found by the class loader are extended with the servlet context and a
	            // Configuration built on the providers, so loaded components can depend on both.
	            Services.Builder        scope       = ApplicationContext.loadServices(classLoader);
	            scope.add(ServletContext.class, ctx, DependencyConstraints.NO_CONSTRAINTS);
	            scope.add(Configuration.class, new DefaultConfigurationProvider(configurations), DependencyConstraints.NO_CONSTRAINTS);

	            ApplicationContext	app		= new ApplicationContext(contextPath, configDir.location(), System.out, System.err, scope);
	
                ConfigurationFolder.INSTANCE.logConfigFolder(log);
	            // The guard avoids building the potentially large app.toString() text unless
	            // FINEST logging is on.
	            if(log.isLoggable(Level.FINEST)) {
	            	log.finest("\n" + app.toString() + "\n");
	            }
	            
	            LegacyDataSourceTargets.setup(app.services());
	            // The context is published after the legacy data source targets are set up from
	            // its services. contextDestroyed looks it up under the same attribute name.
	            ctx.setAttribute(ApplicationContext.APPLICATION_CONTEXT, app);
	            ServiceLocator.setup(classLoader);
	            ServiceLocator.activateImmediates();

        		Enumeration<String> initParameterNames = ctx.getInitParameterNames();
        		while(initParameterNames.hasMoreElements()){
        			System.out.println(initParameterNames.nextElement());
        		}
	            
	            // Verify whether to require secure transport
        		TransportValidation transportValidation = app.services().acquire(TransportValidation.class); 
	            // TransportValidation comes from the application's services and is configured from
	            // the servlet context. Its boolean result decides whether Requests verifies the
	            // transport.
	            boolean                     verifySSL   = transportValidation.configure(ctx);

	            Requests.verifyTransport(verifySSL);

	            CacheManager.setup();
	            Security.setup();
	            // Register extensions
	            String	exts	= GlobalConfiguration.globalConfiguration().get("apex.extensions");
	            // apex.extensions holds a comma-delimited list of extensions. When the setting is
	            // absent, no processors are registered.
	            if (exts != null) {
	                ProcessorRegistry.register(Text.commaDelimited(exts));
	            }
	            // log
	            String                  serverInfo      = ctx.getServerInfo();
	            StringBuilder           msg             = new StringBuilder();
	            String					productName     = Version.INSTANCE.getProductName();
	            
	            msg.append(productName).append(" initialized\n");
	            msg.append(productName).append(" version : ").append(Version.INSTANCE.getVersion()).append("\n");
	            msg.append(productName).append(" server info: ").append(serverInfo).append("\n");
	            if(log.isLoggable(Log.INFO)) {
		            log.info(msg.toString());
	            }
        	}
        	catch(Throwable t) {
        		log.severe(t);
        		if(t instanceof RuntimeException) {
        			throw (RuntimeException)t;
        		}
        		else {
        			throw new RuntimeException(t);
        		}
        	}
        }
    }
    
    /**
     * The field is volatile for visibility, and the synchronized methods make its check-and-set
     * atomic.
     */
    private volatile boolean  initialized  = false;
}
