package oracle.dbtools.sdw.dba.pdb.utils;

public enum PDBStateOption {
	/**
	 * NORMAL prints as an empty string, and the others print their own name.
	 */
	IMMEDIATE("IMMEDIATE"), NORMAL(""), READ_ONLY("READ_ONLY"), READ_WRITE("READ_WRITE"), RESTRICTED("RESTRICTED");
	
	private String returningValue = "";
	PDBStateOption(String returningValue){
		this.returningValue = returningValue;
	}
	
	@Override
	public String toString() {
		return returningValue;
	}
}
