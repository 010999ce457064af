package oracle.dbtools.sdw.dba.pdb.utils;

public enum PDBStateOption {
	/**
	 * NORMAL prints as an empty string, READ_ONLY and READ_WRITE as the clause (with a space), and
	 * the others print their own name.
	 */
	IMMEDIATE("IMMEDIATE"), NORMAL(""), READ_ONLY("READ ONLY"), READ_WRITE("READ WRITE"), RESTRICTED("RESTRICTED");
	
	private String returningValue = "";
	PDBStateOption(String returningValue){
		this.returningValue = returningValue;
	}
	
	@Override
	public String toString() {
		return returningValue;
	}
}
