/*
 * Accepts a size written as UNLIMITED, or as digits with an optional K, M, G or T suffix, such as
 * 500M or 10240. Lowercase suffixes, spaces and decimals like 1.5G throw BadRequestException.
 */
package oracle.dbtools.sdw.dba.pdb.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.http.errors.BadRequestException;

public class StorageSize {

	public StorageSize(String storageSize) {
		Matcher matcher = PATTERN.matcher(storageSize);
		if (matcher.find()) {
			this.storage = storageSize;
		} else {
			throw new BadRequestException();
		}
	}

	public String toString() {
		return storage;
	}

	private static Pattern PATTERN = Pattern.compile("^(UNLIMITED|(\\d+[KMGT]?))$");
	
	private String storage;
}
