/*
 * Drives the object-browser HTTP services end to end through one shared WebApplication rule. The
 * rule's before() creates HR.EMP with three rows, starts the server, and then polls the XML
 * repository until its URL list is non-empty. Each HTTP test goes through request, which
 * authenticates as dev, or through get, which also asserts the status and parses the body with
 * Jackson. Expected links are built from app.base, which is only set once the rule has started the
 * server. The last two tests skip HTTP and call SDWXMLRestRepository and SDWXMLDisplayFactory
 * directly.
 */
package oracle.dbtools.sdw;

import static oracle.dbtools.sdw.WebApplication.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.ClassRule;
import org.junit.Test;
import org.xml.sax.InputSource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The object browsers as the standalone server deploys them: SCListener and HttpEndpoint in Jetty,
 * the pool folder {@code <conf>/jdbc/hr/} over the emulated database, which holds the table
 * HR.EMP, and {@code restEnabledSql.active} and {@code restEnabledSql.debug} set in
 * {@code defaults.xml}.
 */
public class SDWXMLDisplayTest {

	/**
	 * One server serves every test in the class. Both defaults() calls run at construction, before
	 * before(), so the base before() writes the two restEnabledSql flags into defaults.xml.
	 */
	@ClassRule
	public static WebApplication app = new WebApplication("/hr", "dev;dev-pw;SQL Developer") {
		@Override
		protected void before() throws Throwable {
			// The table and its rows must exist before super.before() starts the application,
			// because the Data, Columns and SQL browsers read them.
			execute("CREATE TABLE EMP (ID NUMBER PRIMARY KEY, ENAME VARCHAR2(20) NOT NULL)",
					"INSERT INTO EMP VALUES (1, 'ADAMS'), (2, 'BLAKE'), (3, 'CLARK')");
			super.before();
			// the application's start began loading the XML descriptions: wait for the viewers file
			for (int i = 0; i < 200 && SDWXMLRestRepository.getInstance().getURLListModel().getSize() == 0; ++i) {
				// Polls at most 200 times at 50 ms, about 10 seconds. If the list stays empty, the
				// loop just ends and the browser tests fail on their own assertions.
				Thread.sleep(50);
			}
		}
	}.defaults("restEnabledSql.active", "true").defaults("restEnabledSql.debug", "true");

	@Test
	public void browsersAreListedByObjectType() throws Exception {
		JsonNode browsers = get("/_sdw/services/objects/browsers/", 200);
		// The response is an object keyed by object type, and TABLE holds an array of browser
		// entries.
		JsonNode tables = browsers.get("TABLE");
		assertEquals("Columns", tables.get(0).get("name").asText());
		assertEquals("Oracle#TABLE", tables.get(0).get("class").asText());
		// The href is a URI template that lists q, offset and limit first, then the display's
		// binds NAME and OWNER.
		assertEquals(app.base + "/_sdw/services/objects/TABLE/browser/Columns/{?q,offset,limit,NAME,OWNER}",
				tables.get(0).get("links").get(0).get("href").asText());
		// a detail display is listed under its master only, named after it
		assertEquals(5, tables.size());
		// The third TABLE entry carries its detail display under details. The detail's name joins
		// the master's and the detail's names with a hyphen.
		assertEquals("Constraints-Columns", tables.get(2).get("details").get(0).get("name").asText());
		assertEquals(app.base + "/_sdw/services/objects/browsers/", browsers.get("links").get(0).get("href").asText());
	}

