package oracle.dbtools.plugin.api.di;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Makes instances of annotation types in code, e.g. {@code @Named("apex")} to look up or bind a
 * named service.
 */
public final class Annotations {

	public static final Annotations INSTANCE = new Annotations();

	private Annotations() {
	}

	/**
	 * An instance of the annotation type whose {@code value()} is the value and whose other
	 * elements have their defaults; it is equal to the same annotation declared in code.
	 */
	public <A extends Annotation> A literal(Class<A> type, Object value) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new Literal(type, value)));
	}

	private static final class Literal implements InvocationHandler {

		Literal(Class<? extends Annotation> type, Object value) {
			this.type = type;
			this.value = value;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
			switch (method.getName()) {
			case "annotationType":
				return type;
			case "equals":
				return proxy == args[0] || equal(args[0]);
			case "hashCode":
				return hash();
			case "toString":
				return "@" + type.getName() + "(" + value + ")";
			default:
				return element(method);
			}
		}

		private Object element(Method method) {
			return "value".equals(method.getName()) ? value : method.getDefaultValue();
		}

		/**
		 * As {@link Annotation#equals(Object)}: of the same type with equal elements.
		 */
		private boolean equal(Object other) throws Exception {
			if (!type.isInstance(other)) {
				return false;
			}
			for (Method method : type.getDeclaredMethods()) {
				if (!Arrays.deepEquals(new Object[] { element(method) }, new Object[] { method.invoke(other) })) {
					return false;
				}
			}
			return true;
		}

		/**
		 * As {@link Annotation#hashCode()}: the sum over the elements of 127 times the hash of the
		 * name, xor the hash of the value.
		 */
		private int hash() {
			int hash = 0;
			for (Method method : type.getDeclaredMethods()) {
				// deepHashCode of a one-element array is 31 plus the hash of the element (of an array
				// element: of its contents)
				int valueHash = Arrays.deepHashCode(new Object[] { element(method) }) - 31;
				hash += (127 * method.getName().hashCode()) ^ valueHash;
			}
			return hash;
		}

		private final Class<? extends Annotation> type;
		private final Object value;
	}
}
