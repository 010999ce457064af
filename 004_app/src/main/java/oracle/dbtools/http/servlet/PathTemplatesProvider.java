package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;

/**
 * Reads the template that the dispatcher stored in the request (see
 * {@link PathTemplateMatch#ATTRIBUTE}).
 */
@Provides
public class PathTemplatesProvider implements PathTemplates {

	@Override
	public PathTemplateMatch matchedTemplate(HttpServletRequest request) {
		return PathTemplateMatch.of(request);
	}
}
