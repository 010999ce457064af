package oracle.dbtools.common.stmt;

import oracle.dbtools.common.builder.CanBuild;
import oracle.dbtools.common.util.MaybeEmpty;
import oracle.dbtools.raptor.datatypes.DataType;

/**
 * DB Statement
 */
public interface Statement extends Iterable<String>, MaybeEmpty {

    /**
     * Statement type
     */
    public enum Type {

        /**
         * JDBC callable statement
         */
        CALL,

        /**
         * Query statement
         */
        QUERY,

        /**
         * JDBC non callable statement
         */
        JDBC
    }

    /**
     * Names of columns that should be returned as generated keys
     * 
     * @return
     */
    public Iterable<String> generatedColumns();

    /**
     * All outbound parameters
     * 
     * @return
     */
    public Iterable<Parameter> outbound();

    /**
     * Lookup parameter for parameter name
     * 
     * @param name
     * @return The parameter
     */
    public Parameter parameter(String name);

    /**
     * Retrieve SQL Text
     * 
     * @return
     */
    public String text();

    /**
     * Statement type
     * 
     * @return
     */
    public Type type();

    /**
     * Determine if statement uses named substitution parameters
     * 
     * @param named
     * @return
     */
    public boolean usesParameters(String... named);

    /**
     * {@link Statement} builder
     */
    public interface Builder extends CanBuild<Statement>, Appendable {

        /**
         * The append overloads return Builder and, unlike Appendable, declare no IOException, so
         * callers need no try block.
         */
        public Builder append(final char c);

        public Builder append(final CharSequence csq);

        public Builder append(final CharSequence csq, final int start, final int end);

        /**
         * Names of columns to be returned as generated keys
         * 
         * @param columns
         * @return
         */
        public Builder generatedColumns(final String... columns);

        /**
         * Same as the varargs form, taking an Iterable of column names.
         */
        public Builder generatedColumns(final Iterable<String> columns);

        public Builder parameters(final Iterable<? extends Parameter> parameters);

        /**
         * Define statement parameter
         * 
         * @param name
         * @return
         */
        public Builder parameter(final String name);

        /**
         * Define statement parameter with type
         * <p>
         * Use {@link #parameter(String, DataType)} to explicitly denote type information
         * 
         * @param name
         * @param type
         * @return
         */
        public Builder parameter(final String name, final Class<?> type);

        /**
         * A parameter with both a Java type and a separate logical type.
         */
        public Builder parameter(final String name, final Class<?> type,
                final Class<?> logicalType);

        /**
         * Define statement parameter with data type
         * 
         * @param name
         * @param dataType
         * @return
         */
        public Builder parameter(final String name, final DataType dataType);

        /**
         * A parameter with a Java type and an explicit access.
         */
        public Builder parameter(final String name, final Class<?> type,
                final ParameterAccess access);

        public Builder parameter(final String name, final Class<?> type,
                final Class<?> logicalType, final ParameterAccess access);

        /**
         * Define statement parameter with data type and access
         * 
         * @param name
         * @param dataType
         * @param access
         * @return
         */
        public Builder parameter(final String name, final DataType dataType,
                final ParameterAccess access);

        /**
         * Define the parameter (from the template) with the access set to the access param
         * 
         * @param name
         * @param template
         * @param access
         * @return
         */
        public Builder parameter(final String name, final Parameter template,
                final ParameterAccess access);

        public Builder prepend(final CharSequence csq);

        /**
         * Determine statement type
         * 
         * @return
         */
        public Type type();

        /**
         * Set statement content
         * 
         * @param sql
         * @return
         */
        public Builder content(final CharSequence sql);
    }

    /**
     * A statement parameter. It is inbound, outbound or both, as its access and the inbound and
     * outbound methods report.
     */
    public interface Parameter extends DataIdentifier {

        public Class<?> logicalType();

        public boolean outbound();

        public boolean inbound();

        /**
         * Cast value to appropriate type for this parameter
         * 
         * @param value
         * @return
         */
        public Object cast(Object value);

        public ParameterAccess access();

        /**
         * Narrowed so that modifying a parameter yields a Parameter.Builder.
         */
        @Override
        public Builder modify();

        /**
         * The setters are redeclared to return this Builder, which keeps chaining typed to
         * Parameter.
         */
        public interface Builder extends DataIdentifier.Builder {

            @Override
            public Parameter build();

            @Override
            public Builder name(final String name);

            public Builder access(final ParameterAccess access);

            @Override
            public Builder type(final Class<?> java);

            /**
             * Sets the Java type together with a logical type.
             */
            public Builder type(final Class<?> java, final Class<?> logicalType);

            @Override
            public Builder type(final DataType dataType);
        }
    }

}
