/*
 * Runs FileAuthenticator against a credentials file in a temporary folder, feeding it credentials
 * through a handler built from an HTTP Basic value. Lock settings come from the global
 * configuration, and failures are counted in the process-wide LoginCache. All tests share that
 * state, and it is cleared after each one.
 */
package oracle.dbtools.auth.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.AuthenticationResult.Status;
import oracle.dbtools.cache.LoginCache;
import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.conf.ConfigurationMap;

public class FileAuthenticatorTest {

	@Rule
	public TemporaryFolder conf = new TemporaryFolder();

	@After
	public void reset() {
		GlobalConfiguration.set(null);
		// LOGIN_CACHE is static, so without this one test's failures for alice would count towards
		// the next test's lock.
		LoginCache.LOGIN_CACHE.invalidateAll();
	}

	@Test
	public void basicAuthentication() throws IOException {
		// The test expects the '#' line to define no user, the undecodable entry to be a known
		// user who never validates (INVALID, not UNKNOWN), and roles to be split at commas and
		// trimmed.
		FileAuthenticator authenticator = authenticator("# admins; only",
				"broken;not-a-hash;SQL Developer",
				"alice;" + SSHA.encode("s3cret".toCharArray()) + ";SQL Developer, Listener Administrator");

		AuthenticationResult good = authenticator.authenticate(basic("alice:s3cret"));
		assertEquals(Status.VALID, good.status());
		assertEquals("alice", good.user());
		assertEquals(Arrays.asList("SQL Developer", "Listener Administrator"), good.roles());

		assertEquals(Status.INVALID, authenticator.authenticate(basic("alice:wrong")).status());
		assertEquals(Status.INVALID, authenticator.authenticate(basic("broken:not-a-hash")).status());
		assertEquals(Status.UNKNOWN, authenticator.authenticate(basic("bob:s3cret")).status());
		assertEquals(Status.UNKNOWN, authenticator.authenticate(basic("# admins: only")).status());
	}

	@Test
	public void lockoutAfterAttempts() throws IOException {
		FileAuthenticator authenticator = authenticator("alice;" + SSHA.encode("s3cret".toCharArray()));
		// Each round must start at zero failures, and only the valid login that ends the previous
		// round clears alice's count. Otherwise fewer wrong passwords would already lock her and
		// an INVALID assertion would fail.
		for (int attempts = 1; attempts <= 3; attempts++) {
			settings(attempts, "600");
			for (int i = 0; i < attempts; i++) {
				assertEquals(Status.INVALID, authenticator.authenticate(basic("alice:wrong")).status());
			}
			// Locked: even the right password is refused.
			AuthenticationResult locked = authenticator.authenticate(basic("alice:s3cret"));
			assertEquals("attempts=" + attempts, Status.NOT_AUTHORIZED, locked.status());
			assertNull(locked.user());
			// Once the lock time has passed the right password works again.
			settings(attempts, "0");
			assertEquals(Status.VALID, authenticator.authenticate(basic("alice:s3cret")).status());
		}
	}

	@Test
	public void concurrentFailuresAllCount() throws Exception {
		FileAuthenticator authenticator = authenticator("alice;" + SSHA.encode("s3cret".toCharArray()));
		// With a limit of 50 and exactly 50 concurrent failures, the good password is refused only
		// if every failure was counted; one lost update leaves the login VALID.
		settings(50, "600");
		CountDownLatch start = new CountDownLatch(1);
		ExecutorService threads = Executors.newFixedThreadPool(50);
		for (int i = 0; i < 50; i++) {
			threads.submit(() -> {
				start.await();
				return authenticator.authenticate(basic("alice:wrong"));
			});
		}
		start.countDown();
		threads.shutdown();
		threads.awaitTermination(1, TimeUnit.MINUTES);
		assertEquals(Status.NOT_AUTHORIZED, authenticator.authenticate(basic("alice:s3cret")).status());
	}

	@Test
	public void successResetsFailureCount() throws IOException {
		FileAuthenticator authenticator = authenticator("alice;" + SSHA.encode("s3cret".toCharArray()));
		// With a limit of 2, a count that survived the first good login would reach 2 on the
		// second wrong password, and the last assertion would see NOT_AUTHORIZED.
		settings(2, "600");
		authenticator.authenticate(basic("alice:wrong"));
		assertEquals(Status.VALID, authenticator.authenticate(basic("alice:s3cret")).status());
		authenticator.authenticate(basic("alice:wrong"));
		assertEquals(Status.VALID, authenticator.authenticate(basic("alice:s3cret")).status());
	}

	private FileAuthenticator authenticator(String... lines) throws IOException {
		Path folder = conf.getRoot().toPath();
		Files.write(folder.resolve("credentials"), Arrays.asList(lines), StandardCharsets.UTF_8);
		return new FileAuthenticator(folder, new ConfigurationMap(new HashMap<String, String>()));
	}

	private static void settings(int attempts, String lockSeconds) {
		Map<String, String> values = new HashMap<String, String>();
		values.put("security.credentials.attempts", String.valueOf(attempts));
		values.put("security.credentials.lock.time", lockSeconds);
		GlobalConfiguration.set(new ConfigurationMap(values));
	}

	/**
	 * A handler answering from an HTTP Basic credential, as the request dispatcher does.
	 */
	private static CallbackHandler basic(String userColonPassword) {
		String header = "Basic " + Base64.getEncoder().encodeToString(userColonPassword.getBytes(StandardCharsets.UTF_8));
		// Decoding from index 6 skips 'Basic '; splitting at the first colon keeps any later
		// colons in the password.
		String decoded = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
		int colon = decoded.indexOf(':');
		// Other callbacks, such as IdentityDomainCallback, stay unanswered, so the domain remains
		// none.
		return (Callback[] callbacks) -> {
			for (Callback callback : callbacks) {
				if (callback instanceof NameCallback) {
					((NameCallback) callback).setName(decoded.substring(0, colon));
				} else if (callback instanceof PasswordCallback) {
					((PasswordCallback) callback).setPassword(decoded.substring(colon + 1).toCharArray());
				}
			}
		};
	}
}
