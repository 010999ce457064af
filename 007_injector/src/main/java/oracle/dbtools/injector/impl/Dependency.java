/*
 * Describes one injection point: whether it takes a single value, several, or a Provider, the
 * required type, whether it may be absent, and its constraints. All fields are final, so the hash
 * is computed once, and equals compares all four fields. description and toString render it as
 * text.
 */
package oracle.dbtools.injector.impl;

import oracle.dbtools.injector.InjectionConstraint;

class Dependency {
    enum Kind {
        USES, USES_MULTIPLE, USES_VIA_PROVIDER
    }

    private final InjectionConstraint constraints;
    private final int hashCode;
    private final Kind kind;
    private final boolean optional;
    private final Class<?> type;

    Dependency(Kind kind, Class<?> type, boolean optional, InjectionConstraint constraints) {
        super();
        this.kind = kind;
        this.type = type;
        this.optional = optional;
        this.constraints = constraints;
        // A 31-based fold with 1231 and 1237 as the Boolean hash values; it matches the fields
        // equals compares, so equal dependencies hash alike as long as equal constraints do.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((constraints == null) ? 0 : constraints.hashCode());
        result = prime * result + ((kind == null) ? 0 : kind.hashCode());
        result = prime * result + (optional ? 1231 : 1237);
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        this.hashCode = result;
    }

    public InjectionConstraint constraints() {
        return constraints;
    }

    public String description() {
        final StringBuilder b = new StringBuilder();
        // Uses the fully qualified name; for com.example.Foo with empty constraints the result is
        // " requires com.example.Foo". A null type, which equals and hashCode tolerate, throws
        // here and in toString.
        b.append(" requires ");
        b.append(type.getName());
        if (constraints != null && !constraints.isEmpty()) {
            b.append(" with constraints: ");
            b.append(constraints);
        }
        return b.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        final Dependency other = (Dependency) obj;
        // Two null constraints are equal on this field; otherwise the constraint's own equals
        // decides what counts as equal.
        if (constraints == null) {
            if (other.constraints != null) {
                return false;
            }
        } else if (!constraints.equals(other.constraints)) {
            return false;
        }
        if (kind != other.kind) {
            return false;
        }
        if (optional != other.optional) {
            return false;
        }
        if (type == null) {
            if (other.type != null) {
                return false;
            }
        } else if (!type.equals(other.type)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    public boolean isOptional() {
        return optional;
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        // Empty constraints are omitted, so for com.example.Foo used through a provider the text
        // is "Provider<Foo>".
        if (constraints != null && !constraints.isEmpty()) {
            b.append(constraints);
            b.append(' ');
        }
        if (Kind.USES_VIA_PROVIDER == kind) {
            b.append("Provider<");
        }
        String name = type.getName();
        // simplify; remove leading package if it is not java
        Package thePackage = type.getPackage();
        // Primitive types can have no package, and classes in the default package have an empty
        // one; both keep their full name. A prefix test on "java" also keeps javax names whole,
        // and a nested class keeps its Outer$Inner form.
        if (thePackage != null) {
            String pkg = thePackage.getName();
            if (!pkg.isEmpty() && !pkg.startsWith("java")) {
                name = name.substring(pkg.length() + 1);
            }
        }

        b.append(name);
        if (Kind.USES_VIA_PROVIDER == kind) {
            b.append(">");
        }
        return b.toString();
    }

    public Class<?> type() {
        return type;
    }

    Kind kind() {
        return kind;
    }
}
