package oracle.dbtools.http.entrypoint;

import static oracle.dbtools.http.errors.Reason.reason;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.roles.RoleMappings;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.app.RequestLifecycle;
import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.URLMappingLoader;

/**
 * Runs a request against the {@link Dispatches} servlets that the application's services provide.
 * The request is mapped by the first {@link URLMappingLoader} that knows it (e.g. the pool folder
 * {@code <conf>/jdbc/<pool>/} maps {@code /<pool>/...}), and gets a scope of its own: the
 * application's services extended with those of the mapping, such as its {@link java.sql.Connection},
 * which are released when the request ends. Then, highest priority first, the first servlet whose
 * {@link PathTemplate} matches the path below the mapping and the method is created through that
 * scope and serves the request, provided the user holds the privilege the template requires. When
 * no mapping or no template matches, a {@link NotFoundException} is thrown, which the caller
 * renders as the 404 page. Every {@link RequestLifecycle} service is told of the request's start
 * and end.
 * <p>
 * Users are authenticated from {@code Authorization: Basic} credentials through the
 * {@link Authenticator} services; their roles are mapped through the {@link RoleMappings} services,
 * and the roles that hold each privilege are defined in {@code privileges.properties}. A template
 * that requires a privilege is refused with 401 (and a Basic challenge) when no user is
 * authenticated, and with 403 when the user lacks the privilege; wrong credentials are refused with
 * 401 wherever they are sent.
 * <p>
 * It is created and initialised for every request, so {@link #init()} does nothing.
 */
public class EntryPointServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // security.verifySSL: while the transport is verified, plain HTTP is refused
        if (Requests.verifyTransport() && !request.isSecure()) {
            throw new ForbiddenException(reason("transport", new TranslatableMessage(ResourceTemplateMessages.class, "EntryPointServlet.5",
                "The request must use HTTPS")));
        }
        final Services application = application().services();
        final List<RequestLifecycle> lifecycles = new ArrayList<RequestLifecycle>();
        try {
            for (RequestLifecycle lifecycle : application.acquireAll(RequestLifecycle.class, DependencyConstraints.NO_CONSTRAINTS)) {
                lifecycle.requestStartup();
                lifecycles.add(lifecycle);
            }
            final URLMapping mapping = mapping(application, request);
            if (mapping == null) {
                throw notFound(request.getPathInfo());
            }
            final Services.Builder scope = application.extend();
            request = (HttpServletRequest)mapping.apply(request, scope);
            // closing the scope runs the mapping's onClose, which e.g. returns its connection
            try (Services services = scope.build(REQUEST_SCOPE)) {
                service(services, request, response);
            }
        }
        finally {
            for (RequestLifecycle lifecycle : lifecycles) {
                lifecycle.requestTeardown();
            }
        }
    }

    private void service(Services services, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        final String path = request.getPathInfo() == null ? "/" : request.getPathInfo();
        for (Class<?> type : services.providers(HttpServlet.class)) {
            final Dispatches dispatches = type.getAnnotation(Dispatches.class);
            if (dispatches == null) {
                continue;
            }
            for (PathTemplate template : dispatches.value()) {
                if (handles(template, request.getMethod()) && PathTemplateMatcher.match(template.value(), path) != null) {
                    request = authorize(services, template, path, request, response);
                    request.setAttribute(PathTemplateMatch.ATTRIBUTE, new PathTemplateMatch(template, PathTemplateMatcher.match(template.value(), path)));
                    dispatch(services.acquire(type.asSubclass(HttpServlet.class)), request, response);
                    return;
                }
            }
        }
        throw notFound(path);
    }

    /**
     * The mapping of the first loader that maps the request, or null.
     */
    private static URLMapping mapping(Services services, HttpServletRequest request) {
        for (URLMappingLoader loader : services.acquireAll(URLMappingLoader.class, DependencyConstraints.NO_CONSTRAINTS)) {
            final URLMapping mapping = loader.load(request);
            if (mapping != null) {
                return mapping;
            }
        }
        return null;
    }

    private static NotFoundException notFound(String path) {
        return new NotFoundException(reason("url", new TranslatableMessage(ResourceTemplateMessages.class, "EntryPointServlet.1",
            "No resource is found at {0}", path == null ? "/" : path)));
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
     * Authenticates the user of the request, if it has credentials, and checks that the user holds
     * the privilege the template requires.
     *
     * @return the request of the authenticated user, or the request as it is when it has no
     *         credentials
     */
    private static HttpServletRequest authorize(Services services, PathTemplate template, String path, HttpServletRequest request,
            HttpServletResponse response) {
        final String privilege = template.requiresPrivilege();
        final BasicCredentials credentials = BasicCredentials.of(request);
        if (credentials == null) {
            if (!privilege.isEmpty()) {
                throw unauthorized(response, new TranslatableMessage(ResourceTemplateMessages.class, "EntryPointServlet.2",
                    "The resource at {0} needs the privilege {1}", path, privilege));
            }
            return request;
        }
        final AuthenticationResult result = authenticate(services, credentials);
        if (result.status() != AuthenticationResult.Status.VALID) {
            throw unauthorized(response, new TranslatableMessage(ResourceTemplateMessages.class, "EntryPointServlet.3",
                "The user name or password is not valid"));
        }
        Collection<String> roles = result.roles();
        for (RoleMappings mappings : services.acquireAll(RoleMappings.class, DependencyConstraints.NO_CONSTRAINTS)) {
            roles = mappings.mapRoles(roles);
        }
        if (!privilege.isEmpty() && !Privileges.builtin().held(privilege, roles)) {
            throw new ForbiddenException(reason("url", new TranslatableMessage(ResourceTemplateMessages.class, "EntryPointServlet.4",
                "The user {0} does not hold the privilege {1} that the resource at {2} needs", result.user(), privilege, path)));
        }
        return new AuthenticatedRequest(request, result.user(), roles);
    }

    /**
     * The result of the first authenticator that knows the user, else {@link AuthenticationResult#unknown()}.
     */
    private static AuthenticationResult authenticate(Services services, BasicCredentials credentials) {
        for (Authenticator authenticator : services.acquireAll(Authenticator.class, DependencyConstraints.NO_CONSTRAINTS)) {
            final AuthenticationResult result = authenticator.authenticate(credentials);
            if (result.status() != AuthenticationResult.Status.UNKNOWN) {
                return result;
            }
        }
        return AuthenticationResult.unknown();
    }

    /**
     * Sets the challenge of the 401 response, which the error page keeps.
     */
    private static UnauthorizedException unauthorized(HttpServletResponse response, TranslatableMessage message) {
        response.setHeader("WWW-Authenticate", "Basic realm=\"" + Version.INSTANCE.getProductName() + "\"");
        return new UnauthorizedException(reason("url", message));
    }

    private static final String REQUEST_SCOPE = "Request Scope";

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
