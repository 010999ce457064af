package oracle.dbtools.restsql.response;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.rest.script.model.Script;

/**
 * Writes the response of a REST-enabled SQL script: {@link #start(Script)}, then the outcome of
 * each command in order, then {@link #end()}.
 */
public interface SQLResponseWriter {

	void start(Script script) throws IOException;

	/**
	 * Writes the outcome of a command: the rows or update count of its statement, or its failure.
	 * The statement's results are read before anything of the command is written, so a failure to
	 * read them leaves the response as it was.
	 * 
	 * @param id the command's number in the script, from 1
	 * @param stmt the command's statement; null if it failed or ran nothing on the database
	 * @param response the text the command reported (its feedback), line by line
	 * @param error the command's failure; null if it succeeded
	 */
	void write(int id, ISQLCommand command, Statement stmt, List<String> response, SQLException error) throws IOException, SQLException;

	void end() throws IOException;
}
