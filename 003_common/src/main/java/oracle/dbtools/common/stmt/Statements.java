package oracle.dbtools.common.stmt;

/**
 * Creates statements.
 */
public interface Statements {

    /**
     * A builder of a statement of type {@link Statement.Type#QUERY}.
     */
    Statement.Builder query();
}
