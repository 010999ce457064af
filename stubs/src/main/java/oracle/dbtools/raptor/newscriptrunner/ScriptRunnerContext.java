// Stand-in for the SQL tooling library's script runner (outside code): the settings and state of a script run.
package oracle.dbtools.raptor.newscriptrunner;

import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

/**
 * The settings of a script run (feedback, substitution, what a failure does), its bind values and
 * substitution variables, and the last failure.
 */
public class ScriptRunnerContext {

	public ScriptRunnerContext() {
	}

	/**
	 * What a failing command does, as {@code WHENEVER SQLERROR EXIT code}: with a code other than
	 * 0 the run stops (later commands are not run); with 0 (the default) it continues.
	 */
	public void setSqlError(int code) {
		this.sqlError = code;
	}

	/**
	 * The encoding of the text the runners write (UTF-8 by default), for every context.
	 */
	public static void setOutputEncoding(String encoding) {
		outputEncoding = encoding;
	}

	public static String getOutputEncoding() {
		return outputEncoding;
	}

	/**
	 * Whether the text of a command is shown before and after substitution (stored only).
	 */
	public void setVerify(boolean verify) {
		this.verify = verify;
	}

	/**
	 * Whether {@code &name} in commands is replaced by the defined substitution variable (on by
	 * default).
	 */
	public void setSubstitutionOn(boolean on) {
		this.substitutionOn = on;
	}

	public boolean isSubstitutionOn() {
		return substitutionOn;
	}

	/**
	 * Whether the outcome of statements that return no rows is reported (on by default; set by
	 * {@code set feedback on|off}).
	 */
	public void setFeedback(boolean feedback) {
		this.feedback = feedback;
	}

	public boolean isFeedback() {
		return feedback;
	}

	/**
	 * The values of the bind placeholders, by name; names are matched without regard to case.
	 */
	public Map<String, Object> getBinds() {
		return binds;
	}

	/**
	 * Defines the substitution variable, e.g. {@code 1} for {@code &1}.
	 */
	public void define(String name, String value) {
		defines.put(name, value);
	}

	/**
	 * The value of the substitution variable; null if it is not defined.
	 */
	public String getDefine(String name) {
		return defines.get(name);
	}

	/**
	 * The failure of the last command that failed; null if none failed.
	 */
	public SQLException getLastError() {
		return lastError;
	}

	void failed(SQLException e) {
		lastError = e;
		if (sqlError != 0) {
			exited = true;
		}
	}

	/**
	 * True when a failure stopped the run (see {@link #setSqlError(int)}).
	 */
	public boolean isExited() {
		return exited;
	}

	private static String outputEncoding = "UTF-8";

	private final Map<String, Object> binds = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, String> defines = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private int sqlError;
	private boolean verify = true;
	private boolean substitutionOn = true;
	private boolean feedback = true;
	private SQLException lastError;
	private boolean exited;
}
