package oracle.dbtools.rest.resource.jdbc;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;

/**
 * The service that renders query results as collection resources.
 */
@Provides
@ApplicationScoped
public class JDBCCollectionResources {

	@Inject
	public JDBCCollectionResources(JSONStreams json) {
		this.json = json;
	}

	/**
	 * A builder of a collection resource.
	 */
	public Builder collection() {
		return new Builder();
	}

	public final class Builder {

		private Builder() {
		}

		/**
		 * The aliases of the columns that identify a row; each item then links to itself.
		 */
		public Builder keyFields(String... keyFields) {
			this.keyFields = keyFields == null ? new String[0] : keyFields.clone();
			return this;
		}

		public JDBCCollectionResource build() {
			return new JDBCCollectionResource(json, keyFields);
		}

		private String[] keyFields = new String[0];
	}

	private final JSONStreams json;
}
