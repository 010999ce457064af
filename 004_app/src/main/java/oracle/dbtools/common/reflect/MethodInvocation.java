package oracle.dbtools.common.reflect;

import java.lang.reflect.Method;

/**
 * A call of a method through a proxy made by {@link MethodInvocationTracer}.
 */
public final class MethodInvocation {

	public MethodInvocation(Object proxy, Object target, Method method, Object[] args) {
		this.proxy = proxy;
		this.target = target;
		this.method = method;
		this.args = args;
	}

	/**
	 * The proxy the call came through.
	 */
	public Object proxy() {
		return proxy;
	}

	/**
	 * The object the call is made on.
	 */
	public Object target() {
		return target;
	}

	public Method method() {
		return method;
	}

	public Object[] args() {
		return args;
	}

	private final Object proxy;
	private final Object target;
	private final Method method;
	private final Object[] args;
}
