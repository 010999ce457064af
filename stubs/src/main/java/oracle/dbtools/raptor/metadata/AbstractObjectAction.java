// Stand-in for the SQL tooling library's display descriptions (outside code): an action on the objects of a display.
package oracle.dbtools.raptor.metadata;

/**
 * An {@code <item>} of a display: an action on the selected object (such as a menu entry).
 *
 * @param <P> the type of the prompts
 */
public abstract class AbstractObjectAction<P extends AbstractObjectActionPrompt> {
}
