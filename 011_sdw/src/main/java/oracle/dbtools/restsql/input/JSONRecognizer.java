/*
 * Turns the body of a REST-enabled SQL request into a Script of one process holding one request.
 * getScript reads the reader to its end, parses it as JSON, lets the script parser split
 * statementText into commands and attaches the binds built by binds(), which all those commands
 * share. A malformed document, a missing statementText, a bad binds array or an unknown mode ends
 * in a BadRequestException.
 */
package oracle.dbtools.restsql.input;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.json.objects.JSONObjectsProvider;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptParser;
import oracle.dbtools.rest.script.InputRecognizer;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.rest.script.model.bind.SQLBind;

/**
 * Reads a REST-enabled SQL JSON document:
 * 
 * <pre>
 * {"statementText": "&lt;script&gt;", "binds": [{"name": "x", "value": 1, "data_type": "NUMBER", "mode": "in"}]}
 * </pre>
 * 
 * The statement text is a SQL*Plus style script, split into its commands by the script parser; the
 * binds ({@code binds}, {@code data_type} and {@code mode} are optional) are shared by all of them.
 * A body of another form is a bad request.
 */
public class JSONRecognizer implements InputRecognizer {

	public JSONRecognizer(Reader reader, SQLDependencies deps, HttpServletRequest request) {
		this.reader = reader;
	}

	@Override
	public Script getScript() throws IOException {
		StringWriter body = new StringWriter();
		char[] buffer = new char[4096];
		// Copies in 4096-char chunks until read returns -1, because the whole body is needed
		// before it can be parsed.
		for (int n; (n = reader.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		Object document;
		try {
			document = new JSONObjectsProvider().read(body.toString());
		} catch (IOException e) {
			// Text that is not JSON is the client's fault, so the parse failure is reported as a
			// bad request.
			throw new BadRequestException(e);
		}
		// Refuses an array or scalar body, and a statementText that is missing or not a string
		// (e.g. a number), before the casts below.
		if (!(document instanceof JSONObject) || !(((JSONObject) document).get(STATEMENT_TEXT) instanceof String)) {
			throw new BadRequestException(new IllegalArgumentException("A JSON object with the property " + STATEMENT_TEXT + " is expected"));
		}
		JSONObject json = (JSONObject) document;
		List<ISQLCommand> commands = new ArrayList<ISQLCommand>();
		ScriptParser parser = new ScriptParser((String) json.get(STATEMENT_TEXT));
		for (ISQLCommand command = parser.next(); command != null; command = parser.next()) {
			commands.add(command);
		}
		SQLRequest request = new SQLRequest(commands, binds(json.get(BINDS)));
		// The executor numbers commands across the whole script, so with this single request the
		// ids run from 1 to n in text order.
		return new Script(Collections.singletonList(new SQLProcess(Collections.singletonList(request))));
	}

	private static List<SQLBind> binds(Object binds) {
		List<SQLBind> result = new ArrayList<SQLBind>();
		if (binds == null) {
			return result;
		}
		if (!(binds instanceof List)) {
			throw new BadRequestException(new IllegalArgumentException(BINDS + " must be an array"));
		}
		for (Object item : (List<?>) binds) {
			if (!(item instanceof JSONObject) || !(((JSONObject) item).get("name") instanceof String)) {
				throw new BadRequestException(new IllegalArgumentException("Each bind must be an object with a name"));
			}
			JSONObject bind = (JSONObject) item;
			Object type = bind.get("data_type");
			Object mode = bind.get("mode");
			ParameterAccess access = ParameterAccess.IN;
			if (mode != null) {
				try {
					// Trims and upper-cases the mode before the enum lookup, e.g. " inout" becomes
					// INOUT and then IN_OUT; any name that valueOf rejects becomes a bad request.
					access = ParameterAccess.valueOf(mode.toString().trim().toUpperCase(Locale.ROOT).replace("INOUT", "IN_OUT"));
				} catch (IllegalArgumentException e) {
					throw new BadRequestException(e);
				}
			}
			// A non-string data_type such as a number is kept as its text, and a missing one is
			// passed as null so that SQLBind defaults it to VARCHAR2; the value itself is
			// converted later by DataValueBindConverter.
			result.add(new SQLBind((String) bind.get("name"), bind.get("value"), type == null ? null : type.toString(), access));
		}
		return result;
	}

	private static final String STATEMENT_TEXT = "statementText";
	private static final String BINDS = "binds";

	private final Reader reader;
}
