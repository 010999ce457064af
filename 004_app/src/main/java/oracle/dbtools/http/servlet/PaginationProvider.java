/*
 * Computes the offset and the page limit from request parameters, the matched path template and
 * the resource's metadata, and returns them as a state fixed at that moment.
 */
package oracle.dbtools.http.servlet;

import static oracle.dbtools.http.errors.Reason.reason;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;

/**
 * Reads the {@code offset} and {@code limit} parameters of a request.
 */
@Provides
public class PaginationProvider implements Pagination {

	@Override
	public PaginationState startPagination(HttpServletRequest request, PaginationMetadata metadata) {
		final long offset = number(request, "offset", 0);
		final PathTemplateMatch match = PathTemplateMatch.of(request);
		// Uses the template's page size when it is positive, else the metadata limit.
		long pageSize = match != null && match.template().pageSize() > 0 ? match.template().pageSize() : metadata.limit();
		// A limit parameter overrides that page size.
		long limit = number(request, "limit", pageSize);
		// A positive metadata limit caps the result. For example, limit=500 with a metadata limit
		// of 100 gives 100, while a metadata limit of 0 leaves 500.
		final long max = metadata.limit() > 0 ? Math.min(limit, metadata.limit()) : limit;
		return new PaginationState() {

			@Override
			public long offset() {
				return offset;
			}

			@Override
			public long limit() {
				return max;
			}

			@Override
			public String toString() {
				return "offset=" + offset + " limit=" + max;
			}
		};
	}

	private static long number(HttpServletRequest request, String name, long defaultValue) {
		String text = request.getParameter(name);
		// An absent or blank parameter takes the default; values are trimmed, so " 25 " reads as
		// 25.
		if (text == null || text.trim().isEmpty()) {
			return defaultValue;
		}
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			// Text that is not a number, or one outside the long range, becomes a 400 that names
			// the parameter.
			throw new BadRequestException(e, reason(name, new TranslatableMessage(PaginationProvider.class, "NOT_A_NUMBER",
				"The value of {0} is not a whole number: {1}", name, text)));
		}
	}
}