	@Test
	public void dataIsPagedAndFiltered() throws Exception {
		String data = "/_sdw/services/objects/TABLE/browser/Data/?OWNER=HR&NAME=EMP";
		// With limit=2 over three rows, the first page holds ids 1 and 2, hasMore is true and
		// offset defaults to 0.
		JsonNode page = get(data + "&limit=2", 200);
		assertEquals("[{\"id\":1,\"ename\":\"ADAMS\"},{\"id\":2,\"ename\":\"BLAKE\"}]", page.get("items").toString());
		assertTrue(page.get("hasMore").asBoolean());
		assertEquals(0, page.get("offset").asInt());
		assertEquals(2, page.get("limit").asInt());
		// The third link is the next page: offset advances by limit (0 + 2 = 2), and the other
		// parameters keep their order.
		assertEquals(app.base + data + "&offset=2&limit=2", page.get("links").get(2).get("href").asText());
		// The second page holds only the remaining row, id 3.
		assertEquals("[{\"id\":3,\"ename\":\"CLARK\"}]", get(data + "&offset=2&limit=2", 200).get("items").toString());

		// q is a URL-encoded JSON filter. Here $like %A% matches all three names, and $orderby
		// desc reverses the id order.
		String q = URLEncoder.encode("{\"ename\":{\"$like\":\"%A%\"},\"$orderby\":{\"id\":\"desc\"}}", "UTF-8");
		JsonNode filtered = get(data + "&q=" + q, 200);
		assertEquals("[{\"id\":3,\"ename\":\"CLARK\"},{\"id\":2,\"ename\":\"BLAKE\"},{\"id\":1,\"ename\":\"ADAMS\"}]",
				filtered.get("items").toString());
		// two filters must both hold
		String q2 = URLEncoder.encode("{\"id\":{\"$gt\":1}}", "UTF-8");
		// Combining $gt 1 with $lt 3 leaves only id 2, which satisfies both.
		assertEquals("[{\"id\":2,\"ename\":\"BLAKE\"}]", get(data + "&q=" + q2 + "&q=" + URLEncoder.encode("{\"id\":{\"$lt\":3}}", "UTF-8"), 200)
				.get("items").toString());

		// A negative offset, a zero limit and a filter on an unknown column each give 400.
		assertEquals(400, request(data + "&offset=-1").getResponseCode());
		assertEquals(400, request(data + "&limit=0").getResponseCode());
		assertEquals(400, request(data + "&q=" + URLEncoder.encode("{\"no such\":1}", "UTF-8")).getResponseCode());
	}

	@Test
	public void aRowIsChosenByNumber() throws Exception {
		// The trailing segment picks one row by its 1-based position. 2 selects ENAME, because ID
		// is the first column.
		JsonNode row = get("/_sdw/services/objects/TABLE/browser/Columns/2?OWNER=HR&NAME=EMP", 200);
		assertEquals(1, row.get("items").size());
		assertEquals("ENAME", row.get("items").get(0).get("column_name").asText());
		// A segment that is not a number is a bad request.
		assertEquals(400, request("/_sdw/services/objects/TABLE/browser/Columns/two?OWNER=HR&NAME=EMP").getResponseCode());
		// the DDL of the table, by the query the manifest names
		String ddl = get("/_sdw/services/objects/TABLE/browser/SQL/1?OWNER=HR&NAME=EMP", 200).get("items").get(0).get("ddl").asText();
		// ID appears as NOT NULL because it is the primary key. No separate constraint clause
		// appears in the expected text.
		assertEquals("CREATE TABLE \"HR\".\"EMP\" (\n  \"ID\" NUMBER NOT NULL,\n  \"ENAME\" VARCHAR2(20) NOT NULL\n)", ddl);
	}

	@Test
	public void metadataCatalogDescribesTheColumns() throws Exception {
		String path = "/_sdw/services/objects/TABLE/browser/Data/";
		// Prefixing a browser path with /metadata-catalog describes its result columns, in lower
		// case, instead of returning rows.
		JsonNode catalog = get("/metadata-catalog" + path + "?OWNER=HR&NAME=EMP", 200);
		assertEquals("Data", catalog.get("name").asText());
		assertEquals("id", catalog.get("members").get(0).get("name").asText());
		assertEquals("ename", catalog.get("members").get(1).get("name").asText());
		assertEquals(2, catalog.get("members").size());
		assertEquals(app.base + "/metadata-catalog" + path, catalog.get("links").get(0).get("href").asText());
		// This second link is the browser's own template with only the paging and filter
		// parameters, unlike the browsers listing, which also names NAME and OWNER.
		assertEquals(app.base + path + "{?q,offset,limit}", catalog.get("links").get(1).get("href").asText());
	}

