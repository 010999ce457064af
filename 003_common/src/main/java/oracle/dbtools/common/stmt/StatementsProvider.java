/*
 * Gives a new builder for each query. The builder collects SQL text, parameters keyed by name in
 * the order they were first defined, and generated column names, and build() copies them into an
 * immutable TextStatement. Every parameter is a NamedParameter; parameters(Iterable) rejects any
 * other kind, because the name it is keyed by comes from NamedParameter.name(). A TextStatement
 * iterates its parameter names in definition order. It answers usesParameters by scanning its own
 * text with placeholders(), which skips literals, quoted names and comments and upper-cases each
 * name it finds. NamedParameter.modify() gives a builder seeded with that parameter's fields, so
 * parameter(name, template, access) can copy a template under a new name and access.
 */
package oracle.dbtools.common.stmt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.raptor.datatypes.DataType;

/**
 * The {@link Statements} service: statements of SQL text with named parameters ({@code :name}).
 */
@Provides
public class StatementsProvider implements Statements {

    @Inject
    public StatementsProvider() {
    }

    @Override
    public Statement.Builder query() {
        // A fresh builder on each call, so separate callers never share text or parameters.
        return new StatementBuilder(Statement.Type.QUERY);
    }

    /**
     * Builds a statement from its text and its parameters, in the order they are defined.
     */
    private static final class StatementBuilder implements Statement.Builder {

        StatementBuilder(Statement.Type type) {
            this.type = type;
        }

        @Override
        public Statement build() {
            // TextStatement copies the map and list and the text becomes a String here, so
            // changing this builder afterwards does not alter statements already built.
            return new TextStatement(text.toString(), type, parameters, generatedColumns);
        }

        @Override
        public Statement.Builder append(char c) {
            text.append(c);
            return this;
        }

        @Override
        public Statement.Builder append(CharSequence csq) {
            text.append(csq);
            return this;
        }

        @Override
        public Statement.Builder append(CharSequence csq, int start, int end) {
            text.append(csq, start, end);
            return this;
        }

        @Override
        public Statement.Builder generatedColumns(String... columns) {
            // Appends in the order given; duplicates are kept, and a null array makes
            // Collections.addAll throw NullPointerException.
            Collections.addAll(generatedColumns, columns);
            return this;
        }

        @Override
        public Statement.Builder generatedColumns(Iterable<String> columns) {
            for (String column : columns) {
                generatedColumns.add(column);
            }
            return this;
        }

        @Override
        public Statement.Builder parameters(Iterable<? extends Statement.Parameter> parameters) {
            for (Statement.Parameter parameter : parameters) {
                // Checks each parameter as it is reached, so parameters before a rejected one stay
                // added.
                if (!(parameter instanceof NamedParameter)) {
                    throw new IllegalArgumentException("Not a parameter of these statements: " + parameter);
                }
                // A name already present is replaced, but LinkedHashMap keeps its first position,
                // so the definition order does not change.
                this.parameters.put(((NamedParameter) parameter).name(), parameter);
            }
            return this;
        }

        @Override
        public Statement.Builder parameter(String name) {
            // The cast picks the Class overload; a bare null would match both the Class and the
            // DataType overloads.
            return parameter(name, (Class<?>) null, null, ParameterAccess.IN);
        }

        @Override
        public Statement.Builder parameter(String name, Class<?> type) {
            return parameter(name, type, null, ParameterAccess.IN);
        }

        @Override
        public Statement.Builder parameter(String name, Class<?> type, Class<?> logicalType) {
            return parameter(name, type, logicalType, ParameterAccess.IN);
        }

        @Override
        public Statement.Builder parameter(String name, DataType dataType) {
            return parameter(name, dataType, ParameterAccess.IN);
        }

        @Override
        public Statement.Builder parameter(String name, Class<?> type, ParameterAccess access) {
            return parameter(name, type, null, access);
        }

        @Override
        public Statement.Builder parameter(String name, Class<?> type, Class<?> logicalType, ParameterAccess access) {
            // Like every parameter(...) overload, a repeated name replaces the earlier parameter
            // and keeps its original place in the order.
            parameters.put(name, new NamedParameter(name, type, logicalType, null, access));
            return this;
        }

