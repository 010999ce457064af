/*
 * Combines Bindable, QueryStatement, Paginated and Closeable into one type.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.io.Closeable;
import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.common.query.Paginated;
import oracle.dbtools.common.stmt.Bindable;

public interface BindableQuery extends Bindable, QueryStatement, Paginated, Closeable {
    /**
     * Returning BindableQuery keeps the query, pagination and close methods available on the bound
     * result without a cast.
     */
    @Override
    BindableQuery bind(Map<String, ?> params) throws SQLException;
}
