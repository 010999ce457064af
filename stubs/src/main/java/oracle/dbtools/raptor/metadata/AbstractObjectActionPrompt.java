// Stand-in for the SQL tooling library's display descriptions (outside code): a prompt of an object action.
package oracle.dbtools.raptor.metadata;

/**
 * A {@code <prompt>} of an object action: a value the user gives before the action runs.
 */
public abstract class AbstractObjectActionPrompt {
}
