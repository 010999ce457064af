// Stand-in for the SQL tooling library's SQL completion (outside code): the candidates of one completion.
package oracle.dbtools.app;

import java.util.ArrayList;
import java.util.List;

/**
 * The candidates found for one position, in the order of their relevance.
 */
public class CompletionList {

	public final List<CompletionItem> entries = new ArrayList<CompletionItem>();

	public int size() {
		return entries.size();
	}
}
