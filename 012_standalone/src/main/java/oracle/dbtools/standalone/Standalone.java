/*
 * Runs a command that settles the HTTP or HTTPS settings for an embedded Jetty server and then
 * starts it. execute merges migrated properties with the stored standalone.properties, overlays
 * command-line options and values from an install parameter file, and prompts on the console for
 * whatever is still missing. It then writes standalone.properties and usually the parameter file
 * back, may create users, and may delete the parameter file before starting the server with the
 * merged set. Two Properties objects, props and installParams, are shared and changed in place by
 * the helpers, so the order of the helper calls decides which source wins.
 */
package oracle.dbtools.standalone;

import static oracle.dbtools.common.util.Closeables.close;
import static oracle.dbtools.common.util.Files.file;
import static oracle.dbtools.common.util.Files.inputStream;
import static oracle.dbtools.common.util.Files.outputStream;
import static oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty;

import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.install.InstallConstants;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Registers the command and its options; each value reaches execute through the values map under
 * the option name, with secure-port and port typed as Integer and the others as String.
 */
@Provides
@Command(name = "standalone", 
description = @TranslatableText(type = StandaloneMessages.class, id = "STANDALONE", arguments="Oracle REST Data Services"),

options = {
  @Option(name = "secure-port",
    type = Integer.class,
    description = @TranslatableText(type = StandaloneMessages.class, id = "HTTPS_PORT")),
  @Option(name = "secure-host",
    description = @TranslatableText(type = StandaloneMessages.class, id = "SSL_HOSTNAME")),
  @Option(name = "secure-cert-path",
    description = @TranslatableText(type = StandaloneMessages.class, id = "SSL_CERT_PATH")),
  @Option(name = "secure-cert-key-path",
    description = @TranslatableText(type = StandaloneMessages.class, id = "SSL_CERT_KEY_PATH")),
  @Option(name = "port",
    type = Integer.class,
    description = @TranslatableText(type = StandaloneMessages.class, id = "HTTP_PORT")),
  @Option(name = "apex-images",
    description = @TranslatableText(type = StandaloneMessages.class, id = "APEX_IMAGES")),
  @Option(name = "context-path",
    description = @TranslatableText(type = StandaloneMessages.class, id = "CONTEXT_PATH", arguments="Oracle REST Data Services")),
  @Option(name = "static-context-path",
    description = @TranslatableText(type = StandaloneMessages.class, id = "IMAGES_CONTEXT_PATH")),
  @Option(name = "doc-root",
    description = @TranslatableText(type = StandaloneMessages.class, id = "DOC_ROOT")),
  @Option(name = "parameterFile",
    description = @TranslatableText(type = StandaloneMessages.class, id = "PARAMETERFILE"))
})

public class Standalone implements CommandProvider {

	// Used for the missing-port error in updateInstallProperties and handed to the embedded
	// server.
	private final Log log;
	// Only its parent folder is used, as the default location of the install parameter file.
	private final File war;
	// Configuration folder under which standalone.properties, the default doc root and the created
	// users are resolved.
	private final File conf;

	// The two File arguments are bound by name, so the injector must supply bindings named war and
	// conf-folder.
	@Inject
	protected Standalone(final Log log, @Named("war") final File war, @Named("conf-folder") final File conf) {
		this.log = log;
		this.war = war;
		this.conf = conf;
	}

