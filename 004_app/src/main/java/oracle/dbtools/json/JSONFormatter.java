/*
 * Wraps a Writer in one Jackson generator made by a shared factory; JSONBuilder.render, in this
 * package, writes through generator(). A failure to create it surfaces as UncheckedIOException.
 */
package oracle.dbtools.json;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

/**
 * Writes JSON text to a {@link Writer}.
 */
public final class JSONFormatter {

	public JSONFormatter(Writer out) {
		try {
			this.generator = FACTORY.createGenerator(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	JsonGenerator generator() {
		return generator;
	}

	private static final JsonFactory FACTORY = new JsonFactory();

	private final JsonGenerator generator;
}
