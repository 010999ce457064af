package oracle.dbtools.injector;

import oracle.dbtools.injector.impl.InjectionConstraintsProvider;

/**
 * A variable constraints that always matches. This constrains cannot be
 * modified.
 *
 */
final class AnyConstraints implements InjectionConstraint {

    private final int hashCode;

    AnyConstraints() {
        // The hash of NoConstraints, which equals every empty constraint; equals is not
        // overridden, so an instance equals only itself.
        this.hashCode = 0;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    /**
     * Matches every constraint, non-empty ones included, even though isEmpty() reports true.
     */
    @Override
    public boolean matches(InjectionConstraint other) {
        return true;
    }

    @Override
    public Builder modify() {
        // A fresh builder, not seeded with this constraint.
        return InjectionConstraintsProvider.getInstance().builder();
    }

    @Override
    public String named() {
        return null;
    }

    @Override
    public String toString() {
        return "any constraints";
    }
}
