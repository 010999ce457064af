/*
 * Holds a file-name conversion clause that must be NONE or a parenthesised list of quoted pairs.
 * The constructor rejects anything else with BadRequestException, so every instance holds a clause
 * that matched the pattern. getDirectories then splits that clause into its bare names.
 */
package oracle.dbtools.sdw.dba.pdb.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.http.errors.BadRequestException;

public class FileNameConversion {

	public FileNameConversion(String fileName) {
		Matcher matcher = PATTERN.matcher(fileName);
		if (matcher.find()) {
			this.filenameConversion = fileName;
		} else {
			throw new BadRequestException();
		}
	}

	public String toString() {
		return filenameConversion;
	}

	public String[] getDirectories() {
		String[] dirs = null;
		if (filenameConversion != null) {
			// Drops the parentheses and single quotes, then splits on commas. For example,
			// ('a','b','c','d') gives [a, b, c, d], and NONE gives [NONE]. A space next to a comma
			// stays in the part, so ('a', 'b') gives a and " b".
			String strippedOut = filenameConversion.replace("(", "").replace(")", "").replaceAll("'", "");
			dirs = strippedOut.split(",");
		}
		return dirs;
	}

	/**
	 * Accepts NONE, or a parenthesised, comma-separated list of quoted 'a','b' pairs whose quoted
	 * text holds no quote, newline or $.
	 */
	private static final Pattern PATTERN = Pattern.compile("^(NONE|\\((\\s?'[^'\\n\\$]+'\\s?,\\s?'[^'\\n\\$]+\\s?')(\\s?,(\\s?'[^'\\n\\$]+'\\s?,\\s?'[^'\\n\\$]+\\s?'))*\\))$");
	
	private String filenameConversion;
}
