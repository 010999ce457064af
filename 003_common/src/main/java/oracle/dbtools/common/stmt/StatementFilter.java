package oracle.dbtools.common.stmt;

import oracle.dbtools.common.util.Transform;

/**
 * Transforms a {@link Statement} into another {@link Statement}.
 */
public interface StatementFilter extends Transform<Statement, Statement> {

    /**
     * Returns the statement produced from the given one.
     */
    @Override
    public Statement apply(final Statement statement);

}