	@Test
	public void debugCatalogLinksToTheServices() throws Exception {
		JsonNode catalog = get("/_sdw/services/debug/objects/metadata-catalog/", 200);
		// Services are keyed by connection type, object type and display name, joined with ->.
		JsonNode columns = catalog.get("TABLE").get("services").get("Oracle->TABLE->Columns");
		assertEquals("[\"NAME\",\"OWNER\"]", columns.get("bindVariables").toString());
		assertEquals(app.base + "/_sdw/services/objects/TABLE/browser/Columns/{?q,offset,limit,NAME,OWNER}",
				columns.get("links").get(0).get("href").asText());
	}

	@Test
	public void debugQueriesAnswerNullsAndAnyCharacter() throws Exception {
		// A null CLOB must come back as JSON null. The single row gives count 1, hasMore false and
		// limit 1.
		HttpURLConnection query = app.request("/_sdw/services/debug/query/", "dev:dev-pw", null, "select cast(null as clob) C from dual");
		assertEquals(200, query.getResponseCode());
		assertEquals("{\"items\":[{\"C\":null}],\"count\":1,\"hasMore\":false,\"offset\":0,\"limit\":1}", text(query.getInputStream()));
		HttpURLConnection script = app.request("/_sdw/services/debug/script/", "dev:dev-pw", null, "select '%D0%94' X from dual");
		// The script route answers in the script runner's text layout: heading, underline and
		// value lines, each ending in a space.
		assertEquals("X \n- \nД \n\n", text(script.getInputStream()));
	}

	@Test
	public void repositoryLoadsFilesQueuedAfterAClear() throws Exception {
		// A fresh repository, separate from the application's singleton, so this test starts its
		// loader thread by hand.
		SDWXMLRestRepository repository = new SDWXMLRestRepository();
		// nothing loaded yet: no viewers
		assertTrue(repository.getObjectViewers("Oracle").isEmpty());
		// With nothing loaded, findService answers null rather than throwing.
		assertNull(repository.findService("Oracle", "TABLE", "Columns"));

		File file = File.createTempFile("queries", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), "<queries id=\"queued.after.clear\"/>".getBytes(StandardCharsets.UTF_8));
		// The URL is queued, the queue is cleared, and the URL is queued again. The test expects
		// the second queuing to still be loaded after the clear.
		repository.addXMLFileURL(file.toURI().toURL());
		repository.clear();
		repository.addXMLFileURL(file.toURI().toURL());
		// A daemon thread, so a loader still waiting on its queue does not keep the JVM alive
		// after the tests.
		repository.repositoryLoaderConsumerThread.setDaemon(true);
		repository.repositoryLoaderConsumerThread.start();
		// Waits at most 100 × 50 ms, about 5 seconds, for the queries with the file's id to
		// appear.
		for (int i = 0; i < 100 && repository.getQueries("queued.after.clear") == null; ++i) {
			Thread.sleep(50);
		}
		// Exactly one URL is listed, so the one queued before the clear is not counted.
		assertEquals(1, repository.getURLListModel().getSize());
	}

	@Test
	public void optionalBindsAreReadFromTheirOwnNode() throws Exception {
		String xml = "<queries><binds><bind id=\"OWNER\"/></binds><optionalBinds><binds><bind id=\"NAME\"/></binds></optionalBinds></queries>";
		// Both trailing arguments are null. The top-level binds and the binds nested under
		// optionalBinds must end up in separate lists.
		SDWXMLDisplayFactory.WebQueries queries = SDWXMLDisplayFactory.getInstance().createQueries(
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement(), null, null);
		assertEquals("OWNER", queries.getRaptorBinds().get(0).getName());
		// The top-level OWNER bind is not repeated among the optional binds.
		assertEquals(1, queries.getRaptorOptionalBinds().size());
		assertEquals("NAME", queries.getRaptorOptionalBinds().get(0).getName());
	}

	/**
	 * Asserts the status first, with the path as the message. HttpURLConnection's getInputStream
	 * throws for statuses of 400 and above, so get suits only successful replies.
	 */
	private static JsonNode get(String path, int status) throws IOException {
		HttpURLConnection connection = request(path);
		assertEquals(path, status, connection.getResponseCode());
		try (InputStream body = connection.getInputStream()) {
			return new ObjectMapper().readTree(body);
		}
	}

	private static HttpURLConnection request(String path) throws IOException {
		// base already ends in /hr, so the paths passed here start at /_sdw or /metadata-catalog.
		return app.request(path, "dev:dev-pw");
	}
}
