/*
 * Links one Dependency to the classes recorded as implementing it, as an arc of a dependency
 * graph. Queries for kind, type, constraints and optionality delegate to the wrapped Dependency,
 * while the implementations list is the arc's only mutable state. An arc with no implementations
 * reports itself as external.
 */
package oracle.dbtools.injector.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import oracle.dbtools.injector.InjectionConstraint;

class DependencyArc {
    
    private final Dependency dependency;
    private final List<Class<?>> implementations;

    /**
     * A null implementation leaves the arc empty, so it stays external until add is called; add,
     * by contrast, rejects null.
     */
    DependencyArc(Dependency dependency, Class<?> implementation) {
        this.implementations = new ArrayList<>();
        this.dependency = dependency;
        if (implementation != null) {
            implementations.add(implementation);
        }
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
        final DependencyArc other = (DependencyArc) obj;
        if (dependency == null) {
            if (other.dependency != null) {
                return false;
            }
        } else if (!dependency.equals(other.dependency)) {
            return false;
        }
        if (implementations == null) {
            if (other.implementations != null) {
                return false;
            }
        } else if (!__Iterables.equivalent(implementations, other.implementations)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dependency == null) ? 0 : dependency.hashCode());
        // The hash depends on the mutable implementations list, so calling add on an arc held in a
        // hash set or used as a map key changes its hash.
        result = prime * result + ((implementations == null) ? 0 : implementations.hashCode());
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("DependencyArc [dependency=");
        builder.append(dependency);
        builder.append(", implementations=");
        builder.append(implementations);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Appends in call order and keeps duplicates; returns this for chaining.
     */
    DependencyArc add(Class<?> implementation) {
        Objects.requireNonNull(implementation);
        implementations.add(implementation);
        return this;
    }
    
    InjectionConstraint constraints() {
        return dependency.constraints();
    }

    Dependency dependency() {
        return dependency;
    }

    boolean external() {
        return __Iterables.nullOrEmpty(implementations);
    }

    boolean hasMultiple() {
        return Dependency.Kind.USES_MULTIPLE == kind();
    }

    Iterable<Class<?>> implementations() {
        // Returns the internal list itself, not a copy, so later add calls show through.
        return implementations;
    }

    boolean isRequired() {
        return !dependency.isOptional();
    }

    Dependency.Kind kind() {
        return dependency.kind();
    }

    Class<?> type() {
        return dependency.type();
    }

    boolean viaProvider() {
        return Dependency.Kind.USES_VIA_PROVIDER == kind();
    }
}
