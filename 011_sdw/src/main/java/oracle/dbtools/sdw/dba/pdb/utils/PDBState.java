package oracle.dbtools.sdw.dba.pdb.utils;

/**
 * Open or Close PDB
 *
 */
public enum PDBState {
	/**
	 * Prints as OPEN or CLOSE, since toString is not overridden.
	 */
	OPEN, CLOSE
}
