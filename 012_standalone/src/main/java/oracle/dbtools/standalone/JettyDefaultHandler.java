package oracle.dbtools.standalone;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Text;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * The last handler of the server. A request that no context handled gets 404 and a page linking
 * to the application and, when they are served, to the static resources.
 */
class JettyDefaultHandler extends AbstractHandler {

	private final String contextPath;
	private final String staticContextPath;

	/**
	 * @param staticContextPath null when no static resources are served
	 */
	JettyDefaultHandler(final String contextPath, final String staticContextPath) {
		this.contextPath = contextPath;
		this.staticContextPath = staticContextPath;
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		if (baseRequest.isHandled() || response.isCommitted()) {
			return;
		}
		baseRequest.setHandled(true);
		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		response.setContentType("text/html;charset=utf-8");
		final StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><title>Not Found</title></head><body>\n"
				+ "<h1>Not Found</h1>\n<p>Nothing is served at this location. This server serves:</p>\n<ul>\n");
		link(page, contextPath);
		if (staticContextPath != null) {
			link(page, staticContextPath);
		}
		page.append("</ul>\n</body></html>\n");
		response.getWriter().write(page.toString());
	}

	private static void link(final StringBuilder page, final String path) {
		final String text = Text.escapeHtml(path);
		page.append("<li><a href=\"").append(text).append("/\">").append(text).append("</a></li>\n");
	}
}
