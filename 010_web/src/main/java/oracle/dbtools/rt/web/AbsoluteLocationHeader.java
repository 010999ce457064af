/*
 * Wraps a servlet response so that each Location value is resolved against the request's full URL
 * before it reaches the wrapped response, whether it comes through setHeader, addHeader or
 * sendRedirect. Other headers pass through unchanged, and callers get the wrapper through apply.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Makes the {@code Location} header of a response absolute, resolving a relative location against
 * the URL of the request.
 */
final class AbsoluteLocationHeader extends HttpServletResponseWrapper {

    private AbsoluteLocationHeader(HttpServletRequest request, HttpServletResponse response) {
        super(response);
        this.request = request;
    }

    static HttpServletResponse apply(HttpServletRequest request, HttpServletResponse response) {
        return new AbsoluteLocationHeader(request, response);
    }

    @Override
    public void setHeader(String name, String value) {
        super.setHeader(name, location(name, value));
    }

    @Override
    public void addHeader(String name, String value) {
        super.addHeader(name, location(name, value));
    }

    @Override
    public void sendRedirect(String location) throws IOException {
        super.sendRedirect(absolute(location));
    }

    private String location(String name, String value) {
        // The header name is compared without case, as HTTP header names are, and a null value is
        // passed on as it is.
        return LOCATION.equalsIgnoreCase(name) && value != null ? absolute(value) : value;
    }

    /**
     * A location that is not a valid URI is left as given.
     */
    String absolute(String location) {
        try {
            return URI.create(request.getRequestURL().toString()).resolve(location).toString();
        }
        catch (IllegalArgumentException e) {
            return location;
        }
    }

    private final HttpServletRequest request;

    private static final String LOCATION = "Location";
}
