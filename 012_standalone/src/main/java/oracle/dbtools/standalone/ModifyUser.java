package oracle.dbtools.standalone;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.auth.file.SSHA;

/**
 * Adds users to the {@code credentials} file of the configuration folder, in the form that the
 * file authenticator reads: {@code name;<salted SHA-512 hash>;role}.
 */
class ModifyUser {

	/**
	 * Adds each user, given as {@code {name, password, role}}, to {@code <conf>/credentials}. An
	 * entry of the same name is replaced; every other line is kept.
	 */
	static void createUsers(final File conf, final List<String[]> users) throws IOException {
		final Path credentials = conf.toPath().resolve(CREDENTIALS);
		final List<String> lines = new ArrayList<String>();
		if (Files.exists(credentials)) {
			lines.addAll(Files.readAllLines(credentials, StandardCharsets.UTF_8));
		}
		for (final String[] user : users) {
			final String entry = user[0] + FIELD_SEP;
			lines.removeIf(line -> line.startsWith(entry));
			lines.add(entry + SSHA.encode(user[1].toCharArray()) + FIELD_SEP + user[2]);
		}
		Files.createDirectories(conf.toPath());
		Files.write(credentials, lines, StandardCharsets.UTF_8);
	}

	private static final String CREDENTIALS = "credentials";
	private static final String FIELD_SEP = ";";
}