	// Builds the final server properties in layers: migrated values, then stored values, then
	// command-line and parameter-file values through configure, then console answers. Explicit
	// options beat stored values, which beat defaults. Prompts are skipped when earlier runs
	// recorded do-not-prompt flags, or for simple installs whose parameter file already holds the
	// answer. The method only returns after the server start call, and any parse or I/O error
	// propagates to the caller.
	public void execute(final Map<String, Object> values) throws Exception {
		
		// Reads legacy settings from the configuration folder; migrate supplies the base layer
		// that stored entries then overwrite.
		final ApexProperties old = new ApexProperties(conf);

		Integer httpsPort 				= (Integer)values.get("secure-port");
		String sslHostname 				= (String)values.get("secure-host");
		String sslCertPath 				= (String)values.get("secure-cert-path");
		String sslKeyPath 				= (String)values.get("secure-cert-key-path");
		Integer httpPort 				= (Integer)values.get("port");
		String staticPath 				= (String)values.get("apex-images");
		final String contextPath 		= (String)values.get("context-path");
		final String staticContextPath	= (String)values.get("static-context-path");
		// when no doc-root is given, the doc_root folder below the configuration folder is used
		final String docRoot 			= (String)values.get("doc-root");
		// Canonical path of conf/standalone/doc_root; it is used only when neither the doc-root
		// option nor a stored standalone.doc.root exists.
		final String defaultDocRoot		= Files.file(conf,DEFAULT_DOC_ROOT).getCanonicalPath() ;

		// Only allow one port
		if (httpsPort != null && httpPort != null) {
			// Rejected before anything is read or written, so a failed call leaves all files
			// untouched.
			throw new Exception(StandaloneMessages.get("ERR_MULTI_PORTS"));
		}
	
		final Properties props = old.migrate();

		// readProperties returns an empty set for a missing file, so on a first run only migrated
		// values remain.
		final Properties stored = readProperties(Files.file(conf, STANDALONE_PROPERTIES));
		
		// propertyNames is declared with a raw Enumeration, hence the unchecked cast.
		@SuppressWarnings("unchecked")

		final Enumeration<String> names = (Enumeration<String>) stored.propertyNames();
		
		// Every stored entry overwrites a migrated entry of the same name, so
		// standalone.properties wins over migrated values.
		while (names.hasMoreElements()) {
			final String name = names.nextElement();
			final String value = stored.getProperty(name);
			props.put(name,  value);
		}

		// check the preserveParamFile flag to judge whether the parameter file should be preserved or not
		boolean preserveParamFile = false;
		// The cast unboxes, so a present value must be a Boolean.
		if (values.get("preserveParamFile") != null) {
			preserveParamFile = (boolean) values.get("preserveParamFile");
		}

		// skipStaticPath decides whether the static resources prompt is skipped
		boolean skipStaticPath = false;
		
		// Parameters come from the values map if given there, otherwise from a parameter file.
		final Properties installParams = getInstallParams(values);
		String installType = null;
		
		if(null != installParams) {
			// Boolean.valueOf(null) is false, so a missing key does not skip the static resources
			// prompt.
			skipStaticPath = Boolean.valueOf(installParams.getProperty("standalone.skip.static.resources"));
			// Outcomes: plsql.gateway.add=true with db.username SCOTT skips; true with
			// apex_public_user (compared ignoring case) or no username keeps the prompt; false
			// skips; an absent or blank key keeps the prompt.
			if(!skipStaticPath) {	
				// skip the static resources when no gateway is added or it uses a user other than APEX_PUBLIC_USER
				if(installParams.containsKey("plsql.gateway.add") &&
						(!installParams.containsKey("plsql.gateway.add")
								|| !nullOrEmpty((String)installParams.get("plsql.gateway.add")))) {

						// parseBoolean is true only for "true" in any case, so any other text such
						// as "yes" counts as false and skips the prompt.
						final boolean isAddGateway = Boolean.parseBoolean((String)installParams.get("plsql.gateway.add"));

					if(isAddGateway) {
						final String dbUser = (String)installParams.get("db.username");
						if(null != dbUser && !dbUser.equalsIgnoreCase(APEX_PUBLIC_USER)) {
							skipStaticPath = true;
						}
					}
					else
						skipStaticPath = true;
				}
				else
					skipStaticPath = false;
			}
			// For files with this creator value, settings are filled from the file only where the
			// command line left them null or empty, so command-line options still win.
			final String paramCreator = (String) installParams.get("file.creator");
			if (paramCreator != null && paramCreator.equals("sqldev")) {
				// special handling for sqldev generated parameter file  
				if(nullOrEmpty(staticPath)) {
					staticPath = (String) installParams.get("standalone.static.images");
				}
				// HTTPS is chosen only when standalone.use.https parses as true; certificate paths
				// are read only when standalone.use.ssl.cert is also true.
				if(installParams.containsKey("standalone.use.https")
						&& (Boolean.parseBoolean((String) installParams.get("standalone.use.https")))) {
					if(null == httpsPort && !nullOrEmpty((String)installParams.get("standalone.https.port"))) {
						// Integer.parseInt throws NumberFormatException on non-numeric text, which
						// aborts the run before any file is written.
						httpsPort = Integer.parseInt((String) installParams.get("standalone.https.port"));
					}
							
					if(null == sslHostname && !nullOrEmpty((String)installParams.get("standalone.ssl.host"))) {
						sslHostname = (String) installParams.get("standalone.ssl.host");
					}
							
					if(installParams.containsKey("standalone.use.ssl.cert")
							&& (Boolean.parseBoolean((String) installParams.get("standalone.use.ssl.cert")))) {
						if(null == sslCertPath && !nullOrEmpty((String)installParams.get("standalone.ssl.cert.path"))) {
							sslCertPath = (String) installParams.get("standalone.ssl.cert.path");
						}
							   
						if(null == sslKeyPath && !nullOrEmpty((String)installParams.get("standalone.ssl.key.path"))) {
							sslKeyPath = (String) installParams.get("standalone.ssl.key.path");
						}
					}
				}
				else {
					// An explicit false is recorded so that the simple-install check below finds
					// the key and picks HTTP without asking.
					if(!installParams.containsKey("standalone.use.https")) {
						installParams.put("standalone.use.https", "false");
					}
							
					if(null == httpPort && !nullOrEmpty((String)installParams.get("standalone.http.port"))) {
						httpPort = Integer.parseInt((String) installParams.get("standalone.http.port"));
					}
				}
			}
			// A blank install.type falls back to the installtype entry of the values map.
			installType = (String) installParams.get("install.type");
		}
		if( nullOrEmpty(installType) )
			installType = (String)values.get("installtype");
		// Set when an HTTPS switch lacks the data it needs, forcing the scheme prompt below.
		boolean cmdLineSchemePromptUser = false;
		boolean useHttps = false;
		
		// The switching logic applies only when earlier configuration exists to switch from.
		if (!nullOrEmpty(props)) {
			if(null != httpsPort) {
				// Detects a switch from a stored HTTP setup to HTTPS: no stored secure port but a
				// stored plain port.
				if(nullOrEmpty((String)props.get("jetty.secure.port")) && !nullOrEmpty((String)props.get("jetty.port"))) {
					// switching from http to https without a host
					if (nullOrEmpty(sslHostname)) {
						cmdLineSchemePromptUser = true;
					}
					// host given but neither cert nor key: default both to ""
					else if (null == sslCertPath && null == sslKeyPath) {
						// Empty strings mean no certificate files, the same state that choosing
						// option 1 at the certificate prompt produces.
						sslCertPath = EMPTY;
						sslKeyPath = EMPTY;
					}
					else if((null == sslCertPath && null != sslKeyPath) ||(null != sslCertPath && null == sslKeyPath)) {
						cmdLineSchemePromptUser = true;
					}
					// Dropping the plain port keeps props from holding both schemes at once.
					props.remove("jetty.port");
				}			
				// useHttps is written back to installParams only when the prompt is forced.
				useHttps = true;
			} 
			else if(null != httpPort && (nullOrEmpty((String)props.get("jetty.port"))) && !nullOrEmpty((String)props.get("jetty.secure.port"))) {
				// Switching from stored HTTPS to an explicit HTTP port drops every HTTPS setting.
				props.remove("jetty.secure.port");
				props.remove("ssl.host");
				props.remove("ssl.cert");
				props.remove("ssl.cert.key");
			}
		}
		
		if((null != installParams) && cmdLineSchemePromptUser) {
			// Records the HTTPS choice so that a simple install resolves the forced prompt to
			// scheme 2 without asking.
			installParams.put("standalone.use.https", Boolean.toString(useHttps));
		}
		
		// configure keeps the rule that an explicit value replaces the stored one, while a default
		// fills only an absent key; for example, no context-path option and no stored value gives
		// "/ords", but a stored "/api" is kept.
		configure(props, "jetty.port", PrimitiveTypes.string(httpPort), null);
		configure(props, "jetty.secure.port", PrimitiveTypes.string(httpsPort), null);
		configure(props, "ssl.host", PrimitiveTypes.string(sslHostname), null);
		configure(props, "ssl.cert", PrimitiveTypes.string(sslCertPath), null);
		configure(props, "ssl.cert.key", PrimitiveTypes.string(sslKeyPath), null);
		configure(props, "standalone.context.path", contextPath, "/ords");
		configure(props, "standalone.static.context.path", staticContextPath, "/i");
		configure(props, "standalone.static.path", staticPath, null);
		// These flags come from earlier runs, read after the overrides but before any prompting
		// changes props.
		final boolean doNotPrompt 				= PrimitiveTypes.valueOf(
				props.getProperty("standalone.static.do.not.prompt", "false")
				, Boolean.class);
		final boolean doNotPromptScheme 		= PrimitiveTypes.valueOf(
				props.getProperty("standalone.scheme.do.not.prompt", "false")
				, Boolean.class);
		configure(props, "standalone.doc.root", docRoot, defaultDocRoot);
		final Console console = System.console();
		
		// Persisting the flag means later runs do not ask about static resources either.
		if(skipStaticPath) {
			props.put("standalone.static.do.not.prompt", "true");
		}
		else if (props.getProperty("standalone.static.path") == null && !doNotPrompt) {
			// Asked only when no static path is known and no earlier run turned the question off.
			final String input = getValue(console, installParams, APEX_IMAGES, "standalone.static.images", installType);
			
			// A blank answer is remembered as do-not-prompt, so the question is not asked again.
			if (nullOrEmpty(input)) {
				props.put("standalone.static.do.not.prompt", "true");
			}
			else {
				staticPath = input;
				props.put("standalone.static.path", input);
			}

		}

		// decide whether the scheme prompt is shown
		final boolean isSimpleInstall = (null != installType && installType.equals("simple"));
		
		// An explicit or parameter-file HTTP port suppresses the prompt. Otherwise it is shown
		// unless an earlier run set standalone.scheme.do.not.prompt, although a forced prompt or
		// having neither port stored still shows it.
		boolean promptUser = false;
		if(null != httpPort) {
			promptUser = false;
		}
		else {
			promptUser = ( !doNotPromptScheme ) || cmdLineSchemePromptUser ||
				(nullOrEmpty(props.getProperty("jetty.port")) &&
				nullOrEmpty(props.getProperty("jetty.secure.port")));
		}
		
		if (promptUser) {
			
			promptUser = true;
			// 1 is HTTP, 2 is HTTPS.
			int schemeOption = 1;
			//simple install shouldn't prompt scheme option, get scheme directly
			if(isSimpleInstall && installParams.containsKey("standalone.use.https")) {
				schemeOption = (Boolean.parseBoolean((String) installParams.get("standalone.use.https")) 
								? 2 : 1);
				promptUser = false;
			}
			
			if(promptUser) {
				// Any number other than 2 falls through to the HTTP branch; non-numeric text is
				// left to PrimitiveTypes.valueOf.
				final String schemeTypeChoice = SCHEME_TYPE_PROMPT.prompt(console);
				schemeOption = PrimitiveTypes.valueOf(schemeTypeChoice, Integer.class);
			}
			
			// Each branch reads its values through getValue, which may return a parameter-file
			// value unasked for simple installs.
			switch (schemeOption) {
				// https/http?
				case 2 : {
					//httpsPort configured in properties, put it to installParams and ask again
					if(!nullOrEmpty(props.getProperty("jetty.secure.port")))
						installParams.put("standalone.https.port", props.getProperty("jetty.secure.port"));
					// The stored secure port is copied into installParams first so getValue offers
					// it as the default, or returns it directly for a simple install.
					final String input = getValue(console, installParams, HTTPS_PORT_PROMPT, "standalone.https.port", installType);
					// Make sure the property is an Integer. throws NumberFormatException if it is not an Integer
					httpsPort = PrimitiveTypes.valueOf(input, Integer.class);
					// The text is stored only after PrimitiveTypes.valueOf has accepted it as an
					// Integer.
					props.put("jetty.secure.port", input);
					//ssl host configured in properties, put it to installParams and ask again
					if(!nullOrEmpty(props.getProperty("ssl.host")))
						installParams.put("standalone.ssl.host", props.getProperty("ssl.host"));
					// The host is stored exactly as returned; no check is made here.
					final String host = getValue(console, installParams, SSL_HOST_PROMPT, "standalone.ssl.host", installType);
					props.put("ssl.host", host);
					final String certTypeChoice;
					int certOption = 1;
					// Simple installs take the certificate choice from standalone.use.ssl.cert;
					// true gives option 2 and anything else option 1.
					if(isSimpleInstall && installParams.containsKey("standalone.use.ssl.cert")) {
						certOption = (Boolean.parseBoolean((String) installParams.get("standalone.use.ssl.cert")) 
								? 2 : 1);
					}
					else {
						certTypeChoice = CERT_TYPE_PROMPT.prompt(console);
						certOption = PrimitiveTypes.valueOf(certTypeChoice, Integer.class);
					}
					// jks or autogenerated?
					if (certOption == 1) {
						// Option 1 stores empty certificate and key paths; any other option asks
						// for certificate and key file paths.
						props.put("ssl.cert", EMPTY);
						props.put("ssl.cert.key", EMPTY);
					} else {
						// pem files please
						if(props.getProperty("ssl.cert") != null)
							installParams.put("standalone.ssl.cert.path", props.getProperty("ssl.cert"));

						// A stored path, even an empty one, is copied into installParams first so
						// it becomes the offered default.
						final String ssl_cert = getValue(console, installParams, SSL_CERT_PROMPT, "standalone.ssl.cert.path", installType);
						
						if(props.getProperty("ssl.cert.key") != null)
							installParams.put("standalone.ssl.key.path", props.getProperty("ssl.cert.key"));
						final String ssl_key = getValue(console, installParams, SSL_CERT_KEY_PROMPT, "standalone.ssl.key.path", installType);
						props.put("ssl.cert", ssl_cert);
						props.put("ssl.cert.key", ssl_key);

					}
					// avoid possible mixed state
					props.remove("jetty.port");
					// The break keeps the HTTPS branch from falling into the HTTP cleanup below.
					break;
					}	
				// Option 1 and any unexpected number share the HTTP branch.
				case 1 :
				// default to http port
				default : {
						//httpPort configured in properties, put it to installParams and ask again
						if(!nullOrEmpty(props.getProperty("jetty.port")))
							installParams.put("standalone.http.port", props.getProperty("jetty.port"));

						// As in the HTTPS branch, the stored port becomes the default or, for a
						// simple install, the answer.
						final String httpValue =  getValue(console, installParams, HTTP_PORT_PROMPT, "standalone.http.port", installType);
						// Make sure the property is an Integer. throws NumberFormatException if it is not an Integer
						httpPort = PrimitiveTypes.valueOf(httpValue, Integer.class);
						// Removing every HTTPS key afterwards leaves props with a single scheme.
						props.put("jetty.port", httpValue);
						// cleanup, avoid mixed state
						props.remove("jetty.secure.port");
						props.remove("ssl.host");
						props.remove("ssl.cert");
						props.remove("ssl.cert.key");
					}
				}
				// After either branch, later runs skip the scheme prompt unless forced or both
				// ports are missing.
				props.put("standalone.scheme.do.not.prompt", "true");
		} 

		// Written before the parameter file and before the server starts, so the choices persist
		// even if startup fails.
		writeProperties(conf, STANDALONE_PROPERTIES, props);
		// Preserve params if -preserveParamFile is on the command line
		if (!preserveParamFile) {
			// The parameter file is rewritten from the final props unless the caller asked to keep
			// it unchanged.
			updateInstallProperties(props, installParams);
			writeInstallProperties(values, installParams);
		}

		// create the default users when the configuration requires it
		String configStatus = (String)installParams.get("config.status");
		// Users are created only when config.status is exactly REQUIRES_CONFIG and at least one
		// credential pair is complete.
		if(!nullOrEmpty(configStatus) && configStatus.equals("REQUIRES_CONFIG")) {
			List<String[]> userList = getUserList(installParams);
			if(!nullOrEmpty(userList)) {
				ModifyUser.createUsers(conf, userList);			
			}
		}	
		// Runs after the parameter file is written, and deletes only files whose creator value
		// matches.
		cleanup(values, installParams);
		
		// start embedded jetty
		final StandaloneJetty jetty = new StandaloneJetty(log, conf, props);
		// The server receives the same merged props that were just written to disk.
		jetty.start();
	}

