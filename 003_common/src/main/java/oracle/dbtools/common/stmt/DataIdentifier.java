package oracle.dbtools.common.stmt;

import oracle.dbtools.raptor.datatypes.DataType;

/**
 * A named, typed item of data, such as a statement parameter.
 */
public interface DataIdentifier {

    /**
     * A builder that starts from this identifier.
     */
    public Builder modify();

    /**
     * {@link DataIdentifier} builder
     */
    public interface Builder {

        public DataIdentifier build();

        public Builder name(final String name);

        /**
         * Sets the Java type.
         */
        public Builder type(final Class<?> java);

        /**
         * Sets the database type.
         */
        public Builder type(final DataType dataType);
    }
}
