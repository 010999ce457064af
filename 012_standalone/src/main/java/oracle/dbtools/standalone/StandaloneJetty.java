/*
 * Builds, configures and runs an embedded Jetty server for standalone mode. start() loads the
 * bundled jetty.xml and fills its properties from the constructor's settings and then from the
 * system properties. It configures the Server and applies any XML files in the etc folder under
 * jettyHome. It then picks a TLS certificate, adds the HTTP and HTTPS connectors, and adds the
 * redirect, endpoint, document root and static file contexts. Finally it adds the default handler
 * and access log, starts the server and blocks until it stops. The helper methods share the
 * XmlConfiguration's property map and its id map ("Contexts", "Handlers"), so they only work after
 * configure() has run on it.
 */
package oracle.dbtools.standalone;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.common.util.Selectors;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.logging.Log;

import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.http2.HTTP2Cipher;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.URIUtil;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.xml.sax.SAXException;

/**
 * Builds and runs the embedded Jetty server from the bundled jetty.xml, extra XML files under the
 * standalone/etc directory, and the given properties. It adds an HTTP connector from the bundled
 * jetty-http.xml with an optional redirect to HTTPS, and an HTTPS connector with a supplied, stored
 * or generated certificate.
 */
@SuppressWarnings("deprecation")
class StandaloneJetty {

    /**
     * Folder that holds the etc/ extra configuration, the stored self-signed certificate pair and
     * any keystore files left by earlier versions.
     */
    private final Resource jettyHome;
    private final Log log;
    /**
     * Settings copied into the jetty.xml properties before the system properties, so a system
     * property with the same name replaces a value from here.
     */
    private final Map<String, String> props;

    
    /**
     * Servlet context attribute that the endpoint context sets to false when HTTPS is disabled.
     */
    public static final String VERIFY_SSL = "security.verifySSL";
    private static final String DEFAULT_PROTOCOL = "http/1.1";
    /**
     * Resolved against jettyHome by setupExtraConfiguration.
     */
    private static final String EXTRA_CONFIGURATION = "/etc/";
    /**
     * The three names below are files under jettyHome. GENERATED_KEYSTORE_PASS names the file
     * whose whole content is the keystore password, and GENERATED_KEYSTORE_KEY names a file that
     * is only ever deleted.
     */
    private static final String GENERATED_KEYSTORE = "autokeystore.jks";
    private static final String GENERATED_KEYSTORE_KEY = "autoder.key";
    private static final String GENERATED_KEYSTORE_PASS = "autopd";
    private static final String HTTP_CONF = "jetty-http.xml";
    // The id under which jetty-http.xml finds the HttpConfiguration shared by all connectors.
    private static final String HTTP_CONFIGURATION_ID = "httpConfig";
    /**
     * Global setting read by ForwardHandler. Any value other than "-1" replaces the secure port in
     * redirect URLs.
     */
    private static final String FORWARD_PROPERTY = "network.https.forward.port";

    /**
     * Defaults to the canonical jettyHome path when the caller did not set it.
     */
    private static final String JETTY_BASE_PROP = "jetty.base";
    /**
     * Resolved against the conf file by jettyHome(File) to find the Jetty home folder.
     */
    private static final String JETTY_HOME = "standalone/";

    private static final String JETTY_HOME_PROP = "jetty.home";

    /**
     * The given Properties are copied into a new map, so the defaults added for config.dir,
     * jetty.home and jetty.base do not change the caller's object.
     */
    StandaloneJetty(Log log, File conf, Properties props) {
        this(log, Resource.newResource(jettyHome(conf)), withConfFolderDerivedSettings(conf, props));
    }

	/**
	 * The map is stored as given, not copied, and start() reads it only once.
	 */
	StandaloneJetty(Log log, Resource jettyHome, Map<String, String> props) {
        this.log = log;
        this.jettyHome = jettyHome;
        this.props = props;
    }

    /**
     * Returns the handler collection that jetty.xml declares with id "Contexts". This only works
     * after configure() has run, and it returns null if jetty.xml has no such id.
     */
    ContextHandlerCollection contexts(XmlConfiguration configuration) {
        return (ContextHandlerCollection) configuration.getIdMap().get("Contexts");
    }

    /**
     * An absent, zero or negative jetty.secure.port means HTTPS is off. Every context and
     * connector method uses the same test.
     */
    boolean isHttpsEnabled(XmlConfiguration conf) {
        Integer httpsPort = httpsPort(conf);
        return httpsPort != null && httpsPort > 0;
    }