	// Derives a context path from the archive name: "ords.war" gives "/ords", a name without a dot
	// is used whole, and ".hidden" keeps its leading dot because lastDot is 0, giving "/.hidden".
	protected String contextPath(final File war) {
		String name = war.getName();
		final int lastDot = name.lastIndexOf('.');
		if (lastDot > 0) {
			name = name.substring(0, lastDot);
		}
		return "/" + name;
	}

	// An explicit override always replaces the stored value; with a null override the stored value
	// stays, and defaultValue fills the key only when it is absent. For example, override null, no
	// stored value and default "/i" stores "/i".
	private void configure(final Properties props, final String name, final String override, String defaultValue) {
		if (override == null) {
			final String value = props.getProperty(name);
			if (value == null && defaultValue != null) {
				props.put(name, defaultValue);
			}
		} else {
			props.put(name, override);
		}
	}
	/**
	 * 
	 * @param values
	 * @return the install parameters
	 * @throws IOException if the parameter file can't be read
	 */
	private Properties getInstallParams(final Map<String, Object> values) throws IOException {
		// Parameters already parsed into the values map take precedence; a file is read only when
		// none are there.
		Properties installProps = (Properties)values.get("install.params");
		if(null == installProps) {
			// The default file name appends InstallConstants.INSTALL_PARAMS_XML directly to the
			// war folder path with no separator added here.
			String paramFileName = (String)values.get("parameterFile");
			if(nullOrEmpty(paramFileName))
				paramFileName = war.getParentFile().getPath() + InstallConstants.INSTALL_PARAMS_XML;
	
			// readProperties returns an empty set for a missing file, never null.
			installProps = readProperties(Files.file(paramFileName));
			if(null != installProps) {
				// Files with this creator value are treated as simple installs, so getValue
				// returns their values without prompting.
				String paramCreator = (String)installProps.get("file.creator");
				if(null != paramCreator && paramCreator.equals("sqldev")) 
					installProps.put("install.type", "simple");  
			}
		}
		return installProps;
	}
	
