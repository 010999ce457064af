/*
 * A Path subtype that adds no checks and prints the same stored text.
 */
package oracle.dbtools.sdw.dba.pdb.utils;

public class Filename extends Path {

	public Filename(String path) {
		super(path);
	}
	
	public String toString() {
		return super.toString();
	}
}