        @Override
        public Statement.Builder parameter(String name, DataType dataType, ParameterAccess access) {
            parameters.put(name, new NamedParameter(name, null, null, dataType, access));
            return this;
        }

        @Override
        public Statement.Builder parameter(String name, Statement.Parameter template, ParameterAccess access) {
            // The template's types are kept and only name and access change; the template itself
            // is untouched because its builder works on copies of its fields.
            parameters.put(name, template.modify().name(name).access(access).build());
            return this;
        }

        @Override
        public Statement.Builder prepend(CharSequence csq) {
            // Inserts before the current text, e.g. "FROM t" with "SELECT * " prepended becomes
            // "SELECT * FROM t".
            text.insert(0, csq);
            return this;
        }

        @Override
        public Statement.Type type() {
            return type;
        }

        @Override
        public Statement.Builder content(CharSequence sql) {
            // Replaces only the text; parameters and generated columns already set stay.
            text.setLength(0);
            text.append(sql);
            return this;
        }

        private final Statement.Type type;
        private final StringBuilder text = new StringBuilder();
        private final Map<String, Statement.Parameter> parameters = new LinkedHashMap<String, Statement.Parameter>();
        private final List<String> generatedColumns = new ArrayList<String>();
    }

    /**
     * A built statement; it iterates the names of its parameters.
     */
    private static final class TextStatement implements Statement {

        TextStatement(String text, Type type, Map<String, Parameter> parameters, List<String> generatedColumns) {
            this.text = text;
            this.type = type;
            // Copies, so the statement is not affected by later changes to the builder's map or
            // list.
            this.parameters = Collections.unmodifiableMap(new LinkedHashMap<String, Parameter>(parameters));
            this.generatedColumns = Collections.unmodifiableList(new ArrayList<String>(generatedColumns));
        }

        @Override
        public Iterator<String> iterator() {
            return parameters.keySet().iterator();
        }

        @Override
        public boolean isEmpty() {
            // Text of only whitespace counts as empty.
            return text.trim().isEmpty();
        }

        @Override
        public Iterable<String> generatedColumns() {
            return generatedColumns;
        }

        @Override
        public Iterable<Parameter> outbound() {
            // A new list on each call, in definition order, holding both OUT and IN_OUT
            // parameters.
            List<Parameter> outbound = new ArrayList<Parameter>();
            for (Parameter parameter : parameters.values()) {
                if (parameter.outbound()) {
                    outbound.add(parameter);
                }
            }
            return outbound;
        }

        @Override
        public Parameter parameter(String name) {
            // Exact, case-sensitive lookup by the name given to the builder, unlike
            // usesParameters, which compares in upper case.
            return parameters.get(name);
        }

        @Override
        public String text() {
            return text;
        }

        @Override
        public Type type() {
            return type;
        }

        /**
         * True when the text has a placeholder {@code :name} (in any case, outside literals,
         * quoted names and comments) for each of the names.
         */
        @Override
        public boolean usesParameters(String... named) {
            // The text is scanned again on every call; with no names given the result is true.
            List<String> used = placeholders(text);
            for (String name : named) {
                // Upper-casing with Locale.ROOT keeps the comparison independent of the default
                // locale.
                if (!used.contains(name.toUpperCase(Locale.ROOT))) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public String toString() {
            return text;
        }

        private final String text;
        private final Type type;
        private final Map<String, Parameter> parameters;
        private final List<String> generatedColumns;
    }

    /**
     * The names of the placeholders {@code :name} of the SQL text, in upper case.
     */
    static List<String> placeholders(String sql) {
        List<String> names = new ArrayList<String>();
        int n = sql.length();
        for (int i = 0; i < n; ++i) {
            char c = sql.charAt(i);
            // Jumps to the next quote of the same kind, so 'it''s' is read as two adjacent
            // literals and still skipped whole; an unclosed quote skips the rest of the text.
            if (c == '\'' || c == '"') {
                int end = sql.indexOf(c, i + 1);
                i = end < 0 ? n : end;
            } else if (c == '-' && sql.startsWith("--", i)) {
                int end = sql.indexOf('\n', i);
                // Lands on the newline; the loop's ++i then moves past it.
                i = end < 0 ? n : end;
            } else if (c == '/' && sql.startsWith("/*", i)) {
                int end = sql.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 1;
            } else if (c == ':' && i + 1 < n && Character.isLetterOrDigit(sql.charAt(i + 1)) && (i == 0 || sql.charAt(i - 1) != ':')) {
                int start = ++i;
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || "_$#".indexOf(sql.charAt(i)) >= 0)) {
                    ++i;
                }
                names.add(sql.substring(start, i).toUpperCase(Locale.ROOT));
                // Steps back because the for loop's ++i would otherwise skip the character right
                // after the name.
                --i;
            }
        }
        return names;
    }

