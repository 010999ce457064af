package oracle.dbtools.common.reflect;

import java.lang.reflect.InvocationTargetException;

/**
 * Runs before and after each call traced by a {@link MethodInvocationTracer}. This one changes
 * nothing; subclasses override what they need.
 */
public class MethodInvocationDecorator {

	/**
	 * Called before the method; the invocation returned is the one made.
	 *
	 * @throws InvocationTargetException to fail the call with its cause
	 */
	public MethodInvocation before(MethodInvocation invocation) throws InvocationTargetException {
		return invocation;
	}

	/**
	 * Called after the method returned; the value returned is handed to the caller. A result of a
	 * traced type is already the traced proxy.
	 */
	public Object after(MethodInvocation invocation, Object result) {
		return result;
	}
}
