package oracle.dbtools.sdw;

import static oracle.dbtools.sdw.WebApplication.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The whoami and formatter services as the standalone server deploys them: SCListener and
 * HttpEndpoint in Jetty, the pool folder {@code <conf>/jdbc/hr/} over the emulated database, and
 * the users of {@code <conf>/credentials}; the object browsers are active, without the debug flag.
 */
public class SDWServicesTest {

	@ClassRule
	public static WebApplication app = new WebApplication("", "dev;dev-pw;SQL Developer", "admin;admin-pw;Listener Administrator")
			// one connection: each request must return the one it borrows
			.pool("jdbc.MinLimit", "1").pool("jdbc.MaxLimit", "1").defaults("restEnabledSql.active", "true");

	@Test
	public void whoamiNeedsAUserWithThePrivilege() throws Exception {
		HttpURLConnection anonymous = app.request("/hr/_sdwservices/whoami/", null);
		assertEquals(401, anonymous.getResponseCode());
		assertTrue(anonymous.getHeaderField("WWW-Authenticate").startsWith("Basic realm="));
		assertEquals(401, app.request("/hr/_sdwservices/whoami/", "dev:wrong").getResponseCode());
		assertEquals(401, app.request("/hr/_sdwservices/whoami/", "nobody:dev-pw").getResponseCode());
		// the administrator does not hold the schema services' privilege
		assertEquals(403, app.request("/hr/_sdwservices/whoami/", "admin:admin-pw").getResponseCode());

		HttpURLConnection dev = app.request("/hr/_sdwservices/whoami/", "dev:dev-pw");
		assertEquals(200, dev.getResponseCode());
		assertTrue(dev.getContentType().startsWith("application/json"));
		String json = text(dev.getInputStream());
		assertTrue(json, json.startsWith("{\"username\":\"dev\","));
		// the emulated database is a 19c container database
		assertTrue(json, json.contains("\"db-major-version\":19,") && json.endsWith("\"db-is-cdb\":true}"));
	}

	@Test
	public void formatterUpperCasesIdentifiers() throws Exception {
		HttpURLConnection post = app.request("/hr/_sdwservices/formatter/", "dev:dev-pw", null, "select ename, '€' sal from emp where deptno = 10");
		assertEquals(200, post.getResponseCode());
		assertTrue(post.getContentType().startsWith("text/plain"));
		assertEquals("SELECT ENAME, '€' SAL\nFROM EMP\nWHERE DEPTNO = 10", text(post.getInputStream()));
	}

	@Test
	public void debugRoutesAnswerNothingWithoutTheDebugFlag() throws Exception {
		for (String route : new String[] { "query/", "script/" }) {
			HttpURLConnection post = app.request("/hr/_sdw/services/debug/" + route, "dev:dev-pw", null, "select 1 X from dual");
			assertEquals(200, post.getResponseCode());
			assertEquals(route, "", text(post.getInputStream()));
		}
		assertEquals("", text(app.request("/hr/_sdw/services/debug/connDetails", "dev:dev-pw").getInputStream()));
	}

	@Test
	public void unmappedPathsAreNotFound() throws Exception {
		// no pool folder maps the path
		assertEquals(404, app.request("/nopool/_sdwservices/whoami/", "dev:dev-pw").getResponseCode());
		// mapped, but no service below the mapping
		assertEquals(404, app.request("/hr/_sdwservices/nothing/", "dev:dev-pw").getResponseCode());
	}
}
