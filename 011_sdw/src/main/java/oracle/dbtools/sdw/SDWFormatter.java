/*
 * Reformats the SQL text posted in the request body and returns it as plain text. doPost reads the
 * body and sets the identifier case option to upper case through the static Format.setOptions. It
 * then formats the text and writes the result back as UTF-8.
 */
package oracle.dbtools.sdw;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.app.Format;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.ContentTypes;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

/**
 * Servlet that produces formatted SQL
 *
 */

@Dispatches(value = @PathTemplate(value = "/_sdwservices/formatter/", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules"))
@Provides
@Priority(5)
public class SDWFormatter extends HttpServlet {
    
    private static final long serialVersionUID = 3243217266175217841L;
    
    @Inject
    SDWFormatter(){
        super();
    }
    
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The whole body is taken as the SQL text to format.
        String rawInput = StreamCopy.string(req.getInputStream());
        Format formatter = new Format();
        Map<String, Object> options = new HashMap<String, Object>();
        // Options go through a static setter, so they are set again on each request before format
        // is called.
        options.put(Format.idCase, Format.Case.UPPER);
        Format.setOptions(options);
        String formattedInput = formatter.format(rawInput);
        
        try {
            // the SQL was read as UTF-8 (StreamCopy.string) and is written back as UTF-8
            resp.setCharacterEncoding("UTF-8");
            resp.getWriter().append(formattedInput);
            resp.setContentType(ContentTypes.TEXT.toString());
            resp.flushBuffer();
        } catch (IOException e) {
            throw new InternalServerException(e);
        }
    }
}
