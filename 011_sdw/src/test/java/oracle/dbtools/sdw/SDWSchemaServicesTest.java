package oracle.dbtools.sdw;

import static oracle.dbtools.sdw.WebApplication.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The adhoc_schemas, insight and autotrace services as the standalone server deploys them, on the
 * pool folder {@code <conf>/jdbc/hr/} over the emulated database, for the user HR whose schema is
 * REST-enabled.
 */
public class SDWSchemaServicesTest {

	@ClassRule
	public static WebApplication app = new WebApplication("/hr/_sdwservices/", "HR;hr-pw;SQL Developer") {
		@Override
		protected void before() throws Throwable {
			execute("insert into ORDS_METADATA.ORDS_URL_MAPPINGS (ID, NAME, PATTERN) values (601, 'hr', 'hr')",
					"insert into ORDS_METADATA.ORDS_SCHEMAS (ID, PARSING_SCHEMA, URL_MAPPING_ID) values (601, 'HR', 601)",
					"create table \"ДАННЫЕ\" (id number)");
			super.before();
		}
	};

	@Test
	public void adhocSchemasListsTheSchemasOfTheUser() throws Exception {
		HttpURLConnection get = request("adhoc_schemas/", null, null);
		assertEquals(200, get.getResponseCode());
		assertEquals("{\"items\":[{\"schema\":\"HR\",\"url-mapping\":\"hr\"}]}", text(get.getInputStream()));
	}

	@Test
	public void insightCompletesTheWordAtThePosition() throws Exception {
		HttpURLConnection post = request("insight/", "application/json", "{\"input\":\"sel\",\"position\":\"3\"}");
		assertEquals(200, post.getResponseCode());
		String json = text(post.getInputStream());
		assertTrue(json, json.contains("{\"keyword\":\"SELECT\",\"type\":\"KEYWORD\"}"));
		// a name of the dictionary that is not Latin-1 arrives whole
		json = text(request("insight/", "application/json", "{\"input\":\"select * from да\",\"position\":\"16\"}").getInputStream());
		assertTrue(json, json.contains("{\"keyword\":\"ДАННЫЕ\",\"type\":\"TABLE\"}"));
		// the position must be a number
		assertEquals(400, request("insight/", "application/json", "{\"input\":\"sel\",\"position\":\"end\"}").getResponseCode());
		assertEquals(400, request("insight/", "application/json", "{\"input\":\"sel\"}").getResponseCode());
	}

	@Test
	public void autotraceReportsTheStatisticsOfTheStatement() throws Exception {
		Pattern executeCount = Pattern.compile("\\{\"name\":\"execute count\",\"value\":\"[1-9][0-9]*\"\\}");
		HttpURLConnection sql = request("autotrace/", "application/sql", "select username from all_users");
		assertEquals(200, sql.getResponseCode());
		String json = text(sql.getInputStream());
		assertTrue(json, executeCount.matcher(json).find());

		HttpURLConnection restSql = request("autotrace/", "application/json; charset=UTF-8",
				"{\"statementText\":\"select username from all_users where username = :u\",\"binds\":[{\"name\":\"u\",\"data_type\":\"VARCHAR2\",\"value\":\"HR\"}]}");
		assertEquals(200, restSql.getResponseCode());
		json = text(restSql.getInputStream());
		assertTrue(json, executeCount.matcher(json).find());

		// neither JSON nor SQL
		assertEquals(415, request("autotrace/", "text/plain", "select username from all_users").getResponseCode());
	}

	/**
	 * A request of user HR, a POST when it has a body.
	 */
	private static HttpURLConnection request(String path, String contentType, String body) throws IOException {
		return app.request(path, "HR:hr-pw", contentType, body);
	}
}
