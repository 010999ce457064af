// Stand-in for the SQL tooling library's SQL completion (outside code): one completion candidate.
package oracle.dbtools.app;

/**
 * A word that completes the word being typed, and what kind of name it is.
 */
public class CompletionItem {

	/**
	 * The kinds of candidates.
	 */
	public enum Type {
		KEYWORD,
		TABLE,
		VIEW,
		COLUMN
	}

	/**
	 * The candidate's text.
	 */
	public final String entry;

	public final Type type;

	public CompletionItem(String entry, Type type) {
		this.entry = entry;
		this.type = type;
	}
}
