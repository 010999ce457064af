/*
 * A caller sets a body and then calls build. Every getInputStream call on the built request wraps
 * the same stream, so all of them share one read position and the body can be read through only
 * once in total. With no body set, the original request object itself is returned.
 */
package oracle.dbtools.http.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.common.util.Text;

/**
 * Builds a copy of a request with another body; everything else is the original request's.
 */
public class HttpServletRequestBuilder {

	public HttpServletRequestBuilder(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * The body of the built request, read by its {@code getInputStream()} or {@code getReader()}.
	 */
	public HttpServletRequestBuilder body(InputStream body) {
		this.body = body;
		return this;
	}

	public HttpServletRequest build() {
		if (body == null) {
			return request;
		}
		// Copied to a final local so the built request keeps this stream even if body() is called
		// again on the builder.
		final InputStream content = body;
		return new HttpServletRequestWrapper(request) {

			@Override
			public ServletInputStream getInputStream() {
				return new ServletInputStream() {

					@Override
					public int read() throws IOException {
						return content.read();
					}

					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						return content.read(b, off, len);
					}

					@Override
					public boolean isFinished() {
						try {
							// The end is judged by available() returning 0, and a failing
							// available() counts as finished.
							return content.available() == 0;
						} catch (IOException e) {
							return true;
						}
					}

					@Override
					public boolean isReady() {
						return true;
					}

					@Override
					public void setReadListener(ReadListener listener) {
						// Only blocking reads are supported; non-blocking reading through a
						// listener is refused.
						throw new IllegalStateException("The body is read blocking");
					}
				};
			}

			@Override
			public BufferedReader getReader() throws UnsupportedEncodingException {
				// Uses the request's declared charset, or Text.defaultEncoding() when there is
				// none.
				String encoding = getCharacterEncoding() == null ? Text.defaultEncoding() : getCharacterEncoding();
				return new BufferedReader(new InputStreamReader(getInputStream(), encoding));
			}

			@Override
			public int getContentLength() {
				// The original length no longer describes the new body; -1 tells readers the
				// length is unknown.
				return -1;
			}

			@Override
			public long getContentLengthLong() {
				return -1;
			}
		};
	}

	private final HttpServletRequest request;
	private InputStream body;
}
