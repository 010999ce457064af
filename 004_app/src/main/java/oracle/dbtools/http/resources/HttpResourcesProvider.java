/*
 * Each serve call returns a new anonymous builder tied to the container. basePath returns the same
 * builder so calls can chain, and each build call returns a new handler.
 */
package oracle.dbtools.http.resources;

import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes the handlers of the resources of a container.
 */
@Provides
public class HttpResourcesProvider implements HttpResources {

	@Override
	public Builder serve(final ResourcesContainer resources) {
		return new Builder() {

			@Override
			public Builder basePath(String basePath) {
				return this;
			}

			@Override
			public HttpResourceHandler build() {
				return new HttpResourceHandler() {
				};
			}
		};
	}
}
