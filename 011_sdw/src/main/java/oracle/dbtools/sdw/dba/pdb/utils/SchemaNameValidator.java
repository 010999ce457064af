/*
 * Checks a schema name with the same rule as passwords and paths: non-empty, with no single or
 * double quote and no embedded newline, otherwise BadRequestException. The case of the name is
 * kept as given.
 */
package oracle.dbtools.sdw.dba.pdb.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.http.errors.BadRequestException;

public class SchemaNameValidator {

	public SchemaNameValidator(String schemaName) {
		Matcher matcher = PATTERN.matcher(schemaName);
		if (matcher.find()){
			this.name=schemaName;
		}else{
			throw new BadRequestException();
		}
	}

	public String toString() {
		return name;
	}

	private static Pattern PATTERN = Pattern.compile("^[^\"'\\n]+$");
	
	private String name;
}
