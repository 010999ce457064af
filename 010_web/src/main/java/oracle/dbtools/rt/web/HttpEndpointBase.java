/*
 * Runs every HTTP request through a shared error and timing wrapper before handing it to an
 * entry-point servlet. service starts a per-request timer, sets a default character encoding if
 * the client sent none, and wraps the request and response. It then dispatches to a newly built
 * EntryPointServlet. Any Throwable from dispatch is logged and rendered as an error page, with the
 * debug flag and external error folder read once from global configuration at construction.
 */
package oracle.dbtools.rt.web;

import static oracle.dbtools.http.errors.Reason.reason;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.logging.LegacyLoggingAdaptor;
import oracle.dbtools.common.timing.ExecutionTimersProvider;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.timing.TimingPoints;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.entrypoint.EntryPointServlet;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.ErrorLogger;
import oracle.dbtools.http.errors.ErrorPageRenderer;
import oracle.dbtools.http.servlet.NormalizedHttpServletRequest;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.rt.ResourceTemplateMessages;

public class HttpEndpointBase extends HttpServlet {

    private static final long serialVersionUID = 1L;
    
    private final ExecutionTimersProvider timers;
    private final boolean printDebugToScreen;
    private final String externalErrorFolder;
    
    /**
     * LOG is static, so it is already set when this instance field is built, even though it is
     * declared further down.
     */
    private final oracle.dbtools.plugin.api.logging.Log log = new LegacyLoggingAdaptor(LOG);
    
    public HttpEndpointBase() {
        final Configuration conf = GlobalConfiguration.globalConfiguration();
        // The setting falls back to the text "false" when the key is absent, so debug output stays
        // off unless it is turned on explicitly.
        this.printDebugToScreen = PrimitiveTypes.valueOf(conf.get("debug.printDebugToScreen", "false"), Boolean.class);
        this.externalErrorFolder = conf.get("error.externalPath");
        this.timers = new ExecutionTimersProvider();
    }
    
    @Override
    public void destroy() {
        super.destroy();
    }
    
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse servletResponse) throws ServletException, IOException {
        final ExecutionTiming timer = timers.timer(TimingPoints.request(request)).start();
        try {
            // The encoding has to be set before any parameter or body is read, which is why this
            // runs ahead of the wrapping and dispatch below.
            if (request.getCharacterEncoding() == null) 
                request.setCharacterEncoding(Text.defaultEncoding());
            request = new NormalizedHttpServletRequest(request);
            servletResponse = AbsoluteLocationHeader.apply(request, servletResponse);
            try {
                // Only failures from dispatch are caught here; an exception thrown by the error
                // renderer itself leaves service.
                dispatchableServices(request, servletResponse);
            }
            catch (Throwable e) {
                Throwable t = e;
                // A malformed URL is reported as a bad request
                if (t instanceof URIs.IllegalURIException)
                    t = new BadRequestException(
                            t, reason("url", new TranslatableMessage(ResourceTemplateMessages.class, "HttpEndpointBase.1", "")));
                // The same Throwable, after any conversion, is both logged and passed to the
                // renderer, so the log entry and the page describe one error.
                new ErrorLogger(log).log(t);
                
                new ErrorPageRenderer(log, printDebugToScreen, externalErrorFolder, "", t).service(request, servletResponse);

            }
        }
        finally {
            // Placed in finally so the timer stops even when the error renderer throws.
            timer.stop();
        }
        
    }
    
    private void dispatchableServices(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A fresh EntryPointServlet is built and initialised with this servlet's config on every
        // call.
        final Servlet servlet = new EntryPointServlet();
        servlet.init(getServletConfig());
        servlet.service(request, response);
    }
    
    private static final Log LOG = Log.get(HttpEndpointBase.class);
    
}