	// Returns at most two entries, each holding username, password and a role label; a pair is
	// skipped when either part is null or empty.
	private List<String[]> getUserList(Properties installParams) {
		List<String[]> users = new ArrayList<String[]>();
		String user = (String)installParams.get("ords.admin.username");
		String passwd = (String)installParams.get("ords.admin.password");
		if(!nullOrEmpty(user) && !nullOrEmpty(passwd)) {
			String[] userInfo = {user, passwd, "Listener Administrator"};
			users.add(userInfo);
		}

		user = (String)installParams.get("ords.sqldev.username");
		passwd = (String)installParams.get("ords.sqldev.password");
		if(!nullOrEmpty(user) && !nullOrEmpty(passwd)) {
			String[] userInfo = {user, passwd, "SQL Developer"};
			users.add(userInfo);
		}

		return users;
	}	
	
	// With no or empty parameters the user is always prompted. A missing or blank key is prompted
	// for and stored. A present key is returned as is for a simple install; otherwise it becomes
	// the prompt default and the answer replaces it.
	private String getValue( Console console, Properties installParams, Prompt prompter, String key, String installType) {
		String value;
		if(null == installParams || installParams.isEmpty())  {
			value = prompter.prompt(console);
		} else {
			value = (String) installParams.get(key);
			if(nullOrEmpty(value)) {
			     value = prompter.prompt(console);
			     installParams.put(key, value);
			} else {
				 if( null == installType || !installType.equals("simple")) {
					 prompter.setDefaultValue(value);
				     value = prompter.prompt(console);
				     installParams.put(key, value);
				 }
			}
		}
		return value;
	}
	
