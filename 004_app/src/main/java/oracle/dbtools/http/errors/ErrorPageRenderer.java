/*
 * The renderer is built once per failure with its message and throwable; service resets the
 * response and writes a UTF-8 HTML page. The static status method is also called by ErrorLogger to
 * pick the log level, so the logged and the sent status always agree. The page is built whole in
 * memory before anything is written, so its byte length can be set as the Content-Length.
 */
package oracle.dbtools.http.errors;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Template;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.servlet.HasServletResponse;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Writes the error page of a failed request. The status is that of the first
 * {@link ServletResponseException} in the throwable's cause chain, else 500. The page is
 * {@code <externalErrorFolder>/<status>.html} when that file exists, else a built-in HTML page with
 * the status, the message, the reasons and, only when {@code printDebugToScreen}, the stack trace.
 */
public class ErrorPageRenderer implements HasServletResponse {

	public ErrorPageRenderer(Log log, boolean printDebugToScreen, String externalErrorFolder, String message, Throwable t) {
		this.log = log;
		this.printDebugToScreen = printDebugToScreen;
		this.externalErrorFolder = externalErrorFolder;
		this.message = message;
		this.t = t;
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (response.isCommitted()) {
			// Part of the response is sent already; its status cannot change any more.
			log.fine("No error page, the response is committed: " + t);
			return;
		}
		int status = status(t);
		// The challenge of a 401 is set before the failure is thrown; it outlives the reset.
		String challenge = response.getHeader("WWW-Authenticate");
		// reset clears the headers and any buffered body, so the challenge must be read before
		// this call and set again after it.
		response.reset();
		if (challenge != null) {
			response.setHeader("WWW-Authenticate", challenge);
		}
		response.setStatus(status);
		response.setContentType("text/html; charset=UTF-8");
		// The page is built as bytes first because Content-Length counts UTF-8 bytes, not
		// characters; a non-ASCII message would make a character count too small.
		byte[] page = page(status, request.getLocale());
		response.setContentLength(page.length);
		response.getOutputStream().write(page);
	}

	static int status(Throwable t) {
		// The walk starts at t itself and the first match wins. For example, a NotFoundException
		// wrapped in a RuntimeException still gives 404, and an outer ServletResponseException
		// hides any inner one.
		for (Throwable cause = t; cause != null; cause = cause.getCause()) {
			if (cause instanceof ServletResponseException) {
				return ((ServletResponseException) cause).status();
			}
		}
		// Also the result for a null throwable or a chain with no ServletResponseException.
		return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
	}

	private byte[] page(int status, Locale locale) throws IOException {
		// An external page is sent byte for byte, with no template values filled in and no
		// escaping.
		if (externalErrorFolder != null) {
			File page = new File(externalErrorFolder, status + ".html");
			if (page.isFile()) {
				return Files.readAllBytes(page.toPath());
			}
		}
		Map<String, String> values = new HashMap<String, String>();
		values.put("status", Integer.toString(status));
		values.put("title", Text.escapeHtml(title(status)));
		// A null or empty message adds no paragraph at all.
		values.put("message", message == null || message.isEmpty() ? "" : "<p>" + Text.escapeHtml(message) + "</p>\n");
		values.put("reasons", reasons(locale));
		// The trace is escaped so that exception text cannot be read as markup.
		values.put("debug", printDebugToScreen ? "<pre>" + Text.escapeHtml(stackTrace()) + "</pre>\n" : "");
		return PAGE.encode(values).getBytes(StandardCharsets.UTF_8);
	}

	private String reasons(Locale locale) {
		StringBuilder b = new StringBuilder();
		// Only the first ServletResponseException's reasons are listed, the same one status()
		// picks, so the reasons match the sent status.
		for (Throwable cause = t; cause != null; cause = cause.getCause()) {
			if (cause instanceof ServletResponseException) {
				for (Reason reason : ((ServletResponseException) cause).reasons()) {
					b.append("<li>").append(Text.escapeHtml(reason.field())).append(": ")
						.append(Text.escapeHtml(reason.message().toString(locale))).append("</li>\n");
				}
				break;
			}
		}
		// With no reasons, no empty list is written.
		return b.length() == 0 ? "" : "<ul>\n" + b + "</ul>\n";
	}

	private String stackTrace() {
		StringWriter text = new StringWriter();
		t.printStackTrace(new PrintWriter(text));
		return text.toString();
	}

	/**
	 * Statuses not listed here, such as 409, get the title "Error".
	 */
	private static String title(int status) {
		switch (status) {
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case 415: return "Unsupported Media Type";
		case 500: return "Internal Server Error";
		case 503: return "Service Unavailable";
		default: return "Error";
		}
	}

	/**
	 * The title and message values are escaped before they are put in the map; the reasons and
	 * debug values are already markup and go in as they are.
	 */
	private static final Template PAGE = new Template("<!DOCTYPE html>\n<html>\n<head><meta charset=\"utf-8\"><title>${status} ${title}</title></head>\n"
		+ "<body>\n<h1>${status} ${title}</h1>\n${message}${reasons}${debug}</body>\n</html>\n");

	private final Log log;
	private final boolean printDebugToScreen;
	private final String externalErrorFolder;
	private final String message;
	private final Throwable t;
}
