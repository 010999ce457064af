package oracle.dbtools.standalone;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.app.Version;
import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.sun.security.x509.AlgorithmId;
import oracle.dbtools.sun.security.x509.CertificateAlgorithmId;
import oracle.dbtools.sun.security.x509.CertificateIssuerName;
import oracle.dbtools.sun.security.x509.CertificateSerialNumber;
import oracle.dbtools.sun.security.x509.CertificateSubjectName;
import oracle.dbtools.sun.security.x509.CertificateValidity;
import oracle.dbtools.sun.security.x509.CertificateVersion;
import oracle.dbtools.sun.security.x509.CertificateX509Key;
import oracle.dbtools.sun.security.x509.X500Name;
import oracle.dbtools.sun.security.x509.X509CertImpl;
import oracle.dbtools.sun.security.x509.X509CertInfo;

import org.apache.commons.fileupload.util.Streams;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.URIUtil;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.xml.sax.SAXException;

/**
 * Builds and runs the embedded Jetty server from the bundled jetty.xml, extra XML files under the
 * standalone/etc directory, and the given properties. It adds an HTTPS connector with a stored or
 * generated keystore, and an HTTP connector with an optional redirect to HTTPS.
 */
@SuppressWarnings("deprecation")
class StandaloneJetty {

  private final String             configDir;
  private final java.io.File       jettyHome;
  private final Log                log;
  private final Properties         props;
  // Constants
  public final static String       VERIFY_SSL = "security.verifySSL";
  // constants
  private static final String      GENERATED_KEYSTORE = "autokeystore.jks";
  private static final String      GENERATED_KEYSTORE_KEY = "autoder.key";
  private static final String      GENERATED_KEYSTORE_PASS = "autopd";
  private static final String      EXTRA_CONFIGURATION = "/etc/";
  private static final String      HTTP_CONF = "jetty-http.xml";
  private static final String      JETTY_BASE_PROP = "jetty.base";
  private static final String      JETTY_HOME = "standalone/";
  private static final String      JETTY_HOME_PROP = "jetty.home";

  private static final String FORWARD_PROPERTY = "network.https.forward.port";

  /**
   * jettyHome is conf/standalone/, while config.dir passed to the web context is the parent of
   * conf itself.
   */
  StandaloneJetty(Log log, java.io.File conf, Properties props) {
    this.log = log;
    this.jettyHome = Files.file(conf, JETTY_HOME);
    this.configDir = conf.getParentFile().getAbsolutePath();
    this.props = props;
  }
  
