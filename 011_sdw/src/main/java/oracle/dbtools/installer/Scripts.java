package oracle.dbtools.installer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The scripts to install, in order, from a folder on the class path.
 */
public class Scripts implements Iterable<Scripts.Script> {

	/**
	 * @param folder the class-path folder of the scripts, e.g. {@code /scripts/sdw/}
	 */
	public Scripts(String folder) {
		this.folder = folder.endsWith("/") ? folder : folder + "/";
	}

	/**
	 * What the scripts do, e.g. {@code install}.
	 */
	public void setScriptType(String scriptType) {
		this.scriptType = scriptType;
	}

	/**
	 * Adds a script.
	 * 
	 * @param scriptName the script's name
	 * @param args the values of its arguments {@code &1}, {@code &2}, ...
	 * @param nlsDescription what it does
	 * @param filePath its file relative to the folder; empty or null for {@code <scriptName>.sql}
	 */
	public void create(String scriptName, List<String> args, String nlsDescription, String filePath) {
		String file = filePath == null || filePath.isEmpty() ? scriptName + ".sql" : filePath;
		scripts.add(new Script(scriptName, args, nlsDescription, folder + (file.startsWith("/") ? file.substring(1) : file)));
	}

	@Override
	public Iterator<Script> iterator() {
		return Collections.unmodifiableList(scripts).iterator();
	}

	/**
	 * A script: its name, argument values, description and class-path location.
	 */
	public static final class Script {

		Script(String name, List<String> args, String description, String path) {
			this.name = name;
			this.args = Collections.unmodifiableList(new ArrayList<String>(args));
			this.description = description;
			this.path = path;
		}

		public String name() {
			return name;
		}

		public List<String> args() {
			return args;
		}

		public String description() {
			return description;
		}

		public String path() {
			return path;
		}

		private final String name;
		private final List<String> args;
		private final String description;
		private final String path;
	}

	private final String folder;
	private final List<Script> scripts = new ArrayList<Script>();
	private String scriptType;
}
