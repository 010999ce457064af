// Stand-in for the SQL tooling library's resource handle (outside code): a class-path resource, as QueryXMLSupport takes it.
package oracle.dbtools.common.utils;

import java.net.URL;

/**
 * A resource on the class path: the class loader that finds it and its path (without a leading
 * {@code /}).
 */
public final class MetaResource {

	public MetaResource(ClassLoader cl, String resourcePath) {
		this.cl = cl;
		this.resourcePath = resourcePath;
	}

	/**
	 * The location of the resource; null when the class loader does not find it.
	 */
	public URL toURL() {
		return cl.getResource(resourcePath);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MetaResource && ((MetaResource) obj).cl == cl && ((MetaResource) obj).resourcePath.equals(resourcePath);
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(cl) * 31 + resourcePath.hashCode();
	}

	@Override
	public String toString() {
		return resourcePath;
	}

	private final ClassLoader cl;
	private final String resourcePath;
}
