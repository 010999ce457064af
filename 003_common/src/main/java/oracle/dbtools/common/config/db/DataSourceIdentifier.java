package oracle.dbtools.common.config.db;

import java.util.Objects;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Identifies a data source: the container, the pool and its type, and optionally the schema, its
 * type and the service within the pool. It is the key of pools and caches.
 * <p>
 * The pool name is kept as {@link PoolType#poolName(String)} gives it: lower case, with the suffix
 * of the pool type, e.g. pool {@code my.pool} of type {@link PoolType#APEX_LISTENER} is
 * {@code my.pool_al}. Without a type, the type is taken from the suffix of the name.
 */
public final class DataSourceIdentifier {

    private DataSourceIdentifier(Builder b) {
        this.poolType = b.poolType != null ? b.poolType : b.pool != null ? PoolType.poolType(b.pool) : null;
        this.pool = b.pool != null && this.poolType != null ? this.poolType.poolName(b.pool) : b.pool;
        this.container = b.container;
        this.schema = b.schema;
        this.schemaType = b.schemaType;
        this.service = b.service;
    }

    public String container() {
        return container;
    }

    public String pool() {
        return pool;
    }

    public PoolType poolType() {
        return poolType;
    }

    public String schema() {
        return schema;
    }

    public SchemaType schemaType() {
        return schemaType;
    }

    public String service() {
        return service;
    }

    /**
     * The identifier of the pool this data source is in: the same container and pool, without
     * schema, schema type and service.
     */
    public DataSourceIdentifier poolIdentifier() {
        if (schema == null && schemaType == null && service == null) {
            return this;
        }
        return modify().schema(null).schemaType(null).service(null).build();
    }

    /**
     * The configuration of the pool, named by the pool name, or null when there is none.
     */
    public Configuration conf(Configurations confs) {
        return pool == null ? null : confs.configuration(pool);
    }

    /**
     * A builder that starts from this identifier.
     */
    public Builder modify() {
        return new Builder().container(container).pool(pool).poolType(poolType).schema(schema).schemaType(schemaType)
                .service(service);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DataSourceIdentifier)) {
            return false;
        }
        DataSourceIdentifier other = (DataSourceIdentifier) obj;
        return Objects.equals(container, other.container) && Objects.equals(pool, other.pool) && poolType == other.poolType
                && Objects.equals(schema, other.schema) && schemaType == other.schemaType && Objects.equals(service, other.service);
    }

    @Override
    public int hashCode() {
        return Objects.hash(container, pool, poolType, schema, schemaType, service);
    }

    /**
     * {@code [container/]pool}, followed by {@code |schema}, {@code |schemaType} and
     * {@code |service} for those that are set; for a pool identifier it is the pool's name.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        if (container != null) {
            b.append(container).append('/');
        }
        b.append(pool);
        if (schema != null || schemaType != null || service != null) {
            b.append('|').append(schema == null ? "" : schema);
            b.append('|').append(schemaType == null ? "" : schemaType.name());
            b.append('|').append(service == null ? "" : service);
        }
        return b.toString();
    }

    /**
     * The attributes that identify a data source.
     */
    public interface Attributes {

        Attributes container(String container);

        Attributes pool(String pool);

        Attributes poolType(PoolType poolType);

        Attributes schema(String schema);

        Attributes schemaType(SchemaType schemaType);

        Attributes service(String service);
    }

    /**
     * {@link DataSourceIdentifier} builder; null clears an attribute.
     */
    public static class Builder implements Attributes {

        public Builder() {
        }

        @Override
        public Builder container(String container) {
            this.container = container;
            return this;
        }

        @Override
        public Builder pool(String pool) {
            this.pool = pool;
            return this;
        }

        @Override
        public Builder poolType(PoolType poolType) {
            this.poolType = poolType;
            return this;
        }

        @Override
        public Builder schema(String schema) {
            this.schema = schema;
            return this;
        }

        @Override
        public Builder schemaType(SchemaType schemaType) {
            this.schemaType = schemaType;
            return this;
        }

        @Override
        public Builder service(String service) {
            this.service = service;
            return this;
        }

        public DataSourceIdentifier build() {
            return new DataSourceIdentifier(this);
        }

        private String container;
        private String pool;
        private PoolType poolType;
        private String schema;
        private SchemaType schemaType;
        private String service;
    }

    private final String container;
    private final String pool;
    private final PoolType poolType;
    private final String schema;
    private final SchemaType schemaType;
    private final String service;
}
