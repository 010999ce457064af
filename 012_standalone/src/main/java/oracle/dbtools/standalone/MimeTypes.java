package oracle.dbtools.standalone;

import oracle.dbtools.rt.web.ContentType;

/**
 * The media types of the files that the standalone server serves.
 */
class MimeTypes {

	private MimeTypes() {
	}

	/**
	 * Jetty's table of media types, answering first from the web application's table,
	 * {@link oracle.dbtools.rt.web.content.MimeTypes}, and then from Jetty's own.
	 */
	static org.eclipse.jetty.http.MimeTypes jettyMimeTypes() {
		return new org.eclipse.jetty.http.MimeTypes() {
			@Override
			public String getMimeByExtension(String filename) {
				final ContentType type = oracle.dbtools.rt.web.content.MimeTypes.get(filename);
				return type == null ? super.getMimeByExtension(filename) : type.toString();
			}
		};
	}
}
