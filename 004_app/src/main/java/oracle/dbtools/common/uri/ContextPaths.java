package oracle.dbtools.common.uri;

import javax.servlet.ServletContext;

/**
 * Gives the {@link ContextPath} of a web application.
 */
public final class ContextPaths {

	public static ContextPaths instance() {
		return INSTANCE;
	}

	public ContextPath contextPath(ServletContext ctx) {
		return new ContextPath(ctx.getContextPath());
	}

	private ContextPaths() {
	}

	private static final ContextPaths INSTANCE = new ContextPaths();
}
