package oracle.dbtools.http;

import java.net.FileNameMap;
import java.net.URLConnection;

/**
 * Guesses media types from file names, through the JDK's table of file extensions.
 */
public final class ContentTypesProvider {

	public static ContentTypesProvider getInstance() {
		return INSTANCE;
	}

	/**
	 * The type of the path's extension, or {@link ContentTypes#UNKNOWN}.
	 */
	public ContentTypes contentTypeForPath(String path) {
		String mediaType = path == null ? null : names.getContentTypeFor(path);
		return mediaType == null ? ContentTypes.UNKNOWN : new ContentTypes(mediaType);
	}

	private ContentTypesProvider() {
	}

	private final FileNameMap names = URLConnection.getFileNameMap();

	private static final ContentTypesProvider INSTANCE = new ContentTypesProvider();
}