  void start() throws Exception {
    // Read the server configuration file
    XmlConfiguration configuration = configuration(SERVER_CONF);
    // Apply the properties obtained from input
    Map<String, String> properties = configuration.getProperties();
    // The given properties go in first and JVM system properties after, so a -D value of the same
    // name always replaces the given one.
    for( Object key: props.keySet() ){
      String name = key.toString();
      String value= props.getProperty(name);
      properties.put(name, value);
    }
    // Get properties from JVM
    Enumeration<?> ensysprop = System.getProperties().propertyNames();
    while( ensysprop.hasMoreElements() ){
      String name = (String)ensysprop.nextElement();
      properties.put(name, System.getProperty(name));
    }
    // Initialize Jetty properties if they weren't overriden
    String jettyHomePath = jettyHome.getCanonicalPath();
    // jetty.home and jetty.base default to the standalone directory only when neither source set
    // them. This must happen before configure(), which resolves property references in the XML.
    if( !properties.containsKey(JETTY_HOME_PROP) ){
      properties.put(JETTY_HOME_PROP, jettyHomePath);
    }
    if( !properties.containsKey(JETTY_BASE_PROP) ){
      properties.put(JETTY_BASE_PROP, jettyHomePath);
    }
    Server server = (Server) configuration.configure();

    // Configure extra configuration files
    setupExtraConfiguration(configuration, server);

    // Read in the SSL Properties
    Integer httpsPort = (Integer) PrimitiveTypes.valueOf(configuration.getProperties().get("jetty.secure.port"), Integer.class);
    // A missing, zero or negative port disables that connector; both ports may be disabled at
    // once.
    boolean httpsEnabled = httpsPort != null && httpsPort>0;
    
    // Read in Listener port
    Integer httpPort = (Integer) PrimitiveTypes.valueOf(configuration.getProperties().get("jetty.port"), Integer.class);
    boolean httpEnabled = httpPort != null && httpPort>0;

    String sslCertificatePath = (String) PrimitiveTypes.valueOf(configuration.getProperties().get("ssl.cert"), String.class);
    String sslCertKeyPath = (String) PrimitiveTypes.valueOf(configuration.getProperties().get("ssl.cert.key"), String.class);
    
    // Context handlers defined by the server configuration
    ContextHandlerCollection contexts = (ContextHandlerCollection) configuration.getIdMap().get("Contexts");

    if( httpEnabled ){

      // If both http and https are enabled, make sure the http port forwards
      // requests to the https port
      if( httpsEnabled ){
        // The forward handler sits at "/" without a virtual host, so it also sees requests from
        // the plain connector. Secure requests return unhandled and fall through to the other
        // contexts.
        setupForwardHttpEndpoint(contexts);
      }

      // Setup http port if it is enabled
      setupHttpConnector(configuration, server);
    }


    // Generate Keys for SSL if they are not passed in
    // If Secure Port is defined, turn on https connector
    if( httpsEnabled ){
      // Setup https port if it is enabled
      setupSSL(configuration, server, sslCertificatePath, sslCertKeyPath);
    }

    // Wire up the Web Application to either the SSL or HTTP port
    setupHttpEndpoint(contexts, httpsEnabled);

    // Wire up the doc root if enabled
    setupDocRoot(contexts, httpsEnabled);

    // Wire up static resources handlers
    setupStaticResources(contexts, httpsEnabled);

    //print out the configuration
    log.fine(contexts.dump());

    // Wire up the default handler. this needs to be last since it is a catch-all handler
    JettyDefaultHandler defaultHandler = setupDefaultHandler();
    HandlerCollection handlers = (HandlerCollection) configuration.getIdMap().get("Handlers");
    handlers.addHandler(defaultHandler);
    // Registered before start() so a JVM shutdown also stops a server that is still starting or
    // blocked in join().
    Runtime.getRuntime().addShutdownHook(new StandaloneShutdown(log, server));
    try {
      server.start();
      // Blocks the calling thread until the server stops.
      server.join();
    } catch (BindException e) {
      String port = configuration.getProperties().get("jetty.port");
      // attempt to stop server
      server.stop();

      log.severe("Could not start Standalone Mode because the listen port: " + port + " is already in use by another process. Check if another instance of " + Version.INSTANCE.getProductAbbreviation() + " is already running.");
    }
  };


  private KeyPair generateKeyPair() throws NoSuchAlgorithmException {
    /*
    * Generate the RSA key pair
    */
    KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
    keyPairGenerator.initialize(1024);
    return keyPairGenerator.generateKeyPair();
  }

  private Pair<X509Certificate, PrivateKey> readCertificate(String sslCertificatePath, String sslCertKeyPath) {

    X509Certificate certificate = null;
    PrivateKey privateKey = null;
    try {
      FileInputStream certStream = new FileInputStream(sslCertificatePath);
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      certificate = (X509Certificate) factory.generateCertificate(certStream);
    } catch (FileNotFoundException | CertificateException e) {
      log.severe("Error loading the user provided certificate at " + sslCertificatePath);
      log.severe(e);
      System.exit(1);
    }

    File f = new File(sslCertKeyPath);
    FileInputStream fis = null;
    byte[] keyBytes = null;
    try {
      fis = new FileInputStream(f);
      DataInputStream dis = new DataInputStream(fis);
      // The whole key file is read in one buffer sized from its length.
      keyBytes = new byte[(int) f.length()];
      dis.readFully(keyBytes);
      dis.close();
    } catch (IOException e1) {
      log.severe("Error reading the private key file " + sslCertKeyPath);
      log.severe(e1);
    }

    PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
    KeyFactory kf = null;
    try {
      kf = KeyFactory.getInstance("RSA");
    } catch (NoSuchAlgorithmException e) {
      log.severe("Key is not RSA or PKCS8 encoded.");
      log.severe(e);
    }
    try {
      privateKey = kf.generatePrivate(spec);

    } catch (InvalidKeySpecException e) {
      log.severe("Error extracting private key");
      log.severe(e);
      System.exit(1);
    }

    Pair<X509Certificate, PrivateKey> pair = Pair.pair(certificate, privateKey);
    return pair;

  }

