package oracle.dbtools.standalone;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.AuthenticationResult.Status;
import oracle.dbtools.auth.file.FileAuthenticator;
import oracle.dbtools.conf.ConfigurationMap;

public class ModifyUserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void createdUsersReplaceTheirOldEntriesAndLogIn() throws Exception {
		File conf = folder.newFolder("conf");
		File credentials = new File(conf, "credentials");
		Files.write(credentials.toPath(), Arrays.asList("# users", "admin;{SSHA-512}AAAA;Old Role", "other;{SSHA-512}AAAA;Role"));
		ModifyUser.createUsers(conf, Arrays.asList(new String[] { "admin", "secret", "Listener Administrator" },
				new String[] { "dev", "pässword", "SQL Developer" }));

		List<String> lines = Files.readAllLines(credentials.toPath(), StandardCharsets.UTF_8);
		assertEquals(Arrays.asList("# users", "other;{SSHA-512}AAAA;Role"), lines.subList(0, 2));
		assertEquals(4, lines.size());

		FileAuthenticator authenticator = new FileAuthenticator(conf.toPath(),
				new ConfigurationMap(Collections.<String, String>emptyMap()));
		AuthenticationResult admin = authenticator.authenticate(login("admin", "secret"));
		assertEquals(Status.VALID, admin.status());
		assertEquals(Arrays.asList("Listener Administrator"), admin.roles());
		assertEquals(Status.VALID, authenticator.authenticate(login("dev", "pässword")).status());
		assertEquals(Status.INVALID, authenticator.authenticate(login("admin", "Secret")).status());
	}

	private static CallbackHandler login(final String name, final String password) {
		return new CallbackHandler() {
			@Override
			public void handle(Callback[] callbacks) {
				for (Callback callback : callbacks) {
					if (callback instanceof NameCallback) {
						((NameCallback) callback).setName(name);
					} else if (callback instanceof PasswordCallback) {
						((PasswordCallback) callback).setPassword(password.toCharArray());
					}
				}
			}
		};
	}
}