    /**
     * Blocks the calling thread in server.join() until the server stops, for example through the
     * shutdown hook. A port clash is logged rather than thrown. Any other startup failure
     * propagates to the caller.
     */
    void start() throws Exception {
        /*
         * Read the main configuration file for the Jetty server from the class path.
         */
        XmlConfiguration configuration = configuration(SERVER_CONF);
        /*
         * Copy the properties provided to this instance and then the system properties into the
         * XmlConfiguration's properties, so the jetty.xml can refer to them.
         */
        Map<String, String> props = configuration.getProperties();
        // Keys are copied one by one into the configuration's own map, which configure() reads to
        // resolve property references.
        for (Object key : this.props.keySet()) {
        	String name = key.toString();
        	String value = this.props.get(name);
        	props.put(name, value);
        }
        
        // System properties go in after the constructor's settings, so on a clash the system
        // property wins.
        Enumeration<?> propertyNames = System.getProperties().propertyNames();
        while (propertyNames.hasMoreElements()) {
        	String name = (String) propertyNames.nextElement();
            props.put(name, System.getProperty(name));
        }
        // configure() builds the Server and fills the id map. Everything below reads ids such as
        // "Contexts" and "Handlers" from it, so this must come first.
        Server server = (Server) configuration.configure();
        // Extra files run after the main configuration so they can refer to its ids, and before
        // any connector or context is added here.
        setupExtraConfiguration(configuration, server);
    	Integer httpPort = httpPort(configuration);
        boolean httpEnabled = httpPort != null && httpPort > 0;
    	Integer httpsPort = httpsPort(configuration);
        boolean httpsEnabled = httpsPort != null && httpsPort > 0;

        // Null when HTTPS is off. Otherwise it may read, load or create certificate files under
        // jettyHome.
        PEMCertificate certificate = certificate(configuration, jettyHome);

        ContextHandlerCollection contexts = contexts(configuration);
        // Connectors must exist before the contexts, because those contexts restrict themselves to
        // the secure connector by its name.
        setupServerConnector(configuration, server, certificate);
        // The redirect context is added first, before the endpoint and doc root contexts. A secure
        // request falls through it unhandled, so a later context can serve it.
        if (httpEnabled && httpsEnabled) setupForwardHttpEndpoint(contexts);
        setupHttpEndpoint(configuration);
        setupDocRoot(configuration);
        setupStaticResources(configuration);
        // Logs the full context tree at fine level, which helps when checking the effect of the
        // etc/ files.
        log.fine(contexts.dump());
        // The context path is read from the configuration's properties, so a system property can
        // set it too.
        JettyDefaultHandler defaultHandler = setupDefaultHandler(configuration);
        
        // Handlers is an id that jetty.xml must define. The default handler is appended after
        // whatever that collection already holds.
        HandlerCollection handlers = (HandlerCollection) configuration.getIdMap().get("Handlers");
        handlers.addHandler(defaultHandler);
        
        // Read from the merged properties (the local map shadows the field), so a system property
        // can turn on the access log.
        String accessLog = props.get("standalone.access.log");
        if ( accessLog != null ) {
        	handlers.addHandler(setupAccessLog(accessLog, contexts, server));
        }
        
        /*
         * Stops the server when the JVM shuts down, so resources are cleaned up on terminate. 
         */
        Runtime.getRuntime().addShutdownHook(new StandaloneShutdown(log, server));
        
        // Report a clear error when the listen port is already taken
        try{
        	// start() opens the connectors. join() then waits for the server thread pool to
        	// finish.
        	server.start();
        	server.join();
        }catch(IOException e){
        	// Jetty reports a port in use as an IOException caused by the BindException.
        	if (!(e instanceof BindException || e.getCause() instanceof BindException)) throw e;
        	// The port of the connector that could not open.
        	String port = null;
        	// Finds the connectors that failed to open. If several did, the last port found is
        	// reported, and if none did the message says null.
        	for (Connector connector : server.getConnectors()) {
        		if (connector instanceof NetworkConnector && !((NetworkConnector) connector).isOpen()) port = String.valueOf(((NetworkConnector) connector).getPort());
        	}
        	// Stops whatever did start, such as other connectors and thread pools, before
        	// reporting the error.
        	server.stop();
        	log.severe("Could not start Standalone Mode because the listen port: " +port +" is already in use by another process. Check if " +
        			"another instance of " +Version.INSTANCE.getProductAbbreviation()  +" is already running.");
        }

    }

    private void addConnector(Server server, String connectorName, int port, ConnectionFactory... factories) {
        ServerConnector connector = new ServerConnector(server, factories);
        connector.setPort(port);
        connector.setIdleTimeout(30000);
        connector.setSoLingerTime(-1);
        if( connectorName != null ) connector.setName(connectorName);
        server.addConnector(connector);
    }