  private Pair<X509Certificate, PrivateKey> generateCertificate(String distinguishedName, int duration, String algorithm) throws GeneralSecurityException, IOException {

    /* self-signed keypair */
    KeyPair pair = null;
    try {
      pair = generateKeyPair();
    } catch (NoSuchAlgorithmException e1) {
      log.severe("Unable to create KeyPair for KeyStore");
    }

    // Prepare the information required for generating an X.509 certificate.
    Date from = new Date();
    // duration is multiplied by a long literal so the product is computed in long. 365 days is
    // 31,536,000,000 ms, which would overflow int.
    Date to = new Date(from.getTime() + duration * 86400000l);

    PrivateKey privkey = pair.getPrivate();

    X509CertInfo certInfo = new X509CertInfo();
    AlgorithmId algo = new AlgorithmId(AlgorithmId.md5WithRSAEncryption_oid);
    CertificateValidity interval = new CertificateValidity(from, to);
    // 64 random bits give a non-negative serial in 0 to 2^64-1.
    BigInteger sn = new BigInteger(64, new SecureRandom());
    X500Name owner = new X500Name(distinguishedName);

    certInfo.set(X509CertInfo.KEY, new CertificateX509Key(pair.getPublic()));
    certInfo.set(X509CertInfo.VALIDITY, interval);
    certInfo.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(sn));
    certInfo.set(X509CertInfo.SUBJECT, new CertificateSubjectName(owner));
    certInfo.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(algo));
    certInfo.set(X509CertInfo.ISSUER, new CertificateIssuerName(owner));
    certInfo.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));

    X509CertImpl certificate = new X509CertImpl(certInfo);

    certificate.sign(privkey, algorithm);

    // Re-sign with the algorithm actually used for the signature
    algo = (AlgorithmId) certificate.get(X509CertImpl.SIG_ALG);
    // X.509 requires the algorithm inside the signed info to equal the outer signature algorithm.
    // The first sign() only serves to learn the AlgorithmId that 'algorithm' maps to, which then
    // replaces the one set above.
    certInfo.set(X509CertInfo.ALGORITHM_ID + "." + CertificateAlgorithmId.ALGORITHM, algo);

    certificate = new X509CertImpl(certInfo);

    certificate.sign(privkey, algorithm);

    Pair<X509Certificate, PrivateKey> result = Pair.pair((X509Certificate) certificate, pair.getPrivate());

    return result;
  }

  private void setupSSL(XmlConfiguration configuration, Server server, String sslCertificatePath, String sslCertKeyPath) {
    // Fresh password for a new keystore; it is replaced by the saved one only when the stored
    // certificate is still valid.
    String pass = Identifiers.randomIdentifier();
    String keyStorePath;
    String keyStoreKeyPath;
    String keyStorePass;
 
      // All three files live in the standalone directory: the keystore, the raw private key, and
      // the keystore password in plain text.
      keyStorePath = new StringBuilder().append(jettyHome.getAbsolutePath()).append("/").append(GENERATED_KEYSTORE).toString();
      keyStoreKeyPath = new StringBuilder().append(jettyHome.getAbsolutePath()).append("/").append(GENERATED_KEYSTORE_KEY).toString();
      keyStorePass = new StringBuilder().append(jettyHome.getAbsolutePath()).append("/").append(GENERATED_KEYSTORE_PASS).toString();
      
    X509Certificate certificate = null;
    PrivateKey privateKey = null;
    
    // Both the certificate path and the key path must be non-empty; otherwise a self-signed
    // certificate is used.
    boolean isCertificateProvided = (sslCertificatePath != null && sslCertificatePath.length() > 0) &&
        (sslCertKeyPath != null && sslCertKeyPath.length() > 0);
    
    // If the user has provided a new certificate, delete all certificate meta data
    // It will be regenerated below. 
    if (isCertificateProvided){
      log.info("Provided certificate. Removing old the keystore files");
      // delete() returns false when a file is absent, so "false" here is expected on a first run.
      // Deleting forces the keystore to be rebuilt from the provided files on every start.
      log.info("Deleted ords keystore " + Files.file(keyStorePath).delete());
      log.info("Deleted priv key " + Files.file(keyStoreKeyPath).delete());
      log.info("Deleted passfile " + Files.file(keyStorePass).delete());
    }
    
    // The private key file is not needed to reuse a keystore; only the keystore and its password
    // file are.
    boolean keyStoreExists = (Files.file(keyStorePath).exists() && Files.file(keyStorePass).exists());
    boolean isExistingKeyStoreValid = false;

    
    if (keyStoreExists) {
      log.info("Existing keystore files loaded, verifying...");
      // Get the password for the keystore
      String savedPass = readSecret(keyStorePass);

      KeyStore privateKS = readExistingKeyStore(keyStorePath, savedPass);
      try {
        // "selfsigned" is the alias createKeyStore writes, for provided and generated certificates
        // alike.
        X509Certificate existingCert = (X509Certificate) privateKS.getCertificate("selfsigned");

        // this checks the certificate and throws an exception if its invalid
        existingCert.checkValidity();
        isExistingKeyStoreValid = true;

        // set the password for usage later
        pass = savedPass;
        log.info("Existing keystore is still valid.");
      } catch (KeyStoreException e) {
        log.severe(e);
        System.exit(1);
      } catch (CertificateExpiredException | CertificateNotYetValidException e) {
        log.info("Stored certificate is invalid. Removing the keystore files");
        log.info("Deleted ords keystore " + Files.file(keyStorePath).delete());
        log.info("Deleted priv key " + Files.file(keyStoreKeyPath).delete());
        log.info("Deleted passfile " + Files.file(keyStorePass).delete());

      }
    }

    if (!isExistingKeyStoreValid){
      if (!isCertificateProvided) {
        log.info("No user provided certificate.");
        try {
          String hostname = (String) PrimitiveTypes.valueOf(configuration.getProperties().get("ssl.host"), String.class);
          // Self-signed for 365 days with the subject and issuer "CN=<ssl.host>".
          Pair<X509Certificate, PrivateKey> cert = generateCertificate("CN=" + hostname, 365, "SHA256withRSA");
          certificate = cert.first();
          privateKey = cert.second();
        } catch (GeneralSecurityException | IOException e) {
          log.severe("Could not create certificate");
          log.severe(e);
        }

      } else {
        log.info("User provided certificate.");
        // Load the user provided certificate
        Pair<X509Certificate, PrivateKey> cert = readCertificate(sslCertificatePath, sslCertKeyPath);
        certificate = cert.first();
        // Get the private key
        privateKey = cert.second();
      }

      // Create the keystore
      KeyStore privateKS = null;
      try {
        privateKS = KeyStore.getInstance("JKS");
      } catch (KeyStoreException e) {
        log.severe("Unable to instantiate KeyStore");
      }

      // load the new keystore
      FileInputStream fis = null;
      try {
        // The keystore is written to keyStorePath, which SslContextFactory reads below; it uses
        // the same password for the store and the key entry.
        createKeyStore(privateKey, certificate, pass.toCharArray(), keyStorePath);
        fis = new FileInputStream(keyStorePath);
        privateKS.load(fis, pass.toCharArray());
      } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
        log.severe(e);
      } finally {
        Closeables.close(fis);
      }

      // Save the key and password to the filesystem, only if we generated the certificate
      if (!isCertificateProvided) {
        try {
          storePrivateKey(keyStoreKeyPath, privateKey);
        } catch (IOException e){
          log.severe(e);
        }

        try {
          storeSecret(keyStorePass, pass);
        } catch (IOException e){
          log.severe(e);
        }
      }

    }

    SslContextFactory sslContextFactory = new SslContextFactory();
    // One file and one password serve as keystore, key password and truststore, matching the
    // single password createKeyStore uses.
    sslContextFactory.setKeyStorePath(keyStorePath);
    sslContextFactory.setKeyStorePassword(pass);
    sslContextFactory.setKeyManagerPassword(pass);
    sslContextFactory.setTrustStorePath(keyStorePath);
    sslContextFactory.setTrustStorePassword(pass);
    sslContextFactory.setExcludeCipherSuites("SSL_RSA_WITH_DES_CBC_SHA", "SSL_DHE_RSA_WITH_DES_CBC_SHA", "SSL_DHE_DSS_WITH_DES_CBC_SHA", "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
        "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
        "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256", "TLS_DHE_RSA_WITH_AES_256_CBC_SHA", "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "TLS_DHE_DSS_WITH_AES_128_CBC_SHA");

    sslContextFactory.setExcludeProtocols("SSLv3", "SSLv2Hello", "SSLv2", "SSL");

    HttpConfiguration httpsConfig = new HttpConfiguration();
    httpsConfig.addCustomizer(new SecureRequestCustomizer());

    // Build the connector
    ServerConnector sslConnector = new ServerConnector(server, new ConnectionFactory[] { new SslConnectionFactory(sslContextFactory, "http/1.1"),
        new HttpConnectionFactory(httpsConfig) });
    sslConnector.setPort((Integer) PrimitiveTypes.valueOf(configuration.getProperties().get("jetty.secure.port"), Integer.class));
    // 30000 ms is a 30 second idle timeout; -1 leaves SO_LINGER disabled.
    sslConnector.setIdleTimeout(30000);
    sslConnector.setSoLingerTime(-1);
    // Handlers restricted to the virtual host "@Secured" match only a connector with this exact
    // name, so renaming it cuts them off from HTTPS.
    sslConnector.setName("Secured");
    // Add the connector
    server.addConnector(sslConnector);

  }

  private void storePrivateKey(String path, PrivateKey privateKey) throws IOException {
    // Stored as the raw PKCS#8 DER encoding, the same format readCertificate expects for a
    // user-supplied key file.
    PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());

    FileOutputStream stream = null;
    try {
      stream = new FileOutputStream(path);
      stream.write(pkcs8EncodedKeySpec.getEncoded());
      stream.close();
    } catch (IOException e){
      log.severe("Failed to sabe private key");
      throw e;
    } finally {
      Closeables.close(stream);
    }

  }

  private void storeSecret(String path, String secret) throws IOException {
    FileOutputStream stream = null;
    try {
      stream = new FileOutputStream(path);
      // Written with no newline. readSecret returns the whole file as the password, so any added
      // byte would change it.
      stream.write(secret.getBytes());
      stream.close();
    } catch (IOException e) {
      log.severe("Failed to save secret.");
      throw e;
    } finally {
      Closeables.close(stream);
    }
  }

  private String readSecret(String path) {
    FileInputStream passStream = null;
    String savedPass = null;
    // we may or we may not have the password for the keystore
    try {
      passStream = new FileInputStream(Files.file(path));
      savedPass = Streams.asString(passStream);
    } catch (IOException e) {
      log.severe(e);
      System.exit(1);
    } finally {
      Closeables.close(passStream);
    }
    return savedPass;
  }

  private KeyStore readExistingKeyStore(String path, String secret) {
    KeyStore privateKS = null;
    try {
      privateKS = KeyStore.getInstance("JKS");
    } catch (KeyStoreException e) {
      log.severe("Unable to instantiate KeyStore");
    }
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(path);
      privateKS.load(fis, secret.toCharArray());
    } catch (NoSuchAlgorithmException | CertificateException | IOException e) {
      log.severe(e);
      System.exit(1);
    } finally {
      Closeables.close(fis);
    }
    return privateKS;

  }

  /* Creates keystore file and inserts the private key */
  private synchronized void createKeyStore(PrivateKey privKey, X509Certificate cert, char[] password, String keyStorePath) throws KeyStoreException, NoSuchAlgorithmException,
      CertificateException, IOException

  {

    KeyStore ks = KeyStore.getInstance("JKS");
    // Loading from a null stream initialises an empty in-memory keystore.
    ks.load(null, password);
    ks.setKeyEntry("selfsigned", privKey, password, new Certificate[] { cert });

    FileOutputStream fos = new FileOutputStream(keyStorePath);
    ks.store(fos, password);
    fos.close();

  }

  private XmlConfiguration configuration(String resourcePath) throws Exception {
    InputStream in = null;
    try {
      in = getClass().getResourceAsStream(resourcePath);
      XmlConfiguration configuration = new XmlConfiguration(in);
      return configuration;
    } finally {
      Closeables.close(in);
    }
  }

  /** Sets up the catch-all default handler */
  private JettyDefaultHandler setupDefaultHandler() {
    String contextPath = props.getProperty("standalone.context.path");
    String staticResourcesPath = props.getProperty("standalone.static.path");
    String staticContextPath = props.getProperty("standalone.static.context.path");

    // The static context path reaches the default handler only when a static resource directory is
    // also set.
    JettyDefaultHandler defaultHandler = new JettyDefaultHandler(contextPath, staticResourcesPath == null ? null : staticContextPath);
    return defaultHandler;
  }

  private void setupDocRoot(ContextHandlerCollection contexts, Boolean isSSLEnabled) {
    // Read the document root property
    String docRootPath = props.getProperty("standalone.doc.root");

    if( docRootPath!=null ){
      File docRootFile = Files.file(docRootPath);
      // Check that the directory exists
      if( docRootFile.exists() ){
        // Check that the directory is readable
        if( docRootFile.canRead() ){
          ResourceHandler docRoot = new HTMLResourceHandler();
          docRoot.setDirectoriesListed(false);
          docRoot.setWelcomeFiles(new String[]{"index.html", "index.htm"});
          // Jetty takes the resource base as a URI string, hence the conversion from File.
          docRoot.setResourceBase(docRootFile.toURI().toASCIIString());
          docRoot.setMimeTypes(MimeTypes.jettyMimeTypes());
          docRoot.setEtags(true);

          ContextHandler staticFilesContext = new ContextHandler();
          staticFilesContext.setContextPath("/");
          staticFilesContext.setHandler(docRoot);
          if (isSSLEnabled){
            // "@Secured" binds this context to the HTTPS connector only.
            staticFilesContext.setVirtualHosts(new String[] {"@Secured"});
          }
          contexts.addHandler(staticFilesContext);
          log.info("The document root is serving static resources located in: "+docRootPath);
        } else {
          // Fail silently by notifying the user
          log.warning("Disabling document root because the specified folder is not readable: "+docRootPath);
        }
      } else {
        // Fail silently by notifying the user
        log.info("Disabling document root because the specified folder does not exist: "+docRootPath);
      }
    }
  }

  /**
   * Read all xml files in /etc directory and appends them to the server
   * configuration
   * 
   * @param configuration
   * @param server
   * @throws IOException
   * @throws SAXException
   * @throws Exception
   */
  private void setupExtraConfiguration(XmlConfiguration configuration, Server server) throws IOException, SAXException, Exception {
    java.io.File extraConf = Files.file(jettyHome, EXTRA_CONFIGURATION);
    if( extraConf.exists() ){
      log.fine("Reading extra configuration in: " + extraConf.getCanonicalPath());
      XmlConfiguration last = configuration;
      // File.listFiles gives no ordering guarantee. Each file inherits the id map and properties
      // of the last file that configured successfully, so a failing file is skipped without
      // breaking the chain.
      for( File file: extraConf.listFiles(XML_FILES) ){
        InputStream in = null;
        try {
          in = Files.inputStream(file);
          // We need to transfer the id map of previous iterations and the fragment
          // to the new configuration we are going to execute
          XmlConfiguration config = new XmlConfiguration(in);
          // Copying the id map lets this XML refer to objects such as Server or Handlers by the
          // ids defined earlier.
          config.getIdMap().putAll(last.getIdMap());
          config.getProperties().putAll(last.getProperties());
          config.configure();
          log.fine("Read: " + file.getCanonicalPath());
          last = config;
        } catch (Throwable t) {
          // Fail silently by notifying the user
          log.warning("Ignoring: " + file.getCanonicalPath() + " because an error occurred during configuration: " + t.getMessage());
          log.fine(t);
        } finally {
          Closeables.close(in);
        }
      }
    } else {
      log.fine("No extra configuration detected in: " + extraConf);
    }
  }

  private void setupHttpConnector(XmlConfiguration configuration, Server server) throws Exception {
    // Listener configuration
    Integer httpPort = (Integer) PrimitiveTypes.valueOf(configuration.getProperties().get("jetty.port"), Integer.class);
    // Setup HTTP connector
    if( httpPort!=null && httpPort>0 ){
      XmlConfiguration conf = configuration(HTTP_CONF);
      // Properties and ids from the main configuration are copied so jetty-http.xml can refer to
      // the existing Server and to jetty.port.
      conf.getProperties().putAll(configuration.getProperties());
      conf.getIdMap().putAll(configuration.getIdMap());
      conf.configure();
    }
  }

  /** Sets up the root handler that forwards plain http requests to https */
  private void setupForwardHttpEndpoint(ContextHandlerCollection contexts) {
    ContextHandler redirectHandler = new ContextHandler();
    redirectHandler.setContextPath("/");
    redirectHandler.setHandler(new ForwardHandler());
    contexts.addHandler(redirectHandler);
  }

  /** Sets up the HttpEndpoint servlet handler */
  private void setupHttpEndpoint(ContextHandlerCollection contexts, Boolean isSSLEnabled) {
    String contextPath = props.getProperty("standalone.context.path");

    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);

    // Verify the SSL if it is enabled
    if( !isSSLEnabled ){
      // CANNOT verify the SSL if the HTTPS protocol is disabled
      context.setAttribute(VERIFY_SSL, false);
    } else {
      // Only enable access through the SSL port
      context.setVirtualHosts(new String[] { "@Secured" });
    }
    // The servlet listeners read config.dir as an init parameter, so it must be set before the
    // context starts.
    context.setInitParameter("config.dir", configDir);
    for( String name: SC_LISTENER ){
      ServletContextListener listener = instantiate(name, ServletContextListener.class);
      context.addEventListener(listener);
    }
    for( Map.Entry<String, String> servlet: SERVLETS.entrySet() ){
      context.addServlet(servlet.getKey(), servlet.getValue());
    }
    context.setContextPath(contextPath);
    // The servlets and listeners are loaded through the thread's context class loader rather than
    // Jetty's default.
    context.setClassLoader(Thread.currentThread().getContextClassLoader());
    contexts.addHandler(context);
  }

  private void setupStaticResources(ContextHandlerCollection contexts, Boolean isSSLEnabled) {
    String staticResourcesPath = props.getProperty("standalone.static.path");
    String staticContextPath = props.getProperty("standalone.static.context.path");
    
    if (staticContextPath != null && staticResourcesPath != null) {
      ResourceHandler staticFiles = new ResourceHandler();
      staticFiles.setDirectoriesListed(false);
      // A request for the static context root serves apex_version.txt.
      staticFiles.setWelcomeFiles(new String[] { "apex_version.txt" });
      staticFiles.setResourceBase(Files.file(staticResourcesPath).toURI().toASCIIString());
      staticFiles.setMimeTypes(MimeTypes.jettyMimeTypes());
      staticFiles.setEtags(true);

      ContextHandler staticFilesContext = new ContextHandler();
      staticFilesContext.setContextPath(staticContextPath);
      if( isSSLEnabled ){
        staticFilesContext.setVirtualHosts(new String[]{"@Secured"});
      }
      staticFilesContext.setHandler(staticFiles);
      contexts.addHandler(staticFilesContext);
    }
  }

  private static <T> T instantiate(String name, Class<T> type) {
    try {
      // The class needs a public no-argument constructor. Any failure, including a wrong type, is
      // rethrown as unrecoverable, which aborts setup.
      return type.cast(Class.forName(name).newInstance());
    } catch (Throwable e) {
      throw UnrecoverableException.unrecoverable(e);
    }
  }

  // Constants
  private static final List<String> SC_LISTENER = Arrays.asList("oracle.dbtools.rt.web.SCListener");
  private static final String SERVER_CONF = "jetty.xml";
  private static final Map<String, String> SERVLETS = Immutables.maps().<String, String> builder().add("oracle.dbtools.rt.web.HttpEndpoint", "/*").build();

  // Utility classes
  private static final class IsXMLFile implements FileFilter {
    @Override
    public boolean accept(File pathname) {
      // Case-sensitive, so files ending in ".XML" are not read.
      return pathname.getName().endsWith(".xml");
    }
  }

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

      } catch (Throwable t) {
        log.severe(t);
      }
    }
  };

  private final static IsXMLFile XML_FILES = new IsXMLFile();

  private static class ForwardHandler extends AbstractHandler {

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

      // Redirect or reject non-secure requests
      HttpConfiguration httpConfig = HttpChannel.getCurrentHttpChannel().getHttpConfiguration();

      // Secure requests are left to the other handlers
      if( baseRequest.isSecure() ){
        return;
      }

      String method = request.getMethod();
      boolean httpsEnabled = httpConfig.getSecurePort() > 0;
      // Only GET, HEAD and OPTIONS are redirected; any other plain-HTTP request gets 403 "!Secure"
      // instead.
      boolean isForwardCandidate = "GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method) || "OPTIONS".equalsIgnoreCase(method);

      if( httpsEnabled && isForwardCandidate ){
        String scheme = httpConfig.getSecureScheme();
        int port = httpConfig.getSecurePort();

        // "-1" means unset, in which case the connector's secure port is used. A non-numeric value
        // throws NumberFormatException from Integer.valueOf. For example, 8443 in this property
        // makes the redirect target that port instead of the configured one.
        String explicitForwardPort = GlobalConfiguration.globalConfiguration().get(FORWARD_PROPERTY, "-1");

        if( !"-1".equals(explicitForwardPort) ){
          port = Integer.valueOf(explicitForwardPort);
        }

        // Build the redirect
        StringBuilder url = new StringBuilder();
        URIUtil.appendSchemeHostPort(url, scheme, baseRequest.getServerName(), port);

        if( baseRequest.getRequestURI() != null ){
          url.append(baseRequest.getRequestURI());
        }

        if( baseRequest.getQueryString() != null ){
          url.append("?");
          // The raw query string is passed through URLEncoding.encode before it is appended.
          url.append(URLEncoding.encode(baseRequest.getQueryString()));
        }

        // Send the redirect
        response.setContentLength(0);
        response.sendRedirect(url.toString());
      } else{
        response.sendError(HttpServletResponse.SC_FORBIDDEN, "!Secure");
      }

      // Set in both branches so no later handler also answers a plain request.
      baseRequest.setHandled(true);
    }
  }
}
