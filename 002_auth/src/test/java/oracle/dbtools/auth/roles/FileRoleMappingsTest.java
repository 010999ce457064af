/*
 * Tests FileRoleMappings against a role-mapping.xml that the test writes in the Java properties
 * XML format, each key a role name or a * pattern and each value a comma-separated list of target
 * roles.
 */
package oracle.dbtools.auth.roles;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.dbtools.common.di.FallbackLog;

public class FileRoleMappingsTest {

	@Rule
	public TemporaryFolder conf = new TemporaryFolder();

	@Test
	public void mapsRolesFromRoleMappingFile() throws IOException {
		Path folder = conf.getRoot().toPath();
		Files.write(folder.resolve("role-mapping.xml"), Arrays.asList(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">",
				"<properties>",
				"<entry key=\"SQL Developer\">SQL Administrator, Auditor</entry>",
				"<entry key=\"Listener *\">Operator</entry>",
				"</properties>"), StandardCharsets.UTF_8);
		RoleMappings mappings = new FileRoleMappings(FallbackLog.log(), folder);
		// SQL Developer adds SQL Administrator and Auditor, Listener Administrator matches
		// 'Listener *' and adds Operator, and Guest matches nothing but is kept; sets are
		// compared, so order is not checked.
		assertEquals(new HashSet<String>(Arrays.asList("SQL Developer", "Listener Administrator", "Guest", "SQL Administrator",
				"Auditor", "Operator")),
				new HashSet<String>(mappings.mapRoles(Arrays.asList("SQL Developer", "Listener Administrator", "Guest"))));
	}

	@Test
	public void missingFileKeepsRoles() {
		// The empty temporary folder has no role-mapping.xml, so the roles must come back
		// unchanged.
		RoleMappings mappings = new FileRoleMappings(FallbackLog.log(), conf.getRoot().toPath());
		assertEquals(Collections.singleton("Guest"), new HashSet<String>(mappings.mapRoles(Arrays.asList("Guest"))));
	}
}
