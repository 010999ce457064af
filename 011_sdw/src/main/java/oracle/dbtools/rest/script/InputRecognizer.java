package oracle.dbtools.rest.script;

import java.io.IOException;

import oracle.dbtools.rest.script.model.Script;

/**
 * Reads the script of a REST-enabled SQL request from its body.
 */
public interface InputRecognizer {

	/**
	 * The script of the request.
	 * 
	 * @throws oracle.dbtools.http.errors.BadRequestException if the body is not a script of the
	 *         form read
	 */
	Script getScript() throws IOException;
}
