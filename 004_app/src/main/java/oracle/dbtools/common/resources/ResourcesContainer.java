package oracle.dbtools.common.resources;

import java.io.FileNotFoundException;

import oracle.dbtools.common.reflect.ClassLoaderResources;

/**
 * The resources in one folder of the class path.
 */
public final class ResourcesContainer {

	public static Builder builder(ClassLoaderResources resources) {
		return new Builder(resources);
	}

	private ResourcesContainer(ClassLoaderResources resources, String base) {
		this.resources = resources;
		this.base = base;
	}

	/**
	 * The resource at the path, relative to the folder.
	 * 
	 * @throws FileNotFoundException if there is no such resource
	 */
	public Resource get(String path) throws FileNotFoundException {
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		if (path.isEmpty() || path.startsWith("../") || path.contains("/../") || path.endsWith("/..")) {
			throw new FileNotFoundException(path);
		}
		return resources.get("/" + base + path);
	}

	@Override
	public String toString() {
		return "/" + base;
	}

	public static final class Builder {

		private Builder(ClassLoaderResources resources) {
			this.resources = resources;
		}

		/**
		 * The folder, relative to the root of the class path, e.g. {@code web/}.
		 */
		public Builder base(String base) {
			String folder = base.startsWith("/") ? base.substring(1) : base;
			this.base = folder.isEmpty() || folder.endsWith("/") ? folder : folder + "/";
			return this;
		}

		public ResourcesContainer build() {
			return new ResourcesContainer(resources, base);
		}

		private final ClassLoaderResources resources;
		private String base = "";
	}

	private final ClassLoaderResources resources;
	private final String base;
}
