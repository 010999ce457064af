/*
 * Represents the empty injection constraint, which equals and matches any constraint that reports
 * itself empty.
 */
package oracle.dbtools.injector;

import oracle.dbtools.injector.impl.InjectionConstraintsProvider;

/**
 *
 * An empty constraint.
 *
 */
final class NoConstraints implements InjectionConstraint {

    private final int hashCode;

    NoConstraints() {
        // Equal to every empty constraint, so it hashes as AnyConstraints does.
        this.hashCode = 0;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        // Any empty constraint counts as equal, so the hash must be a value shared by all of them,
        // here zero, to keep the equals and hashCode contract.
        if (other instanceof InjectionConstraint) {
            return ((InjectionConstraint) other).isEmpty();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean matches(InjectionConstraint other) {
        // Only an empty constraint matches; a null argument throws NullPointerException.
        return other.isEmpty();
    }

    @Override
    public Builder modify() {
        // Returns the provider's builder; this instance holds no state to pass into it.
        return InjectionConstraintsProvider.getInstance().builder();
    }

    @Override
    public String named() {
        return null;
    }

    @Override
    public String toString() {
        return "no constraints";
    }
}