	// Mirrors the final props into parameter-file keys. A secure port takes precedence over a
	// plain one, and the keys of the unused scheme are removed so that the file describes a single
	// scheme.
	private void updateInstallProperties(Properties props, Properties installParams) {
		if((!nullOrEmpty(props) && (null != installParams))) {
			// prefer https
			if(!nullOrEmpty((String)props.get("jetty.secure.port"))) {
				installParams.put("standalone.use.https", "true");
				installParams.put("standalone.https.port", props.get("jetty.secure.port"));
				installParams.put("standalone.ssl.host", props.get("ssl.host"));
				// cert or generated?
				if(!nullOrEmpty((String)props.get("ssl.cert"))) {
					installParams.put("standalone.use.ssl.cert", "true");
					installParams.put("standalone.ssl.cert.path", props.get("ssl.cert"));
					installParams.put("standalone.ssl.key.path", props.get("ssl.cert.key"));
				}
				else {
					installParams.put("standalone.use.ssl.cert", "false");
					installParams.remove("standalone.ssl.cert.path");
					installParams.remove("standalone.ssl.key.path");
				}
				installParams.remove("standalone.http.port");
			}
			// http
			else if(!nullOrEmpty((String)props.get("jetty.port"))) {
				installParams.put("standalone.use.https", "false");
				installParams.put("standalone.http.port", props.get("jetty.port"));
				installParams.remove("standalone.https.port");
				installParams.remove("standalone.ssl.host");
				installParams.remove("standalone.ssl.cert.path");
				installParams.remove("standalone.ssl.key.path");
				installParams.remove("standalone.use.ssl.cert");
			}
			else {
				// Neither port is set, so the scheme keys are left as they were.
				log.severe("The scheme port (https/http) is missing.");
			}
			// An empty static path removes the key instead of storing a blank value.
			if(!nullOrEmpty((String)props.get("standalone.static.path"))) {
				installParams.put("standalone.static.images", props.get("standalone.static.path"));
			}
			else {
				installParams.remove("standalone.static.images");
			}
		}
	}
	
