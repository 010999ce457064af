package oracle.dbtools.rest.script.model;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A REST-enabled SQL script: the processes to run, in order.
 */
public class Script implements Iterable<SQLProcess> {

	public Script(List<SQLProcess> processes) {
		this.processes = Collections.unmodifiableList(processes);
	}

	@Override
	public Iterator<SQLProcess> iterator() {
		return processes.iterator();
	}

	private final List<SQLProcess> processes;
}
