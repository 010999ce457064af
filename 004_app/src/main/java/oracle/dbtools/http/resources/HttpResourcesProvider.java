package oracle.dbtools.http.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.http.ContentTypes;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Serves resources with the content type that the servlet container knows for their names.
 */
@Provides
public class HttpResourcesProvider implements HttpResources {

	@Override
	public Builder serve(final ResourcesContainer resources) {
		return new Builder() {

			@Override
			public Builder basePath(String basePath) {
				String path = basePath.startsWith("/") ? basePath : "/" + basePath;
				this.basePath = path.endsWith("/") ? path : path + "/";
				return this;
			}

			@Override
			public HttpResourceHandler build() {
				final String base = basePath;
				return new HttpResourceHandler() {

					@Override
					public boolean handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
						String path = request.getPathInfo();
						if (path == null || !path.startsWith(base)) {
							return false;
						}
						Resource resource;
						try {
							resource = resources.get(path.substring(base.length()));
						} catch (FileNotFoundException e) {
							return false;
						}
						String type = request.getServletContext() == null ? null : request.getServletContext().getMimeType(path);
						response.setContentType(type == null ? ContentTypes.UNKNOWN.mediaType() : type);
						try (InputStream in = resource.inputStream()) {
							OutputStream out = response.getOutputStream();
							byte[] buffer = new byte[8192];
							for (int n; (n = in.read(buffer)) > 0;) {
								out.write(buffer, 0, n);
							}
						}
						return true;
					}
				};
			}

			private String basePath = "/";
		};
	}
}
