/*
 * Suggests completions for partial SQL. The POST body is a JSON object with the input text and a
 * cursor position, which is passed to SqlCompleter on the injected connection, and the first
 * candidates come back as JSON. doPost turns an unreadable or unparsable body, or a position that
 * is not an integer, into a bad request. writeJSONCandidates caps the output at INSIGHT_MAX_LIMIT
 * entries.
 */
package oracle.dbtools.sdw;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.app.CompletionList;
import oracle.dbtools.app.SqlCompleter;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.ContentTypes;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.json.objects.JSONObjectsProvider;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;

/**
 * Servlet that uses the shared SQL completion library and returns JSON
 * with suggestions which candidates expand the partial SQL input provided
 *
 */

@Dispatches(value = @PathTemplate(value = "/_sdwservices/insight/", methods = "POST", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules"))
@Provides
@Priority(5)
public class SDWInsight extends HttpServlet {

    /**
     * The most candidates written to the response; with 25 candidates, only the first 10 in list
     * order are returned.
     */
    private static final Integer INSIGHT_MAX_LIMIT = 10;
    private static final long serialVersionUID = 3213217247175217841L;
    private final Connection conn;
    private final JSONStreams json;

    private static final String SQL_FORM_KEY = "input";
    private static final String POSITION_FORM_KEY = "position";

    private static final String INSIGHT_KEYWORD_KEY = "keyword";
    private static final String INSIGHT_TYPE_KEY = "type";

    private static final String RESP_ITEMS_KEY = "items";

    /**
     * Parses the request body for every request; the injected json field is used only for writing
     * the response.
     */
    private static final JSONObjects JSON_PROVIDER = new JSONObjectsProvider();

    @Inject
    SDWInsight(final Connection conn, final JSONStreams json) {
        super();
        this.conn = conn;
        this.json = json;
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String jsonBody = "";
        Map<String, String> parameters = new HashMap<String, String>();
        JSONObject jsonRoot = null;
        try {
            jsonBody = StreamCopy.string(req.getInputStream());
        } catch (IOException e) {
            throw new BadRequestException(e);
        }

        try {
            // The cast fails for any body that is not a JSON object, and the catch below turns
            // that failure into a bad request.
            jsonRoot = (JSONObject) JSON_PROVIDER.read(jsonBody);
            // Every property value is turned into its toString form, so position arrives as text
            // and is parsed further down.
            for (String propertyName : jsonRoot.propertyNames()) {
                parameters.put(propertyName, jsonRoot.get(propertyName).toString());
            }
        } catch (Throwable e) {
            throw new BadRequestException(e);
        }

        String sqlText = parameters.get(SQL_FORM_KEY);
        // A missing position gives null, which parseInt rejects with a NumberFormatException, so
        // the request fails as a bad request.
        String rawPosition = parameters.get(POSITION_FORM_KEY);
        Integer position = 0;
        try {
            position = Integer.parseInt(rawPosition);
        } catch (NumberFormatException e) {
            throw new BadRequestException(e);
        }

        SqlCompleter completer = new SqlCompleter(conn);
        // position goes to the completer as given, without any check against the length of
        // sqlText.
        CompletionList candidates = completer.complete(sqlText, position);
        // names of the dictionary need not be Latin-1: the writer encodes UTF-8
        resp.setCharacterEncoding("UTF-8");
        PrintWriter jsonWriter = resp.getWriter();
        writeJSONCandidates(jsonWriter, candidates);
        try {
            resp.setContentType(ContentTypes.JSON.toString());
            resp.flushBuffer();
        } catch (IOException e) {
            throw new InternalServerException(e);
        }
    }

    /**
     * Writes {"items":[{"keyword":...,"type":...}]}, where type is the enum constant's name. A
     * null or empty candidate list gives an empty array.
     */
    private void writeJSONCandidates(PrintWriter writer, CompletionList candidates) {

        JSONWriter jw = json.jsonWriter(writer);
        jw.startObject();

        jw.propertyName(RESP_ITEMS_KEY);
        jw.startArray();
        if (candidates != null) {
            if (candidates.size() > 0) {
                List<CompletionItem> candidateList = candidates.entries;
                int resultCount = 0;

                for (final CompletionItem candidate : candidateList) {
                    if (resultCount == INSIGHT_MAX_LIMIT) {
                        break;
                    }
                    jw.startObject();
                    jw.property(INSIGHT_KEYWORD_KEY, candidate.entry);
                    jw.property(INSIGHT_TYPE_KEY, candidate.type.name());
                    jw.endObject();
                    resultCount++;
                }
            }
        }
        jw.endArray();
        jw.endObject();
    }
}