    /**
     * A parameter with its Java or database type and its access.
     */
    private static final class NamedParameter implements Statement.Parameter {

        NamedParameter(String name, Class<?> type, Class<?> logicalType, DataType dataType, ParameterAccess access) {
            this.name = name;
            this.type = type;
            this.logicalType = logicalType;
            this.dataType = dataType;
            // A null access means IN.
            this.access = access == null ? ParameterAccess.IN : access;
        }

        String name() {
            return name;
        }

        @Override
        public Class<?> logicalType() {
            // Without a logical type, the Java type stands in.
            return logicalType == null ? type : logicalType;
        }

        @Override
        public boolean outbound() {
            // IN_OUT counts as outbound here and as inbound below.
            return access != ParameterAccess.IN;
        }

        @Override
        public boolean inbound() {
            return access != ParameterAccess.OUT;
        }

        /**
         * The value when it is of the parameter's Java type (or the parameter has none), else its
         * text for a String parameter.
         */
        @Override
        public Object cast(Object value) {
            // Null, a parameter with no Java type, and an instance of that type all pass through
            // unchanged.
            if (value == null || type == null || type.isInstance(value)) {
                return value;
            }
            if (type == String.class) {
                // A String parameter takes the text of any value, e.g. Integer 42 becomes "42".
                return value.toString();
            }
            // Any other mismatch, such as a String given to a Long parameter, fails here.
            throw new ClassCastException("The value of the parameter " + name + " is not a " + type.getName() + ": " + value);
        }

        @Override
        public ParameterAccess access() {
            return access;
        }

        @Override
        public Builder modify() {
            return new Builder() {

                @Override
                public Statement.Parameter build() {
                    // Each build gives a new parameter; the one modify() was called on stays
                    // unchanged.
                    return new NamedParameter(name, type, logicalType, dataType, access);
                }

                @Override
                public Builder name(String name) {
                    this.name = name;
                    return this;
                }

                @Override
                public Builder access(ParameterAccess access) {
                    this.access = access;
                    return this;
                }

                @Override
                public Builder type(Class<?> java) {
                    this.type = java;
                    return this;
                }

                @Override
                public Builder type(Class<?> java, Class<?> logicalType) {
                    this.type = java;
                    this.logicalType = logicalType;
                    return this;
                }

                @Override
                public Builder type(DataType dataType) {
                    this.dataType = dataType;
                    return this;
                }

                // Seeded from the enclosing parameter, so only the setters called change the copy.
                private String name = NamedParameter.this.name;
                private Class<?> type = NamedParameter.this.type;
                private Class<?> logicalType = NamedParameter.this.logicalType;
                private DataType dataType = NamedParameter.this.dataType;
                private ParameterAccess access = NamedParameter.this.access;
            };
        }

        @Override
        public String toString() {
            // Shows the database type when set, else the Java type, e.g. "ID class java.lang.Long
            // IN".
            return name + " " + (dataType != null ? dataType : type) + " " + access;
        }

        private final String name;
        private final Class<?> type;
        private final Class<?> logicalType;
        private final DataType dataType;
        private final ParameterAccess access;
    }
}
