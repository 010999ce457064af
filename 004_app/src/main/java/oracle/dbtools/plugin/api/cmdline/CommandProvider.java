package oracle.dbtools.plugin.api.cmdline;

import java.util.Map;

/**
 * A command of the command line. The class carries a {@link oracle.dbtools.plugin.api.cmdline.annotations.Command}
 * annotation that names it and declares its options and arguments.
 */
public interface CommandProvider {

	/**
	 * Runs the command with the values of its options and arguments, keyed by their names.
	 */
	void execute(Map<String, Object> values) throws Exception;
}
