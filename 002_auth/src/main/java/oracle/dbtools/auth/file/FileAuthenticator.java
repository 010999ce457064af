/*
 * Authenticates users against a credentials file that is read once, at construction, into a
 * name-keyed map; later edits to the file are not seen by an existing instance. For each request,
 * `authenticate` gets the name, password and identity domain through one callback round. It checks
 * the password against the stored entry and, when an attempt limit is configured, passes the
 * outcome to `handleLoginAttempts`. That method keeps a per-name failure count and lock timestamp
 * in the shared `LoginCache`, and can override even a correct password while the name is locked.
 */
package oracle.dbtools.auth.file;

import com.google.common.cache.Cache;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.AuthenticatorBase;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.domain.IdentityDomainCallback;
import oracle.dbtools.cache.LoginCache;
import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Authenticates users with information stored in `credentials` file
 *
 */
@Provides
public class FileAuthenticator extends AuthenticatorBase implements Authenticator {
	/**
	 * Keyed by the first field of each line; if a name appears twice, the later line replaces the
	 * earlier one.
	 */
	private final Map<String,FileUser> users;
	
	/**
	 * Matches lines whose first non-blank character is `#`.
	 */
	private static final String COMMENT = "^\\s*#.*$";
	
	private static final String CREDENTIALS = "credentials";
	
	private static final String FIELD_SEP = ";";
	
	private static final String GROUP_SEP = ",";
	
	private static final String SECURITY_FILE_CREDENTIALS = "security.credentials.file";
	
	private static final String MAX_ATTEMPTS = "security.credentials.attempts";
	private static final String LOCK_TIME = "security.credentials.lock.time";


	@Inject
	public FileAuthenticator(@Named("conf-folder") Path confFolder, Configuration conf) {
		Path credentials = confFolder.resolve(CREDENTIALS);
		String credentialsPath = conf.get(SECURITY_FILE_CREDENTIALS);
		if (credentialsPath != null) {
			// A configured path is used as given, not resolved against the configuration folder.
			credentials = confFolder.getFileSystem().getPath(credentialsPath);
		}
		this.users = read(credentials);
	}

	@Override
	public AuthenticationResult authenticate(final CallbackHandler callbackHandler) {		
		// Create callbacks
		NameCallback nameCallback = new NameCallback("username"); 
		PasswordCallback passwordCallback = new PasswordCallback("password", false);
		IdentityDomainCallback domainCallback = new IdentityDomainCallback();
		Callback[] callbacks = new Callback[] {nameCallback, passwordCallback, domainCallback};
		
		// Perform callbacks
		try {
			callbackHandler.handle(callbacks);
		} catch (IOException e) {
			throw wrap(e);
		} catch (UnsupportedCallbackException e) {
			throw wrap(e);
		}
		IdentityDomain identityDomain = domainCallback.getIdentityDomain();
		String name = nameCallback.getName();
		char[] pwd = passwordCallback.getPassword();
		// Names absent from the file return `unknown` before any attempt counting, so they never
		// enter the lockout cache.
		FileUser user = users.get(name);
		if (user == null) {
			return AuthenticationResult.unknown();
		}
		boolean valid = user.validate(pwd);

		// Read on every call; the default of -1, or any value of zero or less, turns lockout off,
		// and a non-numeric value throws `NumberFormatException`.
		Integer maxCount = Integer.parseInt(GlobalConfiguration.globalConfiguration().get(MAX_ATTEMPTS, "-1"));
		if (maxCount > 0) {
			AuthenticationResult maxLoginResult = handleLoginAttempts(name, valid, maxCount);
			// A non-null result means the name is locked, and it is returned even if the password
			// was correct.
			if (maxLoginResult != null) {
				return maxLoginResult;
			}
		}
		
		if (valid) {
			// find groups
			return AuthenticationResult.valid(user.name()).add(user.roles()).identityDomain(identityDomain).build();
		} else {
			// Invalid password
			return AuthenticationResult.invalid();		
		}
	}

	
	/* Keep Track of unsuccessful login attempts; one caller at a time, as the cache is shared */
	private static synchronized AuthenticationResult
			handleLoginAttempts(String name, boolean valid, Integer maxCount) {

		Cache<Object, Object> loginCache = LoginCache.LOGIN_CACHE;
		// Each entry holds the failure count and the time in milliseconds at which the count
		// reached the limit, or -1 while it is below.
		Pair<Integer, Long> matchingCacheEntry = (Pair<Integer, Long>) loginCache.getIfPresent(name);
		// Configured in seconds; the default 600 gives 600000 ms.
		Long minLockTime = Long.parseLong(GlobalConfiguration.globalConfiguration().get(LOCK_TIME, "600")) * 1000;

		if (matchingCacheEntry != null) {
			Integer count = matchingCacheEntry.first();
			if (count >= maxCount) { // this means it has exceeded the max count, hence user is locked
				Long invalidatedOn = matchingCacheEntry.second();

				Long now = System.currentTimeMillis();
				Long difference = now - invalidatedOn;

				// With a limit of 3 and an entry of (3, t), any attempt before t + lock time is
				// refused without a further count.
				if (difference < minLockTime) {
					return AuthenticationResult.notAuthorized(null);
				} else {
					// The lock has expired, so counting restarts from zero before the current
					// attempt is applied below.
					loginCache.put(name, Pair.pair(1, -1L));
					count = 0;
				}
			}

			if (valid) {
				loginCache.invalidate(name);
			} else {
				Integer newCount = count + 1;
				Long timestamp = -1L;
				// With a limit of 3, failures store (1,-1), then (2,-1), then (3,now), and that
				// last timestamp starts the lock.
				if (newCount >= maxCount) {
					timestamp = System.currentTimeMillis();
				}

				loginCache.put(name, Pair.pair(newCount, timestamp));
			}
		} else {
			if (!valid) {
				// First recorded failure; with a limit of 1 the name is locked at once.
				loginCache.put(name, Pair.pair(1, 1 >= maxCount ? System.currentTimeMillis() : -1L));
			} // no need to do anything if the user provided correct credentials on the first attempt
		}

		// Null tells the caller to return its normal valid or invalid result.
		return null;		
	}
	
	/** Read all user entries from a file */
	private static Map<String,FileUser> read(Path file) {
		HashMap<String,FileUser> users = new HashMap<String,FileUser>();
		// A missing file gives an empty map, so every name is then `unknown`.
		if (Files.exists(file)) {
			try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				for(String line = reader.readLine(); null != line; line = reader.readLine()) {
					if (line.matches(COMMENT))
						continue;
					String[] parts = line.split(FIELD_SEP);
					// Skips blank lines and lines with no password field.
					if (parts.length < 2) {
						continue;
					}
					String name = parts[0];
					byte[] hash = new byte[64];
					// Stores the returned salt and the 64-byte array passed in, as the user's
					// hash.
					byte[] salt = SSHA.decode(parts[1], hash);
					String[] groups = new String[0];
					if (parts.length > 2) {
						groups = parts[2].split(GROUP_SEP);
						for(int i = 0; i < groups.length; i++) {
							// Group names are trimmed, but the user name is kept exactly as
							// written.
							groups[i] = groups[i].trim();
						}
					}
					users.put(name, new FileUser(name, salt, hash, groups));
				}
			} catch (IOException ioe) {
				// If there's a problem just return the entries read so far
			}
		}
		// Also returned after a read error, holding only the lines read before it.
		return users;
	}

}
