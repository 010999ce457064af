/*
 * Defines two constants, INCLUDING and KEEP, with no fields or methods.
 */
package oracle.dbtools.sdw.dba.pdb.utils;

public enum DatafileAction {
	INCLUDING, KEEP
}
