/*
 * Wraps objects in proxies that route their calls through a decorator. trace gathers the
 * interfaces for the proxy and installs a Handler bound to the target. Handler sends calls through
 * the decorator's before, then reflection, then after. The decorator and the copied traced types
 * are shared by every proxy this tracer makes, and results are wrapped by calling trace again.
 */
package oracle.dbtools.common.reflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Makes proxies that pass every call through a {@link MethodInvocationDecorator}. Results that are
 * instances of a traced type are themselves returned as traced proxies, so the objects handed out
 * by a traced object are traced too.
 */
public final class MethodInvocationTracer {

	public MethodInvocationTracer(MethodInvocationDecorator decorator, Class<?>[] tracedTypes) {
		this.decorator = decorator;
		// Cloned, so later changes to the caller's array do not change which results get traced.
		this.tracedTypes = tracedTypes.clone();
	}

	/**
	 * A proxy of the target that implements {@code iface} and the target's other public interfaces.
	 */
	public Object trace(Object target, Class<?> iface) {
		// A LinkedHashSet keeps iface first and drops repeats, because Proxy rejects an interface
		// listed twice.
		Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
		interfaces.add(iface);
		// getInterfaces only returns the interfaces a class declares itself, so each superclass is
		// walked as well.
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			addInterfaces(interfaces, type);
		}
		ClassLoader loader = target.getClass().getClassLoader();
		// A class from the bootstrap loader has a null loader, so the loader of iface is used
		// instead.
		if (loader == null) {
			loader = iface.getClassLoader();
		}
		return Proxy.newProxyInstance(loader, interfaces.toArray(new Class<?>[interfaces.size()]), new Handler(target));
	}

	private static void addInterfaces(Set<Class<?>> interfaces, Class<?> type) {
		for (Class<?> iface : type.getInterfaces()) {
			// Only public interfaces are added, and recursion stops when add finds one already
			// present, so each superinterface is collected once.
			if (Modifier.isPublic(iface.getModifiers()) && interfaces.add(iface)) {
				addInterfaces(interfaces, iface);
			}
		}
	}

	/**
	 * The first type in tracedTypes that matches wins; null never matches.
	 */
	private Class<?> tracedType(Object result) {
		if (result != null) {
			for (Class<?> type : tracedTypes) {
				if (type.isInstance(result)) {
					return type;
				}
			}
		}
		return null;
	}

	private final class Handler implements InvocationHandler {

		Handler(Object target) {
			this.target = target;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// equals and hashCode bypass the decorator and go by proxy identity, so two proxies of
			// one target are unequal; other Object methods such as toString go straight to the
			// target.
			if (method.getDeclaringClass() == Object.class) {
				switch (method.getName()) {
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				default:
					return method.invoke(target, args);
				}
			}
			MethodInvocation invocation;
			Object result;
			try {
				// The decorator may swap the target, method or args, and the call uses the
				// invocation it returns.
				invocation = decorator.before(new MethodInvocation(proxy, target, method, args));
				result = invocation.method().invoke(invocation.target(), invocation.args());
			} catch (InvocationTargetException e) {
				// Unwrapping rethrows the target's own exception, or the cause raised by before,
				// instead of the reflection wrapper.
				throw e.getCause();
			}
			Class<?> traced = tracedType(result);
			// A proxy can only stand in for an interface type, so class return types are left
			// unwrapped; the declared return type is preferred when the result fits it, otherwise
			// the matched traced type.
			if (traced != null && method.getReturnType().isInterface()) {
				result = trace(result, method.getReturnType().isInstance(result) ? method.getReturnType() : traced);
			}
			return decorator.after(invocation, result);
		}

		private final Object target;
	}

	private final MethodInvocationDecorator decorator;
	private final Class<?>[] tracedTypes;
}
