/*
 * Defines the three constants COPY, NOCOPY and MOVE, with no fields.
 */
package oracle.dbtools.sdw.dba.pdb.utils;

public enum CopyAction {
	COPY, NOCOPY, MOVE;
}
