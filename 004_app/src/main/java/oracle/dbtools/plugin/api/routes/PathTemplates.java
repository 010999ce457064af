package oracle.dbtools.plugin.api.routes;

import javax.servlet.http.HttpServletRequest;

/**
 * The service that tells which path template dispatched a request.
 */
public interface PathTemplates {

	/**
	 * The template that dispatched the request, with the values of its parameters; null when the
	 * request was not dispatched through a template.
	 */
	PathTemplateMatch matchedTemplate(HttpServletRequest request);
}
