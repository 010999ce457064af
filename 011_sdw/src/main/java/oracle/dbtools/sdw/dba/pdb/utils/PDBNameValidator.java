/*
 * Keeps a name only if it starts with an ASCII letter followed by letters, digits or underscores.
 * For example, PDB_1 passes, while 1PDB or MY-PDB throw BadRequestException. toString returns the
 * name unchanged.
 */
package oracle.dbtools.sdw.dba.pdb.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.http.errors.BadRequestException;

public class PDBNameValidator {

	public PDBNameValidator(String pdbName) {
		Matcher matcher = PATTERN.matcher(pdbName);
		if (matcher.find()) {
			this.name = pdbName;
		} else {
			throw new BadRequestException();
		}
	}

	public String toString() {
		return name;
	}

	private static final Pattern PATTERN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*$");
	
	private String name;
}
