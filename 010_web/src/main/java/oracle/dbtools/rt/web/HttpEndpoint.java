package oracle.dbtools.rt.web;

import javax.servlet.ServletException;

/**
 * The servlet of the web application, mapped at {@code /*}. It also applies the class-loader leak
 * counter-measures of {@link PermGenLeaks} when it starts and stops.
 */
public class HttpEndpoint extends HttpEndpointBase {

    private static final long serialVersionUID = 1L;

    @Override
    public void init() throws ServletException {
        super.init();
        PermGenLeaks.setup();
    }

    @Override
    public void destroy() {
        PermGenLeaks.teardown();
        super.destroy();
    }
}
