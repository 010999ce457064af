package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes modified copies of requests with {@link HttpServletRequestBuilder}.
 */
@Provides
public class HttpRequestsProvider implements HttpRequests {

	@Override
	public HttpServletRequestBuilder modify(HttpServletRequest request) {
		return new HttpServletRequestBuilder(request);
	}
}
