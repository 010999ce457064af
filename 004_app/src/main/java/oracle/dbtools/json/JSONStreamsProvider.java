/*
 * Writes JSON text by hand, event by event, without a parser or tree. A deque holds one entry per
 * open object or array, true until that container receives its first item; separate reads it to
 * write a comma before each later item. After propertyName, the flag afterName stops the value
 * that follows from getting a comma of its own. Over a stream, ended flushes once the deque is
 * empty again, that is, when the outermost value is complete. Callers must keep the order of
 * calls: inside an object, a propertyName before each value.
 */
package oracle.dbtools.json;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * Writes JSON text. A writer over a {@link Writer} writes straight through to it; a writer over an
 * {@link OutputStream} encodes UTF-8 and flushes when the outermost value ends.
 */
@Provides
public class JSONStreamsProvider implements JSONStreams {

	@Override
	public JSONWriter jsonWriter(OutputStream out) {
		// The OutputStreamWriter buffers encoded bytes, so flushAtEnd is true to make each
		// complete outermost value reach the stream.
		return new TextWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), true);
	}

	@Override
	public JSONWriter jsonWriter(Writer out) {
		// With a caller's Writer nothing is flushed automatically; flush() passes the request to
		// that Writer.
		return new TextWriter(out, false);
	}

	private static final class TextWriter implements JSONWriter {

		TextWriter(Writer out, boolean flushAtEnd) {
			this.out = out;
			this.flushAtEnd = flushAtEnd;
		}

		@Override
		public JSONWriter startObject() {
			beforeValue();
			write("{");
			// True marks the new container as empty, so its first item gets no comma.
			open.push(Boolean.TRUE);
			return this;
		}

		@Override
		public JSONWriter endObject() {
			return end("}");
		}

		@Override
		public JSONWriter startArray() {
			beforeValue();
			write("[");
			open.push(Boolean.TRUE);
			return this;
		}

		@Override
		public JSONWriter endArray() {
			return end("]");
		}

		@Override
		public JSONWriter propertyName(String name) {
			// The comma goes before the name, not the value: a property is one item, and afterName
			// keeps beforeValue from adding a second comma.
			separate();
			write(quoted(name));
			write(":");
			afterName = true;
			return this;
		}

		@Override
		public JSONWriter value(String value) {
			return raw(value == null ? null : quoted(value));
		}

		@Override
		public JSONWriter value(Boolean value) {
			return raw(value == null ? null : value.toString());
		}

		@Override
		public JSONWriter value(Number value) {
			return raw(value == null ? null : value.toString());
		}

		@Override
		public JSONWriter nullValue() {
			return raw(null);
		}

		/**
		 * For example, startObject, property("a", "x"), property("b", null), endObject writes
		 * {"a":"x","b":null}.
		 */
		@Override
		public JSONWriter property(String name, String value) {
			propertyName(name);
			return value(value);
		}

		@Override
		public void flush() throws IOException {
			out.flush();
		}

		private JSONWriter raw(String text) {
			beforeValue();
			write(text == null ? "null" : text);
			ended();
			return this;
		}

		private JSONWriter end(String text) {
			// Popping before writing means that closing the outermost container leaves the deque
			// empty, which ended then sees.
			open.pop();
			write(text);
			ended();
			return this;
		}

		/**
		 * After a complete value: at the outermost level the text is flushed if asked.
		 */
		private void ended() {
			// A top-level scalar such as value("x") written with no container open also counts as
			// complete and is flushed.
			if (open.isEmpty() && flushAtEnd) {
				try {
					out.flush();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}

		private void beforeValue() {
			if (afterName) {
				afterName = false;
			} else {
				separate();
			}
		}

		/**
		 * A comma before every item of an object or array but the first.
		 */
		private void separate() {
			if (!open.isEmpty()) {
				// The first item flips the entry to false instead of writing a comma; for [1,2], 1
				// flips true to false and 2 then finds false and gets ",".
				if (open.peek()) {
					open.pop();
					open.push(Boolean.FALSE);
				} else {
					write(",");
				}
			}
		}

		private void write(String text) {
			try {
				out.write(text);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		private static String quoted(String text) {
			// The capacity covers the text plus its two quotes; escapes may grow it further.
			StringBuilder b = new StringBuilder(text.length() + 2).append('"');
			for (int i = 0; i < text.length(); ++i) {
				char c = text.charAt(i);
				switch (c) {
				case '"':
					b.append("\\\"");
					break;
				case '\\':
					b.append("\\\\");
					break;
				case '\n':
					b.append("\\n");
					break;
				case '\r':
					b.append("\\r");
					break;
				case '\t':
					b.append("\\t");
					break;
				case '\b':
					b.append("\\b");
					break;
				case '\f':
					b.append("\\f");
					break;
				default:
					// Remaining control characters below 0x20, and U+2028 and U+2029, become a
					// backslash-u escape with four lowercase hex digits, so 0x1f gives the digits
					// 001f.
					if (c < 0x20 || c == '\u2028' || c == '\u2029') {
						b.append(String.format("\\u%04x", (int) c));
					} else {
						b.append(c);
					}
				}
			}
			return b.append('"').toString();
		}

		private final Writer out;
		private final boolean flushAtEnd;
		/**
		 * One entry per open object or array: true while it has no item yet.
		 */
		private final Deque<Boolean> open = new ArrayDeque<Boolean>();
		/**
		 * True only between propertyName and the value that completes that property.
		 */
		private boolean afterName;
	}
}
