// Stand-in for the SQL tooling library's display descriptions (outside code): an action on the objects of a display.
package oracle.dbtools.raptor.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@code <item>} of a display: an action on the selected object (such as a menu entry), with
 * its title, its SQL and its prompts.
 *
 * @param <P> the type of the prompts
 */
public abstract class AbstractObjectAction<P extends AbstractObjectActionPrompt> {

	public String getTitle() {
		return title;
	}

	public String getSql() {
		return sql;
	}

	public List<P> getPrompts() {
		return prompts;
	}

	String title;
	String sql;
	final List<P> prompts = new ArrayList<P>();
}
