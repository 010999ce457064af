/*
 * Generates SQL and PL/SQL text for changing the state of pluggable databases and for cloning,
 * creating, dropping, plugging and unplugging them; it executes none of the generated statements.
 * Each script generator checks its required arguments and throws BadRequestException when one is
 * missing. It then builds the statements in StringBuilders and passes groups of EXECUTE IMMEDIATE
 * lines to wrapPLSQLBlock, which adds BEGIN/END and a "/" terminator, or to wrapException, which
 * makes a single step ignore its errors. The keystore helpers are reused by the clone, create,
 * plug and unplug scripts, placed between ALTER SESSION SET CONTAINER switches. The connection
 * given to the constructor is the only instance state, used for V$PDBS lookups and database
 * version checks.
 */
package oracle.dbtools.sdw.dba.pdb.utils;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.http.errors.BadRequestException;

/**
 * Builds pluggable-database administration scripts as text. Only the clone, drop and unplug scripts
 * read current PDB state through conn. Every unit in the output ends with a "/" line.
 */
public class PDBScriptGenerator {
	
	/**
	 * Stores the connection without using it, so construction never touches the database. Only the
	 * clone, drop and unplug scripts query through it, and this class never closes it.
	 */
	public PDBScriptGenerator(final Connection conn) {
		this.conn = conn;
	}
	
	/**
	 * Produces a single ALTER statement and needs no database access. For example, with option
	 * NORMAL the result is the PDB name in double quotes, then the target state, then a newline
	 * and a "/" line.
	 */
	public String getChangePDBStateScript(final PDBNameValidator pdbName, final PDBState targetState, final PDBStateOption option) {
		final StringBuilder result = new StringBuilder();
		
		if (pdbName == null ||
				targetState == null ||
				option == null) throw new BadRequestException();

		result.append("ALTER PLUGGABLE DATABASE \"");
		result.append(pdbName.toString());
		result.append("\" ");
		result.append(targetState.toString());
		
		// NORMAL means no extra clause; any other option's text is appended after a space.
		if (!PDBStateOption.NORMAL.equals(option)) {
			result.append(" ");
			result.append(option.toString());
		}
		
		result.append(NL);
		result.append("/");
		result.append(NL);
		
		return result.toString();
	}
	
