package oracle.dbtools.http.entrypoint;

import static oracle.dbtools.http.errors.Reason.reason;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.rt.ResourceTemplateMessages;

/**
 * Runs a request against the {@link Dispatches} servlets that the application's services provide,
 * highest priority first: the first whose {@link PathTemplate} matches the request's path (its path
 * info) and method is created through the services and serves the request. When none matches, a
 * {@link NotFoundException} is thrown, which the caller renders as the 404 page.
 * <p>
 * It is created and initialised for every request, so {@link #init()} does nothing.
 */
public class EntryPointServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        final Services services = application().services();
        final String path = request.getPathInfo() == null ? "/" : request.getPathInfo();
        for (Class<?> type : services.providers(HttpServlet.class)) {
            final Dispatches dispatches = type.getAnnotation(Dispatches.class);
            if (dispatches == null) {
                continue;
            }
            for (PathTemplate template : dispatches.value()) {
                if (handles(template, request.getMethod()) && PathTemplateMatcher.match(template.value(), path) != null) {
                    authorize(template, path);
                    dispatch(services.acquire(type.asSubclass(HttpServlet.class)), request, response);
                    return;
                }
            }
        }
        throw new NotFoundException(reason("url", new TranslatableMessage(ResourceTemplateMessages.class, "EntryPointServlet.1",
            "No resource is found at {0}", path)));
    }

    private ApplicationContext application() {
        final ApplicationContext app = (ApplicationContext)getServletContext().getAttribute(ApplicationContext.APPLICATION_CONTEXT);
        if (app == null) {
            throw new IllegalStateException("The web application is not initialized");
        }
        return app;
    }

    /**
     * A template without methods handles every method.
     */
    private static boolean handles(PathTemplate template, String method) {
        if (template.methods().length == 0) {
            return true;
        }
        for (String handled : template.methods()) {
            if (handled.equalsIgnoreCase(method)) {
                return true;
            }
        }
        return false;
    }

    /**
     * No user is authenticated here, so a template that requires a privilege is refused.
     */
    private static void authorize(PathTemplate template, String path) {
        if (!template.requiresPrivilege().isEmpty()) {
            throw new UnauthorizedException(reason("url", new TranslatableMessage(ResourceTemplateMessages.class, "EntryPointServlet.2",
                "The resource at {0} needs the privilege {1}", path, template.requiresPrivilege())));
        }
    }

    private void dispatch(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        servlet.init(getServletConfig());
        try {
            servlet.service(request, response);
        }
        finally {
            servlet.destroy();
        }
    }
}
