package oracle.dbtools.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The list of the XML descriptions of the object browsers, read from {@code META-INF/metadata.json}:
 *
 * <pre>
 * {
 *   "commonQueries": [ "oracle/.../queries.xml", ... ],
 *   "viewers": [ "oracle/.../table.xml", ... ],
 *   "ddl": { "Oracle": [ { "objectType": "TABLE", "queryXML": "oracle/.../ddl.xml", "ddlId": "TableDDL" }, ... ] }
 * }
 * </pre>
 *
 * The paths are class-path resource names, without a leading {@code /}. A missing list is empty.
 */
public final class MetadataManifest {

	/**
	 * The query that gives the DDL of the objects of one type.
	 */
	public static final class DDLInfo {

		DDLInfo(String objectType, String queryXML, String ddlId) {
			this.objectType = objectType;
			this.queryXML = queryXML;
			this.ddlId = ddlId;
		}

		public String getObjectType() {
			return objectType;
		}

		/**
		 * The class-path resource of the XML file that holds the query.
		 */
		public String getQueryXML() {
			return queryXML;
		}

		/**
		 * The id of the query in that file.
		 */
		public String getDdlId() {
			return ddlId;
		}

		private final String objectType;
		private final String queryXML;
		private final String ddlId;
	}

	/**
	 * @throws IOException if the stream cannot be read or is not a JSON object
	 */
	public static MetadataManifest createManifest(InputStream in) throws IOException {
		JsonNode root = new ObjectMapper().readTree(in);
		if (root == null || !root.isObject()) {
			throw new IOException("The metadata manifest is not a JSON object");
		}
		List<DDLInfo> ddl = new ArrayList<DDLInfo>();
		for (JsonNode entry : root.path("ddl").path("Oracle")) {
			ddl.add(new DDLInfo(entry.path("objectType").asText(null), entry.path("queryXML").asText(null), entry.path("ddlId").asText(null)));
		}
		return new MetadataManifest(strings(root.path("commonQueries")), strings(root.path("viewers")), ddl);
	}

	private MetadataManifest(List<String> commonQueries, List<String> viewers, List<DDLInfo> oracleDDL) {
		this.commonQueries = Collections.unmodifiableList(commonQueries);
		this.viewers = Collections.unmodifiableList(viewers);
		this.oracleDDL = Collections.unmodifiableList(oracleDDL);
	}

	/**
	 * The XML files of queries shared by the displays.
	 */
	public Iterable<String> commonQueries() {
		return commonQueries;
	}

	/**
	 * The XML files of displays.
	 */
	public Iterable<String> viewers() {
		return viewers;
	}

	/**
	 * The DDL queries of the object types of Oracle connections.
	 */
	public Iterable<DDLInfo> getOracleDDLInfo() {
		return oracleDDL;
	}

	private static List<String> strings(JsonNode array) {
		List<String> values = new ArrayList<String>();
		for (JsonNode value : array) {
			values.add(value.asText());
		}
		return values;
	}

	private final List<String> commonQueries;
	private final List<String> viewers;
	private final List<DDLInfo> oracleDDL;
}