	// Nothing is written for a missing or empty parameter set. Files with the matching creator
	// value are always written to the default path next to the war, even when parameterFile names
	// another file.
	private void writeInstallProperties(Map<String, Object> values, Properties installProps) throws IOException {
		
		if(null != installProps && !installProps.isEmpty()) {
			String paramFileName = (String)values.get("parameterFile");
			String paramCreator = (String)installProps.get("file.creator");
			if(nullOrEmpty(paramFileName) || (null != paramCreator && paramCreator.equals("sqldev")))
				paramFileName = war.getParentFile().getPath() + InstallConstants.INSTALL_PARAMS_XML;
			
			// Only keys listed in InstallConstants.INSTALL_PARAM_SET survive; others are dropped
			// from the file.
			SortedProperties sortedProps = createInstallProperties(installProps);
			if(!nullOrEmpty(sortedProps)) {
				final File paramFile = Files.file(paramFileName);
				OutputStream out = null;
				try {
					out = outputStream(paramFile);
					// store with a null comment writes no comment text beyond what Properties adds
					// itself.
					sortedProps.store(out, null);
				} finally {
					close(out);
				}
			}
		}
    }
	
    // Returns null for null or empty input. For each known key, a whitespace-only value is dropped
    // if the key is optional and otherwise stored as "", a null value is dropped, and any other
    // value is copied unchanged.
    private static SortedProperties createInstallProperties(Properties installParams) {
    	SortedProperties props = null;
    	if(!nullOrEmpty(installParams)) {
    		props = new SortedProperties();
    		Iterator<String> iter = InstallConstants.INSTALL_PARAM_SET.iterator();
    		
    		while(iter.hasNext()) {
    			String key = iter.next();
    			String value = (String)installParams.get(key);
    			
	           if( (null != value && 0 == value.trim().length()) ) {
	        	   // blank optional parameters are left out, other blank ones are kept as empty
	        	   if(!InstallConstants.INSTALL_PARAM_OPTIONAL.contains(key)) {
	                        props.put(key, "");
	        	   }
	            } else if (null != value) {
	                props.put(key, value);
	            }
    		}
        }
		return props;
    }

	
	// A missing file yields an empty set, so callers never see null.
	private static Properties readProperties( File propFile)
			throws IOException {
		final Properties props = new Properties();
		if (propFile.exists()) {
			InputStream in = null;
			try {
				in = inputStream(propFile);
				props.load(in);

			} finally {
				close(in);
			}
		}
		return props;
	}

