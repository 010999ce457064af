/*
 * Accepts a non-empty password with no single quote, no double quote and no embedded newline.
 * Anything else throws BadRequestException. toString gives the accepted value back.
 */
package oracle.dbtools.sdw.dba.pdb.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.http.errors.BadRequestException;

public class PasswordValidator {

	public PasswordValidator(String pass) {
		Matcher matcher = PATTERN.matcher(pass);
		if (matcher.find()) {
			this.password = pass;
		} else {
			throw new BadRequestException();
		}
	}

	public String toString() {
		return password;
	}

	private static Pattern PATTERN = Pattern.compile("^[^\"'\\n]+$");
	
	private String password;
}
