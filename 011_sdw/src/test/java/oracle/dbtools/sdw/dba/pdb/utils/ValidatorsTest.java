/*
 * Checks which strings each request validator takes and which it refuses. Each validator is passed
 * as a constructor reference. accepts needs every construction to return normally, while refuses
 * needs each one to throw BadRequestException. Storage sizes are case-sensitive: "500m" and
 * "unlimited" are refused.
 */
package oracle.dbtools.sdw.dba.pdb.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.util.function.Consumer;

import org.junit.Test;

import oracle.dbtools.http.errors.BadRequestException;

/**
 * The rules by which the database services accept the values of a request.
 */
public class ValidatorsTest {

	@Test
	public void namesPasswordsAndSizes() {
		accepts(PDBNameValidator::new, "PDB1", "pdb_2", "P");
		refuses(PDBNameValidator::new, "1PDB", "_PDB", "PDB-1", "PDB\"", "");
		accepts(PasswordValidator::new, "s3cr#t pass", "$ecret");
		refuses(PasswordValidator::new, "a\"b", "a'b", "a\nb", "");
		accepts(SchemaNameValidator::new, "admin", "C##ADMIN");
		refuses(SchemaNameValidator::new, "ad\"min", "");
		accepts(StorageSize::new, "UNLIMITED", "500M", "2G", "1024");
		refuses(StorageSize::new, "500m", "M", "1.5G", "unlimited");
	}

	@Test
	public void fileNameConversionsArePairsOfQuotedNames() {
		accepts(FileNameConversion::new, "NONE", "('/u01/a/','/u01/b/')", "('/a/','/b/','/c/','/d/')", "( '/a/' , '/b/')");
		// The refused values include a lowercase none, an odd count of names, a missing comma
		// between two names and a list without parentheses.
		refuses(FileNameConversion::new, "none", "('/a/')", "('/a/','/b/','/c/')", "('/a/','/b/''/c/','/d/')", "('/a/','/b/$')",
				"'/a/','/b/'");
		// The quoted names come back in their order, without their quotes.
		assertArrayEquals(new String[] { "/a/", "/b/", "/c/", "/d/" }, new FileNameConversion("('/a/','/b/','/c/','/d/')").getDirectories());
	}

	@Test
	public void pathsAreWithoutQuotes() {
		accepts(Path::new, "/u01/app/oracle/", ".", "pdb1.xml");
		refuses(Path::new, "/u01/a'b", "/u01/\"x\"", "/u01/\nx");
	}

	private static void accepts(Consumer<String> validator, String... values) {
		for (String value : values) {
			validator.accept(value);
		}
	}

	private static void refuses(Consumer<String> validator, String... values) {
		for (String value : values) {
			try {
				validator.accept(value);
				// fail throws AssertionError, which the catch below does not take, so an accepted
				// value fails the test.
				fail("accepted: " + value);
			} catch (BadRequestException e) {
				// refused
			}
		}
	}
}