    /**
     * Builds a throwaway factory only to probe for ALPN support. setupServerConnector builds the
     * real one.
     */
    private boolean alpnAvailable() {
        try {
            // Jetty 9.4 finds the ALPN processor when the factory is built, and fails without one.
            new ALPNServerConnectionFactory();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Lookup order: a supplied certificate and key (ssl.cert, ssl.cert.key), then a still-valid
     * self-signed pair under jettyHome, then a still-valid keystore generated by earlier versions,
     * else a new 365-day self-signed pair written over the old one. Returns null when the HTTPS
     * port is absent or not positive.
     */
    private PEMCertificate certificate(XmlConfiguration configuration, Resource jettyHome) throws IOException {
        // Uses the same enabled test as isHttpsEnabled, so certificate is non-null exactly when an
        // HTTPS connector will be added.
        Integer httpsPort = httpsPort(configuration);
        boolean httpsEnabled = httpsPort != null && httpsPort > 0;
        if (httpsEnabled) {
            // May be null when ssl.host is unset. It is only used as the host name of a newly
            // generated certificate.
            String hostName = PrimitiveTypes.valueOf(configuration.getProperties().get("ssl.host"), String.class);
            
            Resource tlsCertificate = resource(configuration, "ssl.cert");
            Resource tlsCertificateKey = resource(configuration, "ssl.cert.key");
            // Both resources come from file paths in the merged properties. A null comes from an
            // unset or empty property.
            boolean providedCertificateAvailable = PEMCertificate.exists(tlsCertificate, tlsCertificateKey);
            if (providedCertificateAvailable) {
                log.info("User provided certificate.");
                return PEMCertificate.read(tlsCertificate, tlsCertificateKey);
            }
            log.info("No user provided certificate.");

            boolean selfSignedCertificateAvailable = PEMCertificate.exists(jettyHome, SELF_SIGNED_NAME);
            if (selfSignedCertificateAvailable) {
                PEMCertificate existing = PEMCertificate.read(jettyHome, SELF_SIGNED_NAME);
                try {
                    // checkValidity throws a CertificateException when the stored certificate is
                    // expired or not yet valid. The code then goes on to the older keystore, and
                    // after that to generating a new pair that overwrites this one.
                    existing.checkValidity();
                    log.info("Existing self-signed certificate is still valid.");
                    return existing;
                } catch (CertificateException e) {
                    log.info("Stored self-signed certificate is invalid.");
                }
            }
            // getFile() can be null for a non-file resource, and existingKeyStore then returns
            // null.
            PEMCertificate existingKeyStore = existingKeyStore(jettyHome.getFile());
            if (existingKeyStore != null) {
                return existingKeyStore;
            }
            // The new pair is valid for 365 days (SELF_SIGNED_CERT_DURATION) and is saved, so
            // later starts reuse it until it expires.
            PEMCertificate generated = PEMCertificate.selfSigned(hostName, SELF_SIGNED_CERT_DURATION);
            generated.write(jettyHome, SELF_SIGNED_NAME);
            return generated;
        }
        return null;
    }

    /**
     * The certificate and key of the keystore that earlier versions generated in the jetty home,
     * while its certificate is valid; null when there is none. An invalid one is deleted.
     */
    private PEMCertificate existingKeyStore(File jettyHome) throws IOException {
        if (jettyHome == null) {
            return null;
        }
        // The three paths are built by joining with "/" onto the absolute jettyHome path.
        String keyStorePath = new StringBuilder().append(jettyHome.getAbsolutePath()).append("/").append(GENERATED_KEYSTORE).toString();
        String keyStoreKeyPath = new StringBuilder().append(jettyHome.getAbsolutePath()).append("/").append(GENERATED_KEYSTORE_KEY).toString();
        String keyStorePass = new StringBuilder().append(jettyHome.getAbsolutePath()).append("/").append(GENERATED_KEYSTORE_PASS).toString();

        // Only the keystore and the password file must exist. The key file is touched only when
        // the keystore is invalid, and then it is deleted.
        boolean keyStoreExists = (Files.file(keyStorePath).exists() && Files.file(keyStorePass).exists());
        if (!keyStoreExists) {
            return null;
        }
        log.info("Existing keystore files loaded, verifying...");
        // Get the password for the keystore
        String savedPass = readSecret(keyStorePass);
        try {
            // The same password opens the store and, below, the private key.
            KeyStore privateKS = readExistingKeyStore(keyStorePath, savedPass);
            // "selfsigned" is the alias earlier versions wrote, for provided and generated certificates
            // alike.
            X509Certificate existingCert = (X509Certificate) privateKS.getCertificate("selfsigned");
            if (existingCert == null) {
                throw new IOException("The keystore has no selfsigned entry: " + keyStorePath);
            }

            // this checks the certificate and throws an exception if its invalid
            existingCert.checkValidity();
            log.info("Existing keystore is still valid.");
            // The alias must also hold a private key, because the cast expects a PrivateKey entry
            // and the same password is used.
            return new PEMCertificate(existingCert, (PrivateKey) privateKS.getKey("selfsigned", savedPass.toCharArray()));
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            log.info("Stored certificate is invalid. Removing the keystore files");
            log.info("Deleted ords keystore " + Files.file(keyStorePath).delete());
            log.info("Deleted priv key " + Files.file(keyStoreKeyPath).delete());
            log.info("Deleted passfile " + Files.file(keyStorePass).delete());
            return null;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * The bytes are decoded with the platform default charset.
     */
    private String readSecret(String path) throws IOException {
        FileInputStream passStream = null;
        String savedPass = null;
        try {
            passStream = new FileInputStream(Files.file(path));
            // The password was written without a newline, so the whole file is the password.
            savedPass = new String(passStream.readAllBytes());
        } finally {
            Closeables.close(passStream);
        }
        return savedPass;
    }

    /**
     * The keystore must be in JKS format, and load() checks the password against the store's
     * integrity data.
     */
    private KeyStore readExistingKeyStore(String path, String secret) throws GeneralSecurityException, IOException {
        KeyStore privateKS = KeyStore.getInstance("JKS");
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            privateKS.load(fis, secret.toCharArray());
        } finally {
            Closeables.close(fis);
        }
        return privateKS;
    }

    /**
     * A name without a leading slash, such as "jetty.xml", is looked up in this class's package on
     * the class path.
     */
    private XmlConfiguration configuration(String resourcePath) throws Exception {
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream(resourcePath);
            return new XmlConfiguration(in);
        } finally {
            Closeables.close(in);
        }
    }

    /**
     * Shared by the plain HTTP connector (through jetty-http.xml) and the HTTPS connector. Server
     * version and X-Powered-By headers are left out.
     */
    private HttpConfiguration httpConfiguration(XmlConfiguration configuration) {
        HttpConfiguration httpConfiguration = new HttpConfiguration();
        httpConfiguration.setSendServerVersion(false);
        httpConfiguration.setSendXPoweredBy(false);
        Integer httpsPort = httpsPort(configuration);
        // A port of 0 also sets the secure port here. ForwardHandler requires a secure port above
        // 0, so it still refuses instead of redirecting.
        if (httpsPort != null && httpsPort > -1) {
            httpConfiguration.setSecureScheme("https");
            httpConfiguration.setSecurePort(httpsPort);
        }
        return httpConfiguration;
    }

    /**
     * Read from the merged properties, so jetty.port may come from a system property.
     */
    private Integer httpPort(XmlConfiguration configuration) {
        return PrimitiveTypes.valueOf(configuration.getProperties().get("jetty.port"), Integer.class);
    }

    /**
     * Read from the merged properties, so jetty.secure.port may come from a system property.
     */
    private Integer httpsPort(XmlConfiguration configuration) {
        return PrimitiveTypes.valueOf(configuration.getProperties().get("jetty.secure.port"), Integer.class);
    }

    /**
     * A value without the yyyy_mm_dd pattern is taken as a folder, so "logs" becomes "logs" +
     * separator + "ords_yyyy_mm_dd.log". Jetty's rollover log replaces yyyy_mm_dd with the date.
     * The handler returned is never null, but it has no request log when the probe below fails.
     */
    private RequestLogHandler setupAccessLog(String accessLog, ContextHandlerCollection contexts, Server server) {
        NCSARequestLog requestLog;
        RequestLogHandler requestLogHandler = null;
        try {
        	// Without a yyyy_mm_dd pattern the value names a folder that gets a dated log file
        	if (!accessLog.contains("yyyy_mm_dd")){
        		accessLog = accessLog + File.separator + "ords_yyyy_mm_dd.log";
        	}
        	File accessFile = new File(accessLog);
        	// The parent folder must exist before createNewFile can probe whether it is writable.
        	Files.mkdirs(accessFile.getParentFile());
			// createNewFile is used only as a write test, and the file is deleted at once. It
			// returns false when a file of that exact name already exists, which also leaves the
			// handler without a log.
			if (accessFile.createNewFile()) {
				accessFile.delete();
			    requestLog = new NCSARequestLog(accessLog);
			    // Rolled files older than 90 days are removed, new entries are appended to today's
			    // file, and times are written in GMT in the common (non-extended) format.
			    requestLog.setRetainDays(90);
			    requestLog.setAppend(true);
			    requestLog.setExtended(false);
			    requestLog.setLogTimeZone("GMT");
			    requestLogHandler = new RequestLogHandler();
			    requestLogHandler.setRequestLog(requestLog);	
			}
		} catch (IOException e) {
			log.severe("Could not write to access log specified:"+ accessLog + ":" + e.getMessage());
		}
        if (requestLogHandler == null) {
        	log.severe("Could not write to access log specified:"+ accessLog);
        	requestLogHandler = new RequestLogHandler();
        }
        return requestLogHandler;
    }

    /**
     * The static context path is passed on only when a static resources folder is also set, the
     * same pair that setupStaticResources requires.
     */
    private JettyDefaultHandler setupDefaultHandler(XmlConfiguration conf) {
        Map<String, String> props = conf.getProperties();
        String contextPath = props.get("standalone.context.path");
        String staticResourcesPath = props.get("standalone.static.path");
        String staticContextPath = props.get("standalone.static.context.path");
        return new JettyDefaultHandler(contextPath, 
                staticResourcesPath == null ? null : staticContextPath);
    }

    /**
     * Serves files from standalone.doc.root at "/" without directory listings. With HTTPS on, the
     * context answers only on the secure connector, so plain requests go to the redirect context
     * instead. A missing or unreadable folder only logs a message.
     */
    private void setupDocRoot(XmlConfiguration conf) {
        ContextHandlerCollection contexts = contexts(conf);
        Map<String, String> props = conf.getProperties();
        boolean isSSLEnabled = isHttpsEnabled(conf);
        String docRootPath = props.get("standalone.doc.root");
        if( docRootPath != null ) {
            File docRootFile = Files.file(docRootPath);
            if( docRootFile.exists() ) {
                if( docRootFile.canRead() ) {
                    // index.html is tried before index.htm. ETags let clients revalidate cached
                    // files.
                    ResourceHandler docRoot = new HTMLResourceHandler();
                    docRoot.setDirectoriesListed(false);
                    docRoot.setWelcomeFiles(new String[]{"index.html","index.htm"});
                    docRoot.setResourceBase(docRootFile.toURI().toASCIIString());
                    docRoot.setMimeTypes(MimeTypes.jettyMimeTypes());
                    docRoot.setEtags(true);
                    ContextHandler staticFilesContext = new ContextHandler();
                    staticFilesContext.setContextPath("/");
                    staticFilesContext.setHandler(docRoot);
                    if (isSSLEnabled) {
                        staticFilesContext.setVirtualHosts(new String[]{"@" + SECURE_CONNECTOR_NAME});
                    }                           
                    contexts.addHandler(staticFilesContext);
                    log.info("The document root is serving static resources located in: " + docRootPath);
                }
                else {
                    log.warning("Disabling document root because the specified folder is not readable: " + docRootPath);
                }                           
            }
            else {
                log.info("Disabling document root because the specified folder does not exist: " + docRootPath);
            }
        }
    }

    /**
     * Every XML file under etc/, in name order, is configured with copies of the ids and
     * properties of the last configuration that succeeded, starting with the main one, so a file
     * can refer to ids defined by an earlier file. A failing file is logged and skipped.
     */
    private void setupExtraConfiguration(XmlConfiguration configuration, Server server) throws IOException, SAXException, Exception {
    	// Resolved against jettyHome, so the folder is jettyHome's etc child.
    	Resource extraConf = jettyHome.addPath(EXTRA_CONFIGURATION);
    	if (extraConf.exists() && extraConf.isDirectory()) {
    		log.fine("Reading extra configuration in: " + extraConf);
    		XmlConfiguration last = configuration;
    		for (Resource child: new ResourceChildren(extraConf, XML_FILES)) {
    			try (InputStream in = child.getInputStream()) {
    				XmlConfiguration config = new XmlConfiguration(in);
    				// The ids hold the live Server and handlers from the main configuration, so
    				// each file extends that same Server rather than building a new one.
    				config.getIdMap().putAll(last.getIdMap());
    				config.getProperties().putAll(last.getProperties());
    				config.configure();
    				log.fine("Read: " + child.getName());
    				// Only a successful file becomes the source for the next file. After a
    				// failure, the next file gets the ids of the last one that succeeded.
    				last = config;
    			}
    			catch (Throwable t) {
    				log.warning("Ignoring: " + child.getName() + " because an error occurred during configuration:\n " + t.getMessage());
    				log.fine(t);
    			}
    		}
    	}
    	else {
    		log.fine("No extra configuration detected in: " + extraConf);
    	}
    }
	
    /*
     * If an HTTP and an HTTPS endpoint are enabled and directly available, then redirect plain HTTP traffic
     * to the secured HTTPS endpoint. 
     */
    private void setupForwardHttpEndpoint(ContextHandlerCollection contexts) {
        // No virtual host is set, so this context sees requests from every connector.
        // ForwardHandler itself leaves secure ones alone.
        ContextHandler redirectHandler = new ContextHandler();
        redirectHandler.setContextPath("/");
        redirectHandler.setHandler( new ForwardHandler() );
        contexts.addHandler(redirectHandler);
    }

    /**
     * The endpoint has sessions. With HTTPS enabled it answers only on the secure connector.
     * Without it the VERIFY_SSL attribute is set to false.
     */
    private void setupHttpEndpoint(XmlConfiguration conf) {
        // Registers the endpoint servlet and its listeners at standalone.context.path.
        ContextHandlerCollection contexts = contexts(conf);
        boolean isSSLEnabled = isHttpsEnabled(conf);
        Map<String, String> props = conf.getProperties();
        String contextPath = props.get("standalone.context.path");
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        if (!isSSLEnabled) {
            context.setAttribute(VERIFY_SSL, false);
        }
        else {
            context.setVirtualHosts(new String[]{"@" + SECURE_CONNECTOR_NAME});
        }
        // Passed as an init parameter, which the constructor path always fills, defaulting it from
        // the conf file's parent folder.
        String configDir = props.get("config.dir");
        context.setInitParameter("config.dir",configDir);
        // Listeners are created by class name through reflection. A missing class stops startup
        // with an unrecoverable exception.
        for (String name : SC_LISTENER) {
            ServletContextListener listener = instantiate(name, ServletContextListener.class);
            context.addEventListener(listener);
        }
        for (Map.Entry<String,String> servlet : SERVLETS.entrySet() ) {
            context.addServlet(servlet.getKey(), servlet.getValue());
        }
        context.setContextPath(contextPath);
        // Classes inside the context are loaded with the starting thread's context class loader.
        context.setClassLoader(Thread.currentThread().getContextClassLoader());
        contexts.addHandler(context);
    }
    
    /**
     * Adds the HTTPS connector when jetty.secure.port is above 0. The plain connector comes from
     * jetty-http.xml when jetty.port is above 0. Both share one HttpConfiguration.
     * sslContextFactory is null only when certificate is, which happens only when HTTPS is off, so
     * it is never used null.
     */
    private void setupServerConnector(XmlConfiguration configuration, Server server, PEMCertificate certificate) throws Exception {
        Map<String, String> properties = configuration.getProperties();
        Integer httpsPort = PrimitiveTypes.valueOf(properties.get("jetty.secure.port"), Integer.class);
        Integer httpPort = httpPort(configuration);
        HttpConfiguration config = httpConfiguration(configuration);
        SslContextFactory sslContextFactory = setupSslContextFactory(certificate);
        boolean httpEnabled = httpPort != null && httpPort > 0;
        boolean httpsEnabled = httpsPort != null && httpsPort > 0;
        // HTTP/2 over TLS is offered only when the JVM can provide ALPN. Otherwise HTTPS stays
        // HTTP/1.1 only.
        boolean alpnEnabled = httpsEnabled && alpnAvailable();
        ALPNServerConnectionFactory alpn = alpnEnabled ? new ALPNServerConnectionFactory() : null;
        HTTP2ServerConnectionFactory h2 = alpnEnabled ? new HTTP2ServerConnectionFactory(config) : null;


        if (httpsEnabled) {
            // Added to the shared configuration, so the TLS connector marks its requests secure
            // and fills in the request certificate and cipher details.
            config.addCustomizer(new SecureRequestCustomizer());
        }

        if (alpnEnabled) {
            // Puts ciphers allowed by HTTP/2 first and makes the server's order win, because
            // HTTP/2 refuses to run on some ciphers.
            sslContextFactory.setCipherComparator(HTTP2Cipher.COMPARATOR);
            sslContextFactory.setUseCipherSuitesOrder(true);
        }

        // The SSL factory hands off to "alpn" when ALPN is in use, and otherwise straight to
        // http/1.1.
        SslConnectionFactory ssl = alpnEnabled ? new SslConnectionFactory(sslContextFactory, alpn.getProtocol())
                : httpsEnabled ? new SslConnectionFactory(sslContextFactory, DEFAULT_PROTOCOL) : null;

        if (httpEnabled) {
            setupHttpConnector(configuration, config);
            log.info("HTTP and HTTP/2 cleartext listening on port: " + httpPort);
        }
        if (httpsEnabled) {
            HttpConnectionFactory http = new HttpConnectionFactory(config);
            if (alpnEnabled) {
                // Factory order matters: TLS first, then ALPN choosing between h2 and the HTTP/1.1
                // factory, which also acts as the fallback.
                addConnector(server, SECURE_CONNECTOR_NAME, httpsPort, ssl, alpn, h2, http);
                log.info("HTTPS and HTTPS/2 listening on port: " + httpsPort);
            }
            else {
                addConnector(server, SECURE_CONNECTOR_NAME, httpsPort, ssl, http);
                log.info("HTTPS listening on port: " + httpsPort);
            }
        }
    }

    /**
     * The plain HTTP connector comes from the bundled jetty-http.xml, so it can be tuned without
     * code.
     */
    private void setupHttpConnector(XmlConfiguration configuration, HttpConfiguration httpConfiguration) throws Exception {
        // Builds a fresh configuration from the bundled jetty-http.xml on the class path.
        XmlConfiguration conf = configuration(HTTP_CONF);
        // Properties and ids from the main configuration are copied so jetty-http.xml can refer to
        // the existing Server, to jetty.port and to the shared HttpConfiguration.
        conf.getProperties().putAll(configuration.getProperties());
        conf.getIdMap().putAll(configuration.getIdMap());
        // Put after the copied ids, so this object replaces any httpConfig id from jetty.xml or
        // the etc/ files.
        conf.getIdMap().put(HTTP_CONFIGURATION_ID, httpConfiguration);
        conf.configure();
    }

    /**
     * Returns null when there is no certificate. Otherwise the certificate loads its key material
     * and the listed DES, RC4, 3DES and DHE CBC suites are excluded.
     */
    private SslContextFactory setupSslContextFactory(PEMCertificate certificate) {
        if( certificate == null ) return null;
        SslContextFactory sslContextFactory = new SslContextFactory();
        certificate.configure(sslContextFactory);
        sslContextFactory.setExcludeCipherSuites(
                "SSL_RSA_WITH_DES_CBC_SHA",
                "SSL_DHE_RSA_WITH_DES_CBC_SHA",
                "SSL_DHE_DSS_WITH_DES_CBC_SHA",
                "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
                "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
                "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
                "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
                "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
                "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256",
                "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256",
                "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
                "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
                "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
                "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256",
                "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
                "TLS_DHE_DSS_WITH_AES_128_CBC_SHA");
        // Excludes SSLv3 and SSLv2, including the SSLv2Hello handshake, so only TLS protocols
        // remain.
        sslContextFactory.setExcludeProtocols("SSLv3","SSLv2Hello","SSLv2","SSL");
        return sslContextFactory;
    }

    /**
     * Adds a context only when both standalone.static.path and standalone.static.context.path are
     * set. Unlike the doc root, the folder is not checked for existence or readability.
     */
    private void setupStaticResources(XmlConfiguration conf) {  
        ContextHandlerCollection contexts = contexts(conf);
        Map<String, String> props = conf.getProperties();
        boolean isSSLEnabled = isHttpsEnabled(conf);
        String staticResourcesPath = props.get("standalone.static.path");
        String staticContextPath = props.get("standalone.static.context.path");
        
        if( staticContextPath != null && staticResourcesPath != null ) {
            ResourceHandler staticFiles = new ResourceHandler();
            staticFiles.setDirectoriesListed(false);
            // A request for the context root itself returns apex_version.txt if that file exists.
            staticFiles.setWelcomeFiles(new String[]{"apex_version.txt"});
            staticFiles.setResourceBase(Files.file(staticResourcesPath).toURI().toASCIIString());
            staticFiles.setMimeTypes(MimeTypes.jettyMimeTypes());
            staticFiles.setEtags(true);
            ContextHandler staticFilesContext = new ContextHandler();
            staticFilesContext.setContextPath(staticContextPath);
            if( isSSLEnabled ) staticFilesContext.setVirtualHosts(new String[]{"@" + SECURE_CONNECTOR_NAME});
            staticFilesContext.setHandler(staticFiles);
            contexts.addHandler(staticFilesContext);
        }
    }

    /**
     * Uses the class's declared no-argument constructor. Any failure, including a missing class or
     * a wrong type, is wrapped and rethrown as unrecoverable.
     */
    private static <T> T instantiate(String name, Class<T> type) {
        try {
        	return type.cast(Class.forName(name).getDeclaredConstructor().newInstance());
        }
        catch(Throwable e) {
            throw UnrecoverableException.unrecoverable(e);
        }
    }

    private static File jettyHome(File conf) {
        return Files.file(conf, JETTY_HOME);
    }

    /**
     * Returns null for an unset or empty property. Otherwise it returns a file resource, whether
     * or not the file exists.
     */
    private static Resource resource(XmlConfiguration config, String property) {
        String text = config.getProperties().get(property);
        if (NullOrEmpty.nullOrEmpty(text)) return null;
        File file = Files.file(text);
		return Resource.newResource(file);
    }

    /**
     * The unchecked cast assumes all Properties keys and values are strings. The TreeMap copy
     * keeps the caller's Properties unchanged. For a conf at folder/x, config.dir defaults to the
     * absolute path of folder. jetty.home and jetty.base both default to the canonical path of
     * jettyHome(conf).
     */
    private static Map<String, String> withConfFolderDerivedSettings(File conf, Properties props) {
        Map<?, ?> asUnTypedMap = props;
        @SuppressWarnings("unchecked")
        Map<String, String> asStringMap = (Map<String, String>) asUnTypedMap;
        Map<String, String> modified = new TreeMap<String, String>(asStringMap);
    	if (!modified.containsKey("config.dir")) {
    		String configDir = conf.getParentFile().getAbsolutePath();
    		modified.put("config.dir", configDir);
    	}
    	try {
    		File jettyHome = jettyHome(conf);
    		String jettyHomePath = jettyHome.getCanonicalPath();
    		if (!modified.containsKey(JETTY_HOME_PROP)) modified.put(JETTY_HOME_PROP, jettyHomePath);
    		if (!modified.containsKey(JETTY_BASE_PROP)) modified.put(JETTY_BASE_PROP, jettyHomePath);
    	}
    	catch (IOException e) {
    		// getCanonicalPath can fail on file system errors, and that failure stops
    		// construction.
    		throw new IllegalStateException(e);
    	}
		return modified;
    }

    private static final List<String> SC_LISTENER = Arrays.asList(
            "oracle.dbtools.rt.web.SCListener"
        );
    private static final String SECURE_CONNECTOR_NAME = "Secured";
    private static final Duration SELF_SIGNED_CERT_DURATION = Duration.ofDays(365);
    private static final String SELF_SIGNED_NAME = "self-signed";
    private static final String SERVER_CONF = "jetty.xml";

    private static final Map<String,String> SERVLETS = Immutables.maps().builder()
        .add("oracle.dbtools.rt.web.HttpEndpoint","/*")
        .build();
    private static final IsXMLFile XML_FILES = new IsXMLFile();
 
    private static class ForwardHandler extends AbstractHandler {
    
        
        @Override
        public void handle(String target,Request baseRequest,HttpServletRequest request,HttpServletResponse response)
                throws IOException, ServletException {
            HttpConfiguration httpConfig = baseRequest.getHttpChannel().getHttpConfiguration();
            
            // Secure requests are not marked handled, so the contexts added after this one get a
            // chance to serve them.
            if( baseRequest.isSecure() ) return;
            String method = request.getMethod();
            boolean httpsEnabled = httpConfig.getSecurePort() > 0;
            boolean isForwardCandidate = "GET".equalsIgnoreCase(method) ||
                    "HEAD".equalsIgnoreCase(method) ||
                    "OPTIONS".equalsIgnoreCase(method);
            if( httpsEnabled && isForwardCandidate ) {
                String scheme = httpConfig.getSecureScheme();
                int port = httpConfig.getSecurePort();
                String explicitForwardPort = GlobalConfiguration.globalConfiguration().get(FORWARD_PROPERTY, "-1");
                // A non-numeric value throws NumberFormatException here, once per request.
                if( ! "-1".equals(explicitForwardPort) ) port = Integer.valueOf(explicitForwardPort);
                StringBuilder url = new StringBuilder();
                URIUtil.appendSchemeHostPort(url, scheme, baseRequest.getServerName(), port);
                if( baseRequest.getRequestURI() != null ) url.append(baseRequest.getRequestURI());
                if( baseRequest.getQueryString() != null ) {
                    url.append("?");
                    url.append(URLEncoding.encode(baseRequest.getQueryString()));
                }
                // An empty body goes with the redirect. The Location header is the only payload.
                response.setContentLength(0);
                response.sendRedirect(url.toString());
            }
            else {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "!Secure");
            }
            // Marks the request handled on both the redirect and the refusal, so no later context
            // runs for plain traffic.
            baseRequest.setHandled(true);
        }
        
    }

    /**
     * The suffix test is case-sensitive, so a name ending ".XML" is skipped.
     */
    private static final class IsXMLFile implements Selector<Resource> {

        @Override
        public Boolean apply(Resource resource) {
            String name = resource.getName();
            if (name != null && name.endsWith(".xml")) return Boolean.TRUE;
            return Boolean.FALSE;
        }

    }

    /**
     * Lists a folder's entries sorted by name, turns each into a child Resource, and passes on
     * those the filter accepts. A null parent or a parent that is not a directory fails at once.
     */
    private static class ResourceChildren implements Iterable<Resource> {

        private final Selector<Resource> filter;
        private final Resource parent;

		ResourceChildren(Resource parent, Selector<Resource> filter) {
        	if (null == parent) throw new NullPointerException();
        	if (!parent.isDirectory()) throw new IllegalArgumentException();
        	this.parent = parent;
        	this.filter = (null != filter) ? filter : Selectors.all();
        }

        @Override
        public Iterator<Resource> iterator() {
        	String[] children = parent.list();
        	// The sort is plain string order, so "10.xml" comes before "2.xml".
        	Arrays.sort(children);
        	Iterator<String> items = Iterators.iterator(children);
        	try {
        		// Children are resolved lazily, so an addPath failure surfaces during iteration as
        		// an IllegalStateException.
        		return Iterators.select(Iterators.transform(items, transform), filter);
        	}
        	catch (IllegalStateException e) {
        		throw e;
        	}
        }
        
        private final AsResource transform = new AsResource();
        
        private final class AsResource implements Transform<String,Resource> {

            @Override
            public Resource apply(String childPath) {
                try {
                    return parent.addPath(childPath);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            
        }
        
    }

    /**
     * Registered as a JVM shutdown hook. Stopping the server also ends the join() that start() is
     * blocked in, and any failure is only logged.
     */
    private static final class StandaloneShutdown extends Thread {
        
        private final Log log;
        private final Server server;
        
        private StandaloneShutdown(Log log, Server server) {
            this.log = log;
            this.server = server;
        }
        
        @Override
        public void run() {
            try {
                server.stop();
            }
            catch (Throwable t) {
                this.log.severe(t);
            }
        }

    }

}
