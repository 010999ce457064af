package oracle.dbtools.rest.script.model;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The requests of a script that run on one connection, in order.
 */
public class SQLProcess implements Iterable<SQLRequest> {

	public SQLProcess(List<SQLRequest> requests) {
		this.requests = Collections.unmodifiableList(requests);
	}

	@Override
	public Iterator<SQLRequest> iterator() {
		return requests.iterator();
	}

	private final List<SQLRequest> requests;
}
