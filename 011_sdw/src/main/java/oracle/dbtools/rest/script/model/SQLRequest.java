package oracle.dbtools.rest.script.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.rest.script.model.bind.SQLBind;

/**
 * One statement text of a script, split into its commands, and the binds they share.
 */
public class SQLRequest {

	public SQLRequest(List<ISQLCommand> commands, List<SQLBind> binds) {
		this.commands = Collections.unmodifiableList(commands);
		this.binds = Collections.unmodifiableList(binds);
	}

	/**
	 * The commands in the order of the text.
	 */
	public List<ISQLCommand> getCommands() {
		return commands;
	}

	/**
	 * The text of each command, without its terminator.
	 */
	public List<String> getSQLs() {
		List<String> sqls = new ArrayList<String>(commands.size());
		for (ISQLCommand command : commands) {
			sqls.add(command.getSql());
		}
		return sqls;
	}

	public List<SQLBind> getBinds() {
		return binds;
	}

	private final List<ISQLCommand> commands;
	private final List<SQLBind> binds;
}
