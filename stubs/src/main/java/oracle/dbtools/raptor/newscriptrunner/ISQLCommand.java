// Stand-in for the SQL tooling library's script runner (outside code): one command of a parsed script.
package oracle.dbtools.raptor.newscriptrunner;

import java.util.List;

/**
 * One command of a SQL*Plus style script, as {@link ScriptParser} splits it.
 */
public interface ISQLCommand {

	/**
	 * What a command is: a SQL statement, a PL/SQL unit (anonymous block or stored unit), or a
	 * command of the script runner itself such as {@code set feedback off}.
	 */
	enum Kind {
		SQL, PLSQL, SQLPLUS
	}

	Kind getKind();

	/**
	 * The text to run: a SQL statement without its terminator, a PL/SQL unit without the
	 * {@code /} line, or the runner command's line without a trailing {@code ;}.
	 */
	String getSql();

	/**
	 * The first line of the command in the script, counted from 1.
	 */
	int getStartLine();

	/**
	 * The last line of the command in the script, its terminator included.
	 */
	int getEndLine();

	/**
	 * The names of the bind placeholders {@code :name} in the text, each once, in order.
	 */
	List<String> getBindNames();
}
