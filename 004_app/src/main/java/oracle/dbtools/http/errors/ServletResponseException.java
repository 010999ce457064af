/*
 * A subclass fixes the status. The exception message is built from the status and the reasons,
 * e.g. "HTTP 404" when there are no reasons.
 */
package oracle.dbtools.http.errors;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A failure that is answered with an HTTP error status.
 */
public class ServletResponseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ServletResponseException(int status, Throwable cause, Reason... reasons) {
		super(message(status, reasons), cause);
		this.status = status;
		// Cloning stops later changes to the caller's array from showing in the list.
		// Arrays.asList makes a fixed-size list.
		this.reasons = reasons == null ? Collections.<Reason> emptyList() : Arrays.asList(reasons.clone());
	}

	public int status() {
		return status;
	}

	public List<Reason> reasons() {
		return reasons;
	}

	private static String message(int status, Reason... reasons) {
		return reasons == null || reasons.length == 0 ? "HTTP " + status : "HTTP " + status + " " + Arrays.toString(reasons);
	}

	private final int status;
	/**
	 * Being transient, the reasons are not serialized and are null after deserialization.
	 */
	private final transient List<Reason> reasons;
}
