/*
 * Accepts a file path only if it is non-empty and has no quote or embedded newline. It must also
 * be either "." or pass FilePathSyntax.isValid with false as the second argument. Anything else
 * throws BadRequestException. Filename inherits this check unchanged.
 */
package oracle.dbtools.sdw.dba.pdb.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.util.FilePathSyntax;
import oracle.dbtools.http.errors.BadRequestException;

public class Path {

	public static Pattern PATTERN = Pattern.compile("^[^\"'\\n]+$");
	protected String path;
	
	public Path(String path) {
		
		Matcher matcher = PATTERN.matcher(path);
		if (matcher.find()){
			if("".equals(path) || ".".equals(path)  || FilePathSyntax.isValid(path, false))
				this.path=path;
			else 
			throw new BadRequestException();
		}else{
			throw new BadRequestException();
		}
	}

	public String toString() {
		return path;
	}

}
