package oracle.dbtools.injector;

/**
 * Describes a constant field that contributes an instance binding.
 */
public interface InstanceDescriptor {
	Object instance();

	Iterable<Class<?>> provides();

	InjectionConstraint constraint();
}