	/**
	 * Clones sourcePDB into pdbName. The steps run in this order: put the source into OPEN READ
	 * ONLY if needed, handle TDE keys in the source, save state for a sparse clone, create the
	 * PDB, restore the source's earlier state, open the clone, and then handle TDE keys in the
	 * clone. Throws SQLException if the state lookup or the metadata calls fail.
	 */
	public String getClonePDBScript(final PDBNameValidator pdbName, final PDBNameValidator sourcePDB, final Path sparseClonePath, final FileNameConversion filenameConversion, final boolean unlimitedStorage, final boolean reuseTempFile, final StorageSize totalSize,
			final StorageSize tempSize, final PasswordValidator tdePassword, final Path tdeExportPath) throws SQLException{
		// Fifteen characters drawn from 36 letters and digits. This is used as the export and
		// import secret only on the pre-12.2 path, where the same value has to appear in both the
		// export and the import statements.
		String tdeSecret = getRandomString(15);
		String sourcePDBState = null;
		String sourcePDBOption = null;
		String keyStoreClause = "";
		
		final StringBuilder result = new StringBuilder();
		
		// Validation
		if (pdbName == null ||
				sourcePDB == null ||
				filenameConversion == null ||
				(!unlimitedStorage && (totalSize == null || tempSize == null)) ||
				(tdePassword != null && tdeExportPath == null)) throw new BadRequestException();			
		
		// A null pair means that V$PDBS returned no usable row for the source name, so the clone
		// is rejected rather than built on an unknown state.
		final Pair<String, String> statePair = getPDBState(sourcePDB);
		
		if (statePair == null) throw new BadRequestException();
		
		sourcePDBState = statePair.first();
		sourcePDBOption = statePair.second();
		
		// The major and minor versions pick the TDE key transfer method below. For example, 12.1
		// takes the export/import path, while 12.2 or 19.x uses a KEYSTORE clause on CREATE.
		final int DBMajorVersion = conn.getMetaData().getDatabaseMajorVersion();
		final int DBMinorVersion = conn.getMetaData().getDatabaseMinorVersion();
		
		// The source has to be open read only for the clone. A source that is already OPEN with
		// option READ ONLY skips this step. A restricted source reports option RESTRICTED, so it
		// is closed and reopened here like any other state.
		if (!"OPEN".equals(sourcePDBState) || !"READ ONLY".equals(sourcePDBOption)) {
			final StringBuilder openReadOnlyBlock = new StringBuilder();
			
			// A closed source only needs the OPEN READ ONLY step; an open one is closed first so
			// that it can be reopened in read-only mode.
			if ("OPEN".equals(sourcePDBState)) {
				openReadOnlyBlock.append("EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"");
				openReadOnlyBlock.append(sourcePDB.toString());
				openReadOnlyBlock.append("\" CLOSE IMMEDIATE';");
				openReadOnlyBlock.append(NL);
			}
			
			openReadOnlyBlock.append("EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"");
			openReadOnlyBlock.append(sourcePDB.toString());
			openReadOnlyBlock.append("\" OPEN READ ONLY';");
			
			result.append(wrapPLSQLBlock(openReadOnlyBlock.toString()));
		}
		
		// The keystore is opened in the root, the session moves into the source PDB, the keystore
		// is opened there as well, and then the session returns to CDB$ROOT.
		if (tdePassword != null) {
			final StringBuilder exportKeyBlock = new StringBuilder();
			
			result.append(wrapPLSQLBlock(getOpenTDEKeystoreScript(tdePassword)));
			result.append("ALTER SESSION SET CONTAINER=\"");
			result.append(sourcePDB.toString());
			result.append("\"");
			result.append(NL);
			result.append("/");
			result.append(NL);
			
			// On 12.2 and later this block holds only the keystore-open steps, because the keys
			// travel through the KEYSTORE clause instead of an export file.
			exportKeyBlock.append(getOpenTDEKeystoreScript(tdePassword));
			
			// Inside the dynamic statement literal, doubled single quotes around the export path
			// become one quoted string when the statement is executed.
			if (DBMajorVersion < 12 || (DBMajorVersion == 12 && DBMinorVersion < 2)) {
				exportKeyBlock.append(NL);
				exportKeyBlock.append("EXECUTE IMMEDIATE 'ADMINISTER KEY MANAGEMENT EXPORT ENCRYPTION KEYS WITH SECRET \"");
				exportKeyBlock.append(tdeSecret.toString());
				exportKeyBlock.append("\" TO ''");
				exportKeyBlock.append(tdeExportPath.toString());
				exportKeyBlock.append("'' IDENTIFIED BY \"");
				exportKeyBlock.append(tdePassword.toString());
				exportKeyBlock.append("\"';");
			} else {
				// Kept outside the CREATE text until the clause is appended. It stays empty when
				// there is no TDE password or on pre-12.2 databases.
				keyStoreClause = "KEYSTORE IDENTIFIED BY \""+ tdePassword +"\"";
			}
			
			result.append(wrapPLSQLBlock(exportKeyBlock.toString()));
			result.append("ALTER SESSION SET CONTAINER=CDB$ROOT");
			result.append(NL);
			result.append("/");
			result.append(NL);
		}
		
		// For a sparse (snapshot) clone, SAVE STATE is issued on the source before the CREATE.
		if (sparseClonePath != null) {
			result.append("ALTER PLUGGABLE DATABASE \""+sourcePDB.toString()+"\" SAVE STATE");
			result.append(NL);
			result.append("/");
			result.append(NL);
		}
		
		final StringBuilder createPDBBlock = new StringBuilder();
		
		createPDBBlock.append("EXECUTE IMMEDIATE 'CREATE PLUGGABLE DATABASE \"");
		createPDBBlock.append(pdbName.toString());
		createPDBBlock.append("\" FROM \"");
		createPDBBlock.append(sourcePDB.toString());
		createPDBBlock.append("\"");
		
		// A snapshot copy writes its files under sparseClonePath through CREATE_FILE_DEST.
		if (sparseClonePath != null) {
			createPDBBlock.append(NL);
			createPDBBlock.append(T);
			createPDBBlock.append("CREATE_FILE_DEST=\"" +sparseClonePath.toString()+ "\" SNAPSHOT COPY");	
		}
		
		createPDBBlock.append(NL);
		createPDBBlock.append(T);
		createPDBBlock.append("STORAGE ");
		
		if (unlimitedStorage) {
			createPDBBlock.append("UNLIMITED");
		}
		else {
			createPDBBlock.append("( MAXSIZE ");
			createPDBBlock.append(totalSize.toString());
			createPDBBlock.append(" MAX_SHARED_TEMP_SIZE ");
			createPDBBlock.append(tempSize.toString());
			createPDBBlock.append(" )");
		}
		
		if (reuseTempFile) { 
			createPDBBlock.append(NL);
			createPDBBlock.append(T);
		    createPDBBlock.append("TEMPFILE REUSE");
		}
		
		createPDBBlock.append(NL);
		createPDBBlock.append(T);
		createPDBBlock.append("FILE_NAME_CONVERT=");
		// Any single quote in the conversion text is doubled, because the whole CREATE statement
		// sits inside an EXECUTE IMMEDIATE '...' literal; for example, 'a' becomes ''a''.
		createPDBBlock.append(filenameConversion.toString().replaceAll("'", "''"));
		
		if (keyStoreClause.length() > 0) {
			createPDBBlock.append(NL);
			createPDBBlock.append(T);
			createPDBBlock.append(keyStoreClause);
		}
		
		// Closes the EXECUTE IMMEDIATE literal that was opened at the start of the CREATE text.
		createPDBBlock.append("';");
		
		result.append(wrapPLSQLBlock(createPDBBlock.toString()));
		
		// Uses the same condition as the opening step, so the source is only reset if it was
		// changed. It is closed in every case, ignoring errors, and left closed if it was closed
		// before.
		if (!"OPEN".equals(sourcePDBState) || !"READ ONLY".equals(sourcePDBOption)) {
			final StringBuilder resetStateBlock = new StringBuilder();
			
			resetStateBlock.append(wrapException("EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \""+ sourcePDB.toString() +"\" CLOSE IMMEDIATE';"));
			
			// This reopens the source in its recorded option. For example, OPEN_MODE READ WRITE
			// gives "OPEN READ WRITE", and a restricted source gives "OPEN RESTRICTED".
			if ("OPEN".equals(sourcePDBState)) {
				resetStateBlock.append(wrapException("EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \""+ sourcePDB.toString() +"\" OPEN "+ sourcePDBOption +"';"));
			}
			
			result.append(wrapPLSQLBlock(resetStateBlock.toString()));
		}
		
		result.append("ALTER PLUGGABLE DATABASE \"");
		result.append(pdbName.toString());
		result.append("\" OPEN READ WRITE");
		result.append(NL);
		result.append("/");
		result.append(NL);
		
		// Moves into the new clone to handle its keys and then returns to CDB$ROOT. After that,
		// the keystore is closed and the clone is closed and reopened.
		if (tdePassword != null) {
			result.append("ALTER SESSION SET CONTAINER=\"");
			result.append(pdbName.toString());
			result.append("\"");
			result.append(NL);
			result.append("/");
			result.append(NL);
			
			StringBuilder importTDEKeyBlock = new StringBuilder();
			
			// Pre-12.2 only: imports the keys exported earlier, using the same tdeSecret and path.
			// On later versions the builder is still empty at this point, so only the container
			// switches and the final block are emitted.
			if (DBMajorVersion < 12 || (DBMajorVersion == 12 && DBMinorVersion < 2)) {
				importTDEKeyBlock.append(getOpenTDEKeystoreScript(tdePassword));
				importTDEKeyBlock.append(NL);
				importTDEKeyBlock.append("EXECUTE IMMEDIATE 'ADMINISTER KEY MANAGEMENT IMPORT ENCRYPTION KEYS WITH SECRET \"");
				importTDEKeyBlock.append(tdeSecret.toString());
				importTDEKeyBlock.append("\" FROM ''");
				importTDEKeyBlock.append(tdeExportPath.toString());
				importTDEKeyBlock.append("'' IDENTIFIED BY \"");
				importTDEKeyBlock.append(tdePassword.toString());
				importTDEKeyBlock.append("\" WITH BACKUP';");
				
				// Replaces the builder with the wrapped block, so that the statements that follow
				// are appended outside its BEGIN/END.
				importTDEKeyBlock = new StringBuilder(wrapPLSQLBlock(importTDEKeyBlock.toString()));
			}
			
			importTDEKeyBlock.append("ALTER SESSION SET CONTAINER=CDB$ROOT");
			importTDEKeyBlock.append(NL);
			importTDEKeyBlock.append("/");
			importTDEKeyBlock.append(NL);
			
			// The keystore is closed and the clone is closed and reopened READ WRITE inside one
			// block. Only the CLOSE IDENTIFIED BY and the V$ENCRYPTION_WALLET query from the
			// helper ignore their own errors.
			importTDEKeyBlock.append(wrapPLSQLBlock(
					new StringBuilder()
					.append(getOpenTDEAutoKeystoreScript(tdePassword))
					.append(NL)
					.append("EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"")
					.append(pdbName.toString())
					.append("\" CLOSE IMMEDIATE';")
					.append(NL)
					.append("EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"")
					.append(pdbName.toString())
					.append("\" OPEN READ WRITE';")
					.toString()
					));
			
			result.append(importTDEKeyBlock.toString());
		}
		
		return result.toString();
	}
	
	/**
	 * Creates an empty PDB with an admin user, opens it READ WRITE and, if tdePassword is given,
	 * sets a master key in it. This needs no database access.
	 */
	public String getCreatePDBScript(final PDBNameValidator pdbName, final SchemaNameValidator adminUsername, final PasswordValidator adminPassword, final FileNameConversion filenameConversion, final boolean unlimitedStorage, final boolean reuseTempFile, final StorageSize totalSize,
			final StorageSize tempSize, final PasswordValidator tdePassword) {
		
		// Validation
		if (pdbName == null || 
				adminUsername == null || 
				adminPassword == null || 
				filenameConversion == null || 
				(!unlimitedStorage && (totalSize == null || tempSize == null))) throw new BadRequestException();
		
		StringBuilder script = new StringBuilder();
		
		// The keystore-open statements come first, in the same block as the CREATE. If the
		// unwrapped OPEN step fails, the CREATE in that block does not run.
		if (tdePassword != null) {
			script.append(getOpenTDEKeystoreScript(tdePassword));
		}
		
		// This leading newline is also indented by wrapPLSQLBlock, so the CREATE line is indented
		// one tab deeper than the keystore lines.
		script.append(NL);
		script.append(T);
		script.append("EXECUTE IMMEDIATE 'CREATE PLUGGABLE DATABASE \"");
		script.append(pdbName.toString());
		script.append("\"");
		script.append(NL);
		script.append(T);
		script.append(T);
		script.append("ADMIN USER \"");
		script.append(adminUsername.toString());
		script.append("\" IDENTIFIED BY \"");
		script.append(adminPassword.toString());
		script.append("\"");
		script.append(NL);
		script.append(T);
		script.append(T);
		script.append("STORAGE ");
		
		if (unlimitedStorage) {
			script.append("UNLIMITED");
		}
		else {
			script.append("( MAXSIZE ");
			script.append(totalSize.toString());
			script.append(" MAX_SHARED_TEMP_SIZE ");
			script.append(tempSize.toString());
			script.append(" )");
		}
		
		if (reuseTempFile) {
			script.append(NL);
			script.append(T);
			script.append(T);
			script.append("TEMPFILE REUSE");
		}
		
		script.append(NL);
		script.append(T);
		script.append(T);
		script.append("FILE_NAME_CONVERT=");
		// As in the clone script, single quotes are doubled because the CREATE text is inside an
		// EXECUTE IMMEDIATE literal.
		script.append(filenameConversion.toString().replaceAll("'", "''"));
		script.append("';");
		
		script.append(NL);
		
		// The block ends here; the OPEN and the TDE steps below are separate units.
		script = new StringBuilder(wrapPLSQLBlock(script.toString()));
		
		// Open the new PDB
		script.append("ALTER PLUGGABLE DATABASE \"");
		script.append(pdbName.toString());
		script.append("\" OPEN READ WRITE");
		script.append(NL);
		script.append("/");
		script.append(NL);
		
		final StringBuilder keyScript = new StringBuilder();
		
		// The master key has to be set inside the new PDB, so the session switches into it and
		// back to CDB$ROOT afterwards.
		if (tdePassword != null) {
			script.append("ALTER SESSION SET CONTAINER=\"");
			script.append(pdbName.toString());
			script.append("\"");
			script.append(NL);
			script.append("/");
			script.append(NL);
			
			keyScript.append(getOpenTDEKeystoreScript(tdePassword));
			keyScript.append(NL);
			keyScript.append(T);
			keyScript.append("EXECUTE IMMEDIATE 'ADMINISTER KEY MANAGEMENT SET KEY IDENTIFIED BY \"");
			// Single quotes in the password are doubled here because it sits inside the dynamic
			// statement literal.
			keyScript.append(tdePassword.toString().replaceAll("'", "''"));
			keyScript.append("\" WITH BACKUP';");
			
			script.append(wrapPLSQLBlock(keyScript.toString()));
			
			script.append("ALTER SESSION SET CONTAINER=CDB$ROOT");
			script.append(NL);
			script.append("/");
			script.append(NL);
			
			// The keystore is closed once the key has been set, with errors in either step
			// ignored.
			script.append(wrapPLSQLBlock(getOpenTDEAutoKeystoreScript(tdePassword)));
		}
		
		return script.toString();
	}
	
	/**
	 * Needs a live connection for the state lookup and throws SQLException if that lookup fails.
	 */
	public String getDropPDBScript(final PDBNameValidator pdbName, final DatafileAction datafileAction) throws SQLException {
		String pdbState = null;
		final StringBuilder result = new StringBuilder();
		
		// Validation
		if (pdbName == null || 
				datafileAction == null) throw new BadRequestException();
		
		// An open PDB is closed before the drop; with no matching row nothing is closed.
		final Pair<String, String> statePair = getPDBState(pdbName);
		if (statePair != null) pdbState = statePair.first();
		
		if ("OPEN".equals(pdbState)) {
			result.append("EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"");
			result.append(pdbName.toString());
			result.append("\" CLOSE IMMEDIATE';");
			result.append(NL);
		}
		
		result.append("EXECUTE IMMEDIATE 'DROP PLUGGABLE DATABASE \"");
		result.append(pdbName.toString());
		result.append("\" ");
		result.append(datafileAction.toString());
		result.append(" DATAFILES';");
		result.append(NL);
		
		// The optional CLOSE and the DROP run in one block, so a failed CLOSE stops the DROP.
		return wrapPLSQLBlock(result.toString());
		
	}
	
	/**
	 * Returns bare statements with no trailing "/", for callers to wrap or embed. Each of the two
	 * steps ignores its own errors.
	 */
	public String getOpenTDEAutoKeystoreScript(final PasswordValidator tdePassword) {
		final StringBuilder result = new StringBuilder();
		
		result.append(wrapException("EXECUTE IMMEDIATE 'ADMINISTER KEY MANAGEMENT SET KEYSTORE CLOSE IDENTIFIED BY \""+ tdePassword.toString() +"\"';"));
		result.append(NL);
		// Runs the wallet query as dynamic SQL, with any error discarded.
		result.append(wrapException("EXECUTE IMMEDIATE 'SELECT * FROM V$ENCRYPTION_WALLET';"));
		result.append(NL);

		return result.toString();
	}
	
	/**
	 * Returns loose statements meant to be embedded in a larger block or passed to wrapPLSQLBlock.
	 * The two CLOSE attempts ignore their errors, for example when the keystore is already closed.
	 */
	public String getOpenTDEKeystoreScript(final PasswordValidator tdePassword) {
		final StringBuilder result = new StringBuilder();
		
		result.append(wrapException("EXECUTE IMMEDIATE 'ADMINISTER KEY MANAGEMENT SET KEYSTORE CLOSE';"));
		result.append(NL);
		result.append(wrapException("EXECUTE IMMEDIATE 'ADMINISTER KEY MANAGEMENT SET KEYSTORE CLOSE IDENTIFIED BY \""+ tdePassword.toString() +"\"';"));
		result.append(NL);
		// This OPEN is left unwrapped, so if it fails the enclosing block fails and the steps
		// after it in that block do not run.
		result.append("EXECUTE IMMEDIATE 'ADMINISTER KEY MANAGEMENT SET KEYSTORE OPEN IDENTIFIED BY \"");
		result.append(tdePassword.toString());
		result.append("\"';");
		result.append(NL);
		
		return result.toString();
	}
	
	/**
	 * Plugs in a PDB described by an XML manifest, opens it READ WRITE and, if tdeImport is set,
	 * imports keys from tdeKeystorePath using the caller's tdeSecret. This needs no database
	 * access.
	 */
	public String getPlugPDBScript(final PDBNameValidator pdbName, final boolean asCopy, final Path xmlFilename, final FileNameConversion sourceFilenameConversion, final CopyAction copyAction, final FileNameConversion filenameConversion, final boolean unlimitedStorage,
			final boolean reuseTempFile, final StorageSize totalSize, final StorageSize tempSize, final boolean tdeImport, final PasswordValidator tdePassword, final Path tdeKeystorePath, final PasswordValidator tdeSecret){
		final StringBuilder result = new StringBuilder();
		final StringBuilder createPDBBlock = new StringBuilder();

		if (pdbName == null || 
				xmlFilename == null || 
				sourceFilenameConversion == null || 
				copyAction == null || 
				filenameConversion == null || 
				(!unlimitedStorage && (totalSize == null || tempSize == null)) || 
				(tdeImport && (tdeKeystorePath == null || tdeSecret == null || tdePassword == null))) throw new BadRequestException();			
			
		createPDBBlock.append("EXECUTE IMMEDIATE 'CREATE PLUGGABLE DATABASE \"");
		createPDBBlock.append(pdbName.toString());
		createPDBBlock.append("\"");
		createPDBBlock.append(NL);

		// AS COPY is included only when asCopy is true.
		if (asCopy) {
			createPDBBlock.append(T);
			createPDBBlock.append("AS COPY");
			createPDBBlock.append(NL);
		}
		
		createPDBBlock.append(T);
		// The XML path is placed in doubled quotes so that it becomes a quoted literal when the
		// dynamic statement runs.
		createPDBBlock.append("USING ''");
		createPDBBlock.append(xmlFilename.toString());
		createPDBBlock.append("''");
		createPDBBlock.append(NL);
		
		createPDBBlock.append(T);
		createPDBBlock.append("SOURCE_FILE_NAME_CONVERT=");
		createPDBBlock.append(sourceFilenameConversion.toString().replaceAll("'", "''"));
		createPDBBlock.append(NL);
		
		createPDBBlock.append(T);
		createPDBBlock.append(copyAction.toString());
		createPDBBlock.append(NL);
		
		// With NOCOPY the target FILE_NAME_CONVERT is left out, and filenameConversion is still
		// required by the check above.
		if (!copyAction.equals(CopyAction.NOCOPY)) {
			createPDBBlock.append(T);
			createPDBBlock.append("FILE_NAME_CONVERT=");
			createPDBBlock.append(filenameConversion.toString().replaceAll("'", "''"));
			createPDBBlock.append(NL);
		}
		
		createPDBBlock.append(T);
		createPDBBlock.append("STORAGE ");
		
		if (unlimitedStorage) {
			createPDBBlock.append("UNLIMITED");
		}
		else {
			createPDBBlock.append("( MAXSIZE ");
			createPDBBlock.append(totalSize.toString());
			createPDBBlock.append(" MAX_SHARED_TEMP_SIZE ");
			createPDBBlock.append(tempSize.toString());
			createPDBBlock.append(" )");
			createPDBBlock.append(NL);
		}
		
		// With UNLIMITED storage no newline comes before this, so TEMPFILE REUSE is separated from
		// UNLIMITED only by a tab.
		if (reuseTempFile) {
			createPDBBlock.append(T);
			createPDBBlock.append("TEMPFILE REUSE");
			createPDBBlock.append(NL);
		}
		
		// Closes the EXECUTE IMMEDIATE literal.
		createPDBBlock.append("';");
		
		result.append(wrapPLSQLBlock(createPDBBlock.toString()));
		
		result.append("ALTER PLUGGABLE DATABASE \"");
		result.append(pdbName.toString());
		result.append("\" OPEN READ WRITE");
		result.append(NL);
		result.append("/");
		result.append(NL);
		
		// Opens the keystore in the root, moves into the plugged PDB, reopens the keystore and
		// imports the keys, then returns to CDB$ROOT, closes the keystore and closes and reopens
		// the PDB.
		if (tdeImport) {
			result.append(wrapPLSQLBlock(getOpenTDEKeystoreScript(tdePassword)));
			result.append("ALTER SESSION SET CONTAINER=\"");
			result.append(pdbName.toString());
			result.append("\"");
			result.append(NL);
			result.append("/");
			result.append(NL);
			
			final StringBuilder importTDEKeyBlock = new StringBuilder();
			
			importTDEKeyBlock.append(getOpenTDEKeystoreScript(tdePassword));
			importTDEKeyBlock.append(NL);
			importTDEKeyBlock.append("EXECUTE IMMEDIATE 'ADMINISTER KEY MANAGEMENT IMPORT ENCRYPTION KEYS WITH SECRET \"");
			importTDEKeyBlock.append(tdeSecret.toString());
			importTDEKeyBlock.append("\" FROM ''");
			importTDEKeyBlock.append(tdeKeystorePath.toString());
			importTDEKeyBlock.append("'' IDENTIFIED BY \"");
			importTDEKeyBlock.append(tdePassword.toString());
			importTDEKeyBlock.append("\" WITH BACKUP';");
			
			result.append(wrapPLSQLBlock(importTDEKeyBlock.toString()));
			
			result.append("ALTER SESSION SET CONTAINER=CDB$ROOT");
			result.append(NL);
			result.append("/");
			result.append(NL);
			
			result.append(wrapPLSQLBlock(
					new StringBuilder()
					.append(getOpenTDEAutoKeystoreScript(tdePassword))
					.append(NL)
					.append("EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"")
					.append(pdbName.toString())
					.append("\" CLOSE IMMEDIATE';")
					.append(NL)
					.append("EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"")
					.append(pdbName.toString())
					.append("\" OPEN READ WRITE';")
					.toString()
					));
		}
		
		return result.toString();
	}

	/**
	 * Unplugs the PDB to an XML file and drops it while keeping its datafiles. If tdeExport is
	 * set, it first exports the keys to tdeKeystorePath with the caller's tdeSecret. Throws
	 * SQLException if the state query fails.
	 */
	public String getUnplugPDBScript(final PDBNameValidator pdbName, final Filename xmlFilename, final boolean tdeExport, final PasswordValidator tdePassword, final Filename tdeKeystorePath, final PasswordValidator tdeSecret) throws SQLException {
		String pdbState = null;
		final StringBuilder result = new StringBuilder();
		
		// Validation
		if (pdbName == null || 
				xmlFilename == null || 
				(tdeExport && (tdePassword == null || tdeKeystorePath == null || tdeSecret == null))) throw new BadRequestException();
	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// Gives OPEN for any OPEN_MODE that contains READ, and CLOSE otherwise. The name is
			// compared exactly as given. With no row, pdbState stays null and is treated as not
			// open.
			stmt = conn.prepareStatement(
				"SELECT CASE WHEN INSTR(OPEN_MODE, 'READ') > 0 THEN 'OPEN' ELSE 'CLOSE' " + 
				"END pdbState FROM V$PDBS WHERE NAME = ?");
			stmt.setString(1, pdbName.toString());
			rs = stmt.executeQuery();
		  
			if (rs.next()) pdbState = rs.getString(1);
		} finally {
			Closeables.close(rs, stmt);
		}
		
		if (tdeExport) {
			result.append(wrapPLSQLBlock(getOpenTDEKeystoreScript(tdePassword)));
			
			// Keys can only be exported from an open PDB, so a PDB that is not open is opened READ
			// ONLY first.
			if (!"OPEN".equals(pdbState)) {
				result.append(wrapPLSQLBlock("EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"" + pdbName.toString() + "\" OPEN READ ONLY';"));
			}
			
			result.append("ALTER SESSION SET CONTAINER=\"");
			result.append(pdbName.toString());
			result.append("\"");
			result.append(NL);
			result.append("/");
			result.append(NL);
			
			final StringBuilder exportKeyBlock = new StringBuilder();
			
			// The keystore is opened again after the container switch, so the export runs with the
			// keystore open inside the PDB.
			result.append(wrapPLSQLBlock(getOpenTDEKeystoreScript(tdePassword)));
			
			exportKeyBlock.append("EXECUTE IMMEDIATE 'ADMINISTER KEY MANAGEMENT EXPORT ENCRYPTION KEYS WITH SECRET \"");
			exportKeyBlock.append(tdeSecret.toString());
			exportKeyBlock.append("\" TO ''");
			exportKeyBlock.append(tdeKeystorePath.toString());
			exportKeyBlock.append("'' IDENTIFIED BY \"");
			exportKeyBlock.append(tdePassword.toString());
			exportKeyBlock.append("\"';");
			
			result.append(wrapPLSQLBlock(exportKeyBlock.toString()));
			
			result.append("ALTER SESSION SET CONTAINER=CDB$ROOT");
			result.append(NL);
			result.append("/");
			result.append(NL);
			
			// After the export steps the PDB is open in every case, because it was either open
			// already or opened above. This makes the unplug block close it first.
			pdbState = "OPEN";
		}
		
		final StringBuilder unplugBlock = new StringBuilder();
		
		if ("OPEN".equals(pdbState)) {
			unplugBlock.append("EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"");
			unplugBlock.append(pdbName.toString());
			unplugBlock.append("\" CLOSE IMMEDIATE';");
			unplugBlock.append(NL);
		}
		
		unplugBlock.append("EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"");
		unplugBlock.append(pdbName.toString());
		// The three quotes after the path end the doubled-quote literal and then the EXECUTE
		// IMMEDIATE literal.
		unplugBlock.append("\" UNPLUG INTO ''");
		unplugBlock.append(xmlFilename.toString());
		unplugBlock.append("''';");
		unplugBlock.append(NL);
		unplugBlock.append("EXECUTE IMMEDIATE 'DROP PLUGGABLE DATABASE \"");
		unplugBlock.append(pdbName.toString());
		unplugBlock.append("\" KEEP DATAFILES';");
		
		result.append(wrapPLSQLBlock(unplugBlock.toString()));
		
		// Closes the keystore after the unplug, ignoring errors.
		if (tdeExport) {
			result.append(wrapPLSQLBlock(getOpenTDEAutoKeystoreScript(tdePassword)));
		}
		
		return result.toString();
	}
	
	/**
	 * Wraps code in an anonymous block whose WHEN OTHERS handler discards any error. The result
	 * has no "/" line, so it has to be nested inside a block made by wrapPLSQLBlock. Empty or null
	 * code throws BadRequestException.
	 */
	public String wrapException(final String code) {
		final StringBuilder result = new StringBuilder();
		
		if (NullOrEmpty.nullOrEmpty(code)) throw new BadRequestException();
		
		result.append("BEGIN");
		result.append(NL);
		result.append(T);
			
		// NL is used here as a regular expression, which is only safe because "\n" contains no
		// metacharacters. Each line break gains a tab, so "A\nB" becomes "A\n\tB". A trailing
		// newline leaves a line containing only a tab.
		result.append(code.replaceAll(NL, NL+T));
			
		result.append(NL);
		result.append("EXCEPTION");
		result.append(NL);
		result.append(T);
		result.append("WHEN OTHERS THEN NULL;");
		result.append(NL);
		result.append("END;");
		result.append(NL);

		return result.toString();
	}
	
	/**
	 * Produces one executable unit: BEGIN, the indented code, END; and a "/" line. Empty or null
	 * code throws BadRequestException.
	 */
	public String wrapPLSQLBlock(final String code) {
		final StringBuilder result = new StringBuilder();
		
		if (NullOrEmpty.nullOrEmpty(code)) throw new BadRequestException();
		
		result.append("BEGIN");
		result.append(NL);
		result.append(T);
		result.append(code.replaceAll(NL, NL + T));
		result.append(NL);
		result.append("END;");
		result.append(NL);
		result.append("/");
		result.append(NL);
		
		return result.toString();
	}
	
	/**
	 * Returns the pair (OPEN or CLOSE, option) for the PDB, or null when there is no row or either
	 * value is empty. The option is RESTRICTED or OPEN_MODE when the PDB is open, and IMMEDIATE
	 * when it is closed, which makes it usable directly after OPEN or CLOSE.
	 */
	private Pair<String, String> getPDBState(final PDBNameValidator sourcePDB) throws SQLException {
		// The bound name is upper-cased, so a lowercase input matches a stored uppercase name.
		final String sql = "SELECT CASE WHEN INSTR(OPEN_MODE, 'READ') > 0 THEN 'OPEN' ELSE 'CLOSE' END, CASE WHEN INSTR(OPEN_MODE, 'READ') > 0 THEN CASE WHEN RESTRICTED = 'YES' THEN 'RESTRICTED' ELSE OPEN_MODE END ELSE 'IMMEDIATE' END FROM V$PDBS WHERE NAME = UPPER(?)";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		String sourcePDBState = null;
		String sourcePDBOption = null;
		
		Pair<String, String> result =null;
		
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, sourcePDB.toString());
			
			rs = stmt.executeQuery();
			
			// If there are several rows, the last one wins.
			while (rs.next()) {
				sourcePDBState = rs.getString(1);
				sourcePDBOption = rs.getString(2);
			}
			
			// A result is returned only when both columns are non-empty; otherwise result stays
			// null.
			if (!NullOrEmpty.nullOrEmpty(sourcePDBState) && !NullOrEmpty.nullOrEmpty(sourcePDBOption)) result = Pair.pair(sourcePDBState, sourcePDBOption);
			
		} finally {
			Closeables.close(stmt);
			Closeables.close(rs);
		}
		
		return result;
	}
	
	/**
	 * Each character is drawn uniformly from 36 symbols using SecureRandom, so length 15 gives
	 * 36^15 possible values. A length of zero or less gives an empty string.
	 */
	private static String getRandomString(final int length) {
		final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
		final StringBuilder result = new StringBuilder();
		final Random rand = new SecureRandom();
		
		// nextInt(36) returns 0 to 35, which always indexes inside chars.
		for (int i = 0; i < length; i++) {
			result.append(chars.charAt(rand.nextInt(chars.length())));
		}
		
		return result.toString();
	}

	/**
	 * Set only by the constructor and never closed here; callers own its lifetime.
	 */
	private Connection conn = null;
	
	/**
	 * Used as line break and indent in every script. NL also acts as a regex in the wrap methods,
	 * so it has to stay free of regex metacharacters.
	 */
	final public static String NL = "\n";
	final public static String T = "\t";

}