	// Overwrites the whole file with the given properties.
	private static void writeProperties(final File propFile,
			final Properties props) throws IOException {
		OutputStream out = null;
		try {
			out = outputStream(propFile);
			props.store(out, null);
		} finally {
			close(out);
		}
	}

	// The file name is resolved relative to owner, for example conf plus
	// standalone/standalone.properties.
	private static void writeProperties(final File owner, final String filename, final Properties props) throws IOException {
		writeProperties(file(owner, filename), props);
	}
	
	// Only parameter files with the matching creator value are deleted. The lower-case paramfile
	// key is checked first and parameterFile is the fallback; with neither set, nothing happens.
	private void cleanup(Map<String, Object> values, Properties installProps) throws IOException {

		if(null != installProps) {
			String paramCreator = (String)installProps.get("file.creator");
			if(null != paramCreator && paramCreator.equals("sqldev")) {
				// delete the param file specified in "paramfile" with sqldev
				String paramFile = (String)values.get("paramfile");
				if(nullOrEmpty(paramFile)) {
					paramFile = (String)values.get("parameterFile");
				}
				if(null != paramFile) {
					File sqldevFile = Files.file(paramFile);
					if(sqldevFile.exists()) {
						sqldevFile.delete();
					}
				}
			}
		}
	}
	
