package oracle.dbtools.common.stmt;

import java.sql.SQLException;
import java.util.Map;

/**
 * A statement whose parameters are bound by name.
 */
public interface Bindable {

    /**
     * Binds the values to the parameters of the same names.
     */
    Bindable bind(Map<String, ?> params) throws SQLException;
}
