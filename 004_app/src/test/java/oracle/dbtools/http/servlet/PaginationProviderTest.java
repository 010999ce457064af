/*
 * Tests how PaginationProvider derives the offset and limit of a page from request parameters.
 * With no limit given, the page size of the matched path template applies, and any limit is capped
 * by the metadata's limit of 500. An offset that is not a whole number is rejected with
 * BadRequestException. Requests are dynamic proxies that answer getParameter and getAttribute from
 * one map.
 */
package oracle.dbtools.http.servlet;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;

public class PaginationProviderTest {

	/**
	 * Items exists only to carry the path template with a page size of 25, which request() reads
	 * and stores as the matched template.
	 */
	@Dispatches(@PathTemplate(value = "/items/", pageSize = 25))
	private static final class Items {
	}

	/**
	 * Item-offset metadata with a limit of 500, the cap applied to any requested limit.
	 */
	private static final PaginationMetadata MAX_500 = new PaginationMetadata() {
		@Override
		public long limit() {
			return 500;
		}

		@Override
		public PaginationStrategy type() {
			return PaginationStrategy.ITEM_OFFSET;
		}
	};

	@Test
	public void limitDefaultsToThePageSizeAndIsCapped() {
		assertPage(0, 25, request(null, null));
		// With no parameters, the offset is 0 and the limit is the page size of 25; a requested
		// limit of 10000 is cut to the cap of 500 while offset 50 passes through.
		assertPage(50, 500, request("50", "10000"));
		// the servlet refuses these
		assertPage(-1, 0, request("-1", "0"));
	}

	@Test(expected = BadRequestException.class)
	public void offsetMustBeAWholeNumber() {
		new PaginationProvider().startPagination(request("1.5", null), MAX_500);
	}

	private static void assertPage(long offset, long limit, HttpServletRequest request) {
		PaginationState page = new PaginationProvider().startPagination(request, MAX_500);
		assertEquals(offset, page.offset());
		assertEquals(limit, page.limit());
	}

	private static HttpServletRequest request(String offset, String limit) {
		final Map<String, Object> values = new HashMap<String, Object>();
		values.put("offset", offset);
		values.put("limit", limit);
		PathTemplate template = Items.class.getAnnotation(Dispatches.class).value()[0];
		values.put(PathTemplateMatch.ATTRIBUTE, new PathTemplateMatch(template, Collections.<String, String> emptyMap()));
		// Both lookups key the same map by args[0], so parameters and the PathTemplateMatch
		// attribute share it; a null value stands for an absent parameter, and every other method
		// returns null.
		return (HttpServletRequest) Proxy.newProxyInstance(PaginationProviderTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> "getParameter".equals(method.getName()) || "getAttribute".equals(method.getName()) ? values.get(args[0]) : null);
	}
}
