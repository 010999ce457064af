package oracle.dbtools.common.reflect;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The resources on the class path of the application.
 */
@Provides
@ApplicationScoped
public class ClassLoaderResources {

	public ClassLoaderResources() {
		this(ClassLoaderResources.class.getClassLoader());
	}

	public ClassLoaderResources(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	/**
	 * The resource at the path, which is absolute on the class path, e.g. {@code /scripts/a.xml}.
	 * 
	 * @throws FileNotFoundException if there is no such resource
	 */
	public Resource get(String absolutePath) throws FileNotFoundException {
		String name = absolutePath.startsWith("/") ? absolutePath.substring(1) : absolutePath;
		final URL url = classLoader.getResource(name);
		if (url == null) {
			throw new FileNotFoundException("No resource on the class path: " + absolutePath);
		}
		return new Resource() {

			@Override
			public InputStream inputStream() throws IOException {
				return url.openStream();
			}

			@Override
			public String toString() {
				return url.toString();
			}
		};
	}

	private final ClassLoader classLoader;
}
