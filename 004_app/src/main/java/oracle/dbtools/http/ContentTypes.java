package oracle.dbtools.http;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Media types. The text of each ({@link #toString()}) is its media type, a valid
 * {@code Content-Type} value.
 */
public final class ContentTypes {

	public static final ContentTypes HTML = new ContentTypes("text/html");
	public static final ContentTypes XHTML = new ContentTypes("application/xhtml+xml");
	public static final ContentTypes JSON = new ContentTypes("application/json");
	public static final ContentTypes TEXT = new ContentTypes("text/plain");
	/**
	 * The type of content whose type is not known.
	 */
	public static final ContentTypes UNKNOWN = new ContentTypes("application/octet-stream");

	/**
	 * The types of HTML documents, whose values must be escaped.
	 */
	public static final Set<ContentTypes> HTML_TYPES = Collections.unmodifiableSet(new LinkedHashSet<ContentTypes>(Arrays.asList(HTML, XHTML)));

	ContentTypes(String mediaType) {
		this.mediaType = mediaType;
	}

	public String mediaType() {
		return mediaType;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ContentTypes && ((ContentTypes) obj).mediaType.equals(mediaType);
	}

	@Override
	public int hashCode() {
		return mediaType.hashCode();
	}

	@Override
	public String toString() {
		return mediaType;
	}

	private final String mediaType;
}