	// Built with no default value, so a blank answer is possible and is handled by execute as
	// do-not-prompt.
	private static final Prompt APEX_IMAGES 		= Prompt.prompt("PROMPT_APEX_IMAGES", null);
	private static final String APEX_PUBLIC_USER = "APEX_PUBLIC_USER";
	private static final String DEFAULT_DOC_ROOT			= "standalone/doc_root";
	// Offered as the default answer to the HTTP port prompt.
	private static final int DEFAULT_PORT 			= 8080;
	// Offered as the default answer to the HTTPS port prompt.
	private static final int DEFAULT_SECURE_PORT 	= 8443;
	private static final String EMPTY 				= "";
	private static final Prompt HTTP_PORT_PROMPT 		= Prompt.prompt("PROMPT_HTTP_PORT", Integer.toString(DEFAULT_PORT));
	private static final Prompt HTTPS_PORT_PROMPT 		= Prompt.prompt("PROMPT_HTTPS_PORT", Integer.toString(DEFAULT_SECURE_PORT));
	private static final Prompt SSL_CERT_PROMPT 		= Prompt.prompt("PROMPT_SSL_CERT", null, false);
	private static final Prompt SSL_CERT_KEY_PROMPT 	= Prompt.prompt("PROMPT_SSL_CERT_KEY", null, false);
	private static final Prompt SSL_HOST_PROMPT 		= Prompt.prompt("PROMPT_SSL_HOST", null, false);
	// Built with "1" and the values "1" and "2", matching the two certificate options that execute
	// handles.
	private static final Prompt CERT_TYPE_PROMPT		= Prompt.prompt("PROMPT_SSL_CERT_TYPE", "1", false, "1", "2");
	// Built with "1" and the values "1" and "2", matching HTTP and HTTPS in the scheme switch.
	private static final Prompt SCHEME_TYPE_PROMPT 	= Prompt.prompt("PROMPT_SCHEME_TYPE", "1", false, "1", "2");
	
	// Resolved relative to the configuration folder, both when read and when written.
	private static final String STANDALONE_PROPERTIES 		= "standalone/standalone.properties";

}
