package oracle.dbtools.common.resources;

import oracle.dbtools.common.reflect.ClassLoaderResources;

/**
 * The resources in one folder of the class path.
 */
public final class ResourcesContainer {

	public static Builder builder(ClassLoaderResources resources) {
		return new Builder();
	}

	private ResourcesContainer() {
	}

	public static final class Builder {

		private Builder() {
		}

		/**
		 * The folder, relative to the root of the class path, e.g. {@code web/}.
		 */
		public Builder base(String base) {
			return this;
		}

		public ResourcesContainer build() {
			return new ResourcesContainer();
		}
	}
}
