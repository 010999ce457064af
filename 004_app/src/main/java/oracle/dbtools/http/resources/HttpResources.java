package oracle.dbtools.http.resources;

import oracle.dbtools.common.resources.ResourcesContainer;

/**
 * Makes handlers that serve static resources over HTTP.
 */
public interface HttpResources {

	/**
	 * A handler of the resources of the container.
	 */
	Builder serve(ResourcesContainer resources);

	interface Builder {

		/**
		 * The path, below the root of the service, under which the resources are served; the
		 * root itself when not given.
		 */
		Builder basePath(String basePath);

		HttpResourceHandler build();
	}
}
