package oracle.dbtools.url.mapping.db;

import java.math.BigInteger;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Named;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.domain.IdentityDomainConstraint;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaIdentifier;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.dispatch.db.NamedConnections;
import oracle.dbtools.http.auth.IdentityDomains;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.http.plsql.PLSQLRequests;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.Annotations;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.url.mapping.IncorrectURLMappingException;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.TargetNotAvailableException;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.URLMappingBase;
import oracle.dbtools.url.mapping.db.targets.ApexWorkspaceId;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;
import oracle.dbtools.url.mapping.db.targets.SchemaTargets;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * The basic implementation of a {@link DatabaseURLMapping}.
 */
class DatabaseURLMappingImpl extends URLMappingBase implements DatabaseURLMapping
{
  static class Builder extends URLMappingBase.BuilderBase implements DatabaseURLMapping.Builder
  {
    @Override
    public DatabaseURLMapping build()
    {
      return new DatabaseURLMappingImpl(log, schemas, requestMappers, mapper(), target, schema);
    }

    @Override
    public Builder mapper(RequestMapper mapper)
    {
      super.mapper(mapper);
      return this;
    }

    @Override
    public Builder schema(SchemaTarget schema)
    {
      // Clearing the schema rewrites the current target, so a target must already be set. That is
      // why modify() sets the target before the schema.
      if (schema == null) {
        target = target.modify().schema(null).build();
      }
      else {
        target(schema.target());
      };
      this.schema = schema;
      return this;
    }

    @Override
    public Builder target(DataSourceTarget target)
    {
      this.target = target;
      return this;
    }

    /**
     * Internal constructor - reserved for internal API usage.
     */
    Builder(Log log, SchemaTargets schemas, RequestMappers requestMappers)
    {
      this.log = log;
      this.schemas = schemas;
      this.requestMappers = requestMappers;
      // Until a mapper is set, the builder matches any path.
      super.mapper(requestMappers.anyPath());
    }
    
    private final Log log;
    private final RequestMappers requestMappers;
    private SchemaTarget schema = null;
    private final SchemaTargets schemas;
    private DataSourceTarget target = null;
  }
  
  /**
   * Creates a builder pre-populated from the state in this object.
   *
   * @return builder
   */
  @Override
  public Builder modify()
  {
    return new Builder(log, schemas, requestMappers)
                    .mapper(mapper())
                    .target(target)
                    .schema(schema);
  }
  
  /**
   * Refreshes the url mapping that could have incomplete data. The url mapping can get into an inconsistent state in the case of
   * temporary issues such as database availability or incorrect user input. In the case of incorrect user input it may be due to
   * an error in a user defined mapping using an external function. In order the handle these situations where some lazy evaluation
   * using user defined logic, it is necessary to notify the url mapping to refresh it's state.
   * @return A new url mapping reflecting a refreshed state of the original
   */
  @Override
  public URLMapping refresh()
  {                
    /* a mapping with a schema target is reset to an unknown schema type, so that it gets resolved again */
    final SchemaTarget schema = this.schema;
    if (schema != null)
    {
      // Dropping the id and crypto keys and marking the type UNKNOWN sends the next resolve() back
      // through resolveSchemaType, which looks the schema up again.
      final SchemaTarget unknown = schema.modify().schemaType(SchemaType.UNKNOWN).id(null).cryptoKeys(null).build();
      return modify().schema(unknown).build();
    }
    else
    {
      return super.refresh();
    }
  }

  /**
   * Internal constructor - reserved for internal API usage.
   */
  DatabaseURLMappingImpl(Log log, SchemaTargets schemas, RequestMappers requestMappers, RequestMapper mapper, DataSourceTarget target, SchemaTarget schema)
  {
    super(mapper);
    this.log = log;
    this.schemas = schemas;
    this.requestMappers = requestMappers;
    this.target = target;
    this.schema = schema;
  }

  @Override
  public URLMapping resolve(ServletRequest request) throws IncorrectURLMappingException, TargetNotAvailableException
  {
    final RequestMapper mapper;
    
    DatabaseURLMapping chosen = this;
    
    mapper = mapper();
    // A mapping whose target has no schema is resolved in a fixed order: pluggable database from
    // the first segment, then a user schema resolver, then a schema alias. The first match wins,
    // and this mapping is kept only when none applies.
    if (isPoolOnlyMapping(this)) {
      
      final DatabaseURLMapping pdbMapping = checkPDBMapping(mapper, target, request);
      if (pdbMapping == null) {
        final DatabaseURLMapping userSchemaMapping;
        final String schemaAlias;
        final ServletRequest modified;

        modified = modified(mapper, request);        
        userSchemaMapping = checkUserSchemaMapping(modified);
        if (userSchemaMapping == null)
        {
          schemaAlias = firstPathSegment(modified);        
          final DatabaseURLMapping schemaMapping = checkSchemaMapping(mapper, request, target, schemaAlias);
          if (schemaMapping != null) {
            chosen = schemaMapping;
          }
        }
        else
        {
          log.finest("mapped as a user specific schema mapping");
          chosen = userSchemaMapping;            
        }
      }
      else {
        log.finest("mapped as PDB mapping");
        chosen = pdbMapping;
      }
    } 
    else if (SchemaType.UNKNOWN == schemaType())
    {
      /* The schema type is unknown. If a container was specified with the id, first look for a schema matching the next
       * path segment, otherwise resolve the schema type of this mapping.
       */
      final DataSourceIdentifier id = id();
      // Without a container in the id, there is no segment to try, and the schema type is resolved
      // directly.
      if (id.container() == null) {
        chosen = resolveSchemaType(this);
      }
      else {
        final ServletRequest modified;
        modified = modified(mapper, request);
        // The schema is stripped so that the alias is looked up against the pool itself rather
        // than the current schema.
        final DataSourceTarget poolOnly = target.modify().schema(null).build();
        final String schemaAlias = firstPathSegment(modified);
        
        final DatabaseURLMapping schemaMapping = checkSchemaMapping(mapper, request, poolOnly, schemaAlias);
        if (schemaMapping == null) {
          chosen = resolveSchemaType(this);
        }
        else {
          chosen = schemaMapping;          
        }
      }
    } 
    else if (id().container() != null) {
      final ServletRequest modified;      
      
      modified = modified(mapper, request);
      final DataSourceTarget poolOnly = target.modify().schema(null).build();      
      final String schemaAlias = firstPathSegment(modified);

      /* A container was explictly specified with the id, this could be translatable to a container that is less precise 
       * due to some global alias resolution. Lets see if it contains a schema that can be found based on the segment 
       */
      final DatabaseURLMapping schemaMapping = checkSchemaMapping(mapper, request, poolOnly, schemaAlias);
      if (schemaMapping != null) {
        chosen = schemaMapping;
      }
    }
    
    // A pool-only result can serve only PL/SQL gateway requests. Its mapper is switched to the
    // PL/SQL variant, and if that does not match the request, null is returned so that no mapping
    // applies.
    if (chosen != null && isPoolOnlyMapping(chosen)) {
      final RequestMapper mappingMapper = chosen.mapper();
      if (requestMappers.isPLSQLMapper(mappingMapper) == false) {
        /* The mapping's mapper is not a PL/SQL mapper, try its PL/SQL variant */
        final RequestMapper plsqlMapper = requestMappers.plsql(mappingMapper);
        if (plsqlMapper.matches(request)) {
          chosen = chosen.modify().mapper(plsqlMapper).build();
        }
        else {
          chosen = null; 
        }
      }
    }
    
    if (chosen != this) {
      log.finest("Resolved partial url mapping: " + this + " to: " + chosen);
    }
    
    return chosen;
  }
  
  @Override
  public String toString()
  {
    final StringBuilder b;
    
    b = new StringBuilder();
    b.append(target);
    if (schema != null) {
      // Crypto keys are masked so they never appear in logs.
      final CryptoKeys keys = schema.cryptoKeys();
      if (keys != null) {
        b.append(", cryptoKeys=*****");
      }
      final BigInteger id = schema.id();
      if (id != null) {
        b.append(", id=");
        b.append(id);
      }
      final IdentityDomain identityDomain;
      
      identityDomain = schema.identityDomain();
      if (identityDomain != null) {
        b.append(", identityDomain=");
        b.append(identityDomain);
      }
    }
    return b.toString();
  }
  
  @Override
  protected void addServices(ServletRequest request, Services.Builder services)
  {
    final SchemaTarget schema;
    final SchemaType type;
    final DataSourceTarget pool;
    final List<Connection> injectedConnections;
    
    schema = this.schema;
    type = schemaType();
    pool = target;
    injectedConnections = new ArrayList<>();    
    // The type is null for a pool-only mapping, so no default Connection is injected in that case.
    if (type != null && type.injectsConnection()) {
      injectPool(services, pool, DependencyConstraints.NO_CONSTRAINTS, injectedConnections);
    }
    if (matchesPLSQLRequest(request)) {
      injectPLSQLGatewayConnection(services, injectedConnections);
    }
    final Configuration conf = pool.conf();
    services.set(Configuration.class, conf, DependencyConstraints.NO_CONSTRAINTS);
    // Crypto keys are bound only when the schema type carries them. Otherwise CryptoKeys is
    // explicitly ignored rather than left unbound.
    if (type != null && type.hasCryptoKeys()) {
      services.set(CryptoKeys.class, schema.cryptoKeys(), DependencyConstraints.NO_CONSTRAINTS);
    }
    else {
      services.ignore(CryptoKeys.class);
    }
    if (type != null && type.hasTenantIdentifier()) {
      injectApexWorkspaceIdentifier(services);
    }
    
    injectIdentityDomainConstraint(services);
    injectURLMappingTargetIdentifier(services);
    // Every connection injected above is released and closed when the services are closed.
    services.onClose(new InjectedConnectionsCloser(injectedConnections));   
  }

  protected void injectIdentityDomainConstraint(Services.Builder builder) {
    final IdentityDomain identityDomain = identityDomain();
    
    builder.set(IdentityDomain.class, identityDomain, DependencyConstraints.NO_CONSTRAINTS);
    // The authorization constraint is added only when an identity domain is actually set, but the
    // IdentityDomain itself is always bound.
    if (identityDomain.hasIdentityDomain()) {
      final IdentityDomainConstraint constraint = new IdentityDomainConstraint(identityDomain);
      
      builder.add(AuthorizationConstraint.class, constraint, DependencyConstraints.NO_CONSTRAINTS);
    }
  }
  
  @Override
  protected ServletRequest modify(ServletRequest request)
  {
    final IdentityDomain identityDomain = identityDomain();
    
    // Every request passing through this mapping is checked against, and tagged with, the
    // mapping's identity domain.
    return IdentityDomains.instance().validateAndAddIdentityDomain(request, identityDomain);
  }
  
  
  DataSourceIdentifier id()
  {                
    return target.id();
  }
  
  void injectPool(Services.Builder services, DataSourceTarget pool, DependencyConstraints constraints, List<Connection> injectedConnections)
  {
    Connection conn;

    conn = null;          
    try {
      conn = pool.connection();
      // The connection is recorded before it is bound, so the closer sees every connection that
      // was obtained.
      injectedConnections.add(conn);
      services.set(Connection.class, conn, constraints);
    }
    catch (ConnectionPoolException e)
    {
      Closeables.close(conn);
      
      /* a missing configuration injects no connection */
      switch (e.error()) {
        // A missing pool configuration leaves Connection unbound, and the request continues
        // without it.
        case CONFIGURATION_DOES_NOT_EXIST:
          break;
          
        default:
          log.warning(e);
          throw e;
      }
    }
    catch (SQLException e) {
      Closeables.close(conn);
      
      // SQL failures while obtaining the connection surface as service unavailable, and anything
      // else as an internal server error.
      throw new ServiceUnavailableException(e);
    }
    catch (Throwable t) {
      Closeables.close(conn);
      
      throw new InternalServerException(t);
    }
  }

  /**
   * Checks whether the first path segment identifies a pluggable database and, if so, maps to it, or to a schema within it
   * when one matches the following path segment.
   * @param mapper the mapper of this mapping
   * @param pool the pool to resolve the pluggable database from
   * @param request the request being mapped
   * @return the pluggable database mapping, or null if the segment does not identify one
   */
  private DatabaseURLMapping checkPDBMapping(RequestMapper mapper, DataSourceTarget pool, ServletRequest request)
  {
    final ServletRequest modified = modified(mapper, request);

    final String maybePDBIdentifier = firstPathSegment(modified);
    final DataSourceTarget pdbPool = pool.resolve(maybePDBIdentifier);
    
    DatabaseURLMapping chosen = null;
    
    if (pdbPool != null) {
      // The PDB segment is composed into the mapper, so the next path segment is read as a schema
      // alias within that PDB.
      final RequestMapper pdbMapper = compose(mapper, request, maybePDBIdentifier);
      final ServletRequest modifiedRequest = modified(pdbMapper, request);

      final String schemaAlias = firstPathSegment(modifiedRequest);
      final DatabaseURLMapping schemaMapping = checkSchemaMapping(pdbMapper, request, pdbPool, schemaAlias);
      if (schemaMapping == null) {
        // No schema matched within the PDB, so the mapping targets the PDB pool itself.
        chosen = modify().mapper(pdbMapper).target(pdbPool).build();
      }
      else {
        chosen = schemaMapping;
      }
    }
    return chosen;
  }

  private boolean checkProxyPlSql(final Configuration conf)
  {
    // The setting defaults to "false" when it is absent, and a null configuration never enables
    // proxying.
    return conf!= null && PrimitiveTypes.valueOf(conf.get("db.proxyPlSqlGateway", "false"), Boolean.class);
  }

  private DatabaseURLMapping checkSchemaMapping(RequestMapper mapper, ServletRequest request, DataSourceTarget pool, String schemaAlias)
  {
    try
    {
      if (schemaAlias != null) {
        // Null is returned when there is no alias or no schema is configured for it. In that case
        // the caller keeps its current choice.
        final SchemaTarget schema = schemas.schemaTarget(pool.id(), schemaAlias);
        if (schema != null) {
          final RequestMapper schemaMapper = compose(mapper, request, schemaAlias);
          final SchemaTarget merged = merge(this.schema, schema);

          return modify().mapper(schemaMapper).schema(merged).build();
        }
      }
      
      
      return null;
    }
    catch (ConnectionPoolException e)
    {
      /* This can happen for 2 reasons:
       * 
       *   1. An invalid schema alias
       *   
       *   2. A real issue with the underlying schema mapping
       *   
       *   As in most cases, it isn't a configuration issue, different exceptions can be raised when accessing the configuration.
       *   A service unavailable error usually indicates the configuration is missing and the schema alias is invalid. 
       */
      final ServiceUnavailableError error = e.error();
      // A missing configuration means the alias names no schema, so this counts as no match rather
      // than an error. Any other pool error is reported as an unavailable target.
      if (error.isDoesNotExist()) {
        /* Means the configuration is not found, so there is not schema for this alias ie not found */
        log.finest(e);
        
        return null;
      }
      else {
        throw new TargetNotAvailableException(error, e.getTranslatableMessage(), e);
      } 
    }
  }

  private DatabaseURLMapping checkUserSchemaMapping(ServletRequest request)
  {
    final DataSourceTarget target;

    
    // The resolver is configured on, and called through, the ORDS_PUBLIC_USER pool of this target.
    target = this.target.modify().poolType(PoolType.ORDS_PUBLIC_USER).build();
    
    final HttpServletRequest req;
    final String user;
    
    // The request must be an HttpServletRequest, or the cast fails.
    req = (HttpServletRequest)request;
    user = req.getRemoteUser();
    
    if (user != null)
    {              
      final Configuration conf;
      final String userSchemaResolver;
              
      conf = target.conf();
      
      userSchemaResolver = conf.get(URL_MAPPING_USER_SCHEMA_RESOLVER);
      if (userSchemaResolver !=null)
      {           
        // The resolver function name replaces {0}. For example, "pkg.fn" gives "begin ? := pkg.fn
        // (p_user => ?); end;". Parameter 1 is the VARCHAR result and parameter 2 is the remote
        // user.
        final String sql = MessageFormat.format(USER_SCHEMA_RESOLVER_BLOCK,userSchemaResolver); 
              
        try(final Connection conn = target.connection())
        {
          try(final CallableStatement ps = conn.prepareCall(sql))
          {
            ps.registerOutParameter(1,Types.VARCHAR);
            ps.setString(2, user);
            ps.execute();
                  
            final String schema = ps.getString(1);
            final DataSourceTarget userSchemaTarget = target.modify().schema(schema).build();
            
                  
            // The mapper records the user so that the resolved mapping is tied to that user.
            final RequestMapper userMapper = mapper().modify().user(user).build();
                  
            final SchemaTarget schemaTarget = schemas.schemaTarget(userSchemaTarget.id());
            
            return modify().mapper(userMapper).target(userSchemaTarget).schema(schemaTarget).build();
          }
        }
        catch(Throwable e)
        {
          log.severe("Error invoking user to schema resolver: " + userSchemaResolver + " for user: " + user);
          log.severe(e);
        }
      }
    }
    return null;          
  }
  
  /**
   * Composes the path segment with the mapper.
   *
   * @param mapper to compose from
   * @param request to examine the target schema
   * @param basePath the base path which is corresponds to a mapped target, ie a schema name.
   * @return new instance with the associated path
   */
  private RequestMapper compose(RequestMapper mapper, ServletRequest request, String basePath)
  {
    return mapper.modify().compose(request, basePath).build();
  }

  private String firstPathSegment(ServletRequest request)
  {               
    if (request instanceof HttpServletRequest)
    {
      final String path = ((HttpServletRequest)request).getPathInfo();
      return nextPathSegment(path);
    }
    else
    {
      return null;
    }
  }

  /**
   * Returns the identity domain configured for the associated schema target.
   *
   * <p>If no schema target is configured, a <code>{@linkplain IdentityDomain#none()}</code>
   * identity domain is returned.</p>
   *
   * <p>Otherwise, <code>identityDomain()</code> on the schema target is
   * returned.</p>
   *
   * @return identity domain.
   */
  private IdentityDomain identityDomain()
  {
    if (schema == null) {
      return IdentityDomain.none();
    }
    else {
      return schema.identityDomain();
    }
  }

  private void injectApexWorkspaceIdentifier(Services.Builder extendedScope)
  {
    // This requires a schema target, since its id becomes the workspace id.
    final SchemaIdentifier schemaId = new ApexWorkspaceId(target.id(), schema.id());
    
    extendedScope.set(SchemaIdentifier.class, schemaId, NAMED_APEX_CONSTRAINT);
  }

  private void injectPLSQLGatewayConnection(Services.Builder services, List<Connection> injectedConnections)
  {
    final SchemaType schemaType;
    
    schemaType = schemaType();
    // A null type means a pool-only mapping, which also receives the PL/SQL gateway connection.
    if (schemaType == null || schemaType.hasPLSQLGateway()) {
      final DataSourceTarget poolOnly;
      final DataSourceTarget plsqlPool;
      final DataSourceTarget proxyPool;
      
      poolOnly =  target.modify().schema(null).build();
      plsqlPool = poolOnly.modify().poolType(PoolType.PLSQL).build();
      proxyPool = poolOnly.modify().poolType(PoolType.APEX_REST_PUBLIC_USER).build();

      boolean proxyConnection = false;
      
      // Proxying is considered only for a mapping with a schema and a valid APEX_REST_PUBLIC_USER
      // pool. When enabled, the schema's own target serves as the PL/SQL connection instead of the
      // PLSQL pool.
      if (proxyPool.isValid() && schema != null) {
        final Configuration conf;

        conf = proxyPool.conf();
        
        proxyConnection = checkProxyPlSql(conf);
      }
      
      if (proxyConnection) {
        injectPool(services, target, NamedConnections.NAMED_PLSQL_CONSTRAINT, injectedConnections);
      }
      else if (plsqlPool.isValid()) {
        injectPool(services, plsqlPool, NamedConnections.NAMED_PLSQL_CONSTRAINT, injectedConnections);
      }
    }
  }
  
  private void injectURLMappingTargetIdentifier(Services.Builder services)
  {
    services.set(URLMappingTargetIdentifier.class, new DatabaseURLMappingIdentifier(target.id()), DependencyConstraints.NO_CONSTRAINTS);      
  }
  
  private boolean isPoolOnlyMapping(DatabaseURLMapping mapping)
  {
    // This assumes every DatabaseURLMapping passed in is this implementation.
    final DatabaseURLMappingImpl impl = (DatabaseURLMappingImpl)mapping;
    
    return null == impl.target.id().schema();
  }

  private boolean matchesPLSQLRequest(ServletRequest request)
  {
    final ServletRequest modified;
    
    modified = mapper().modified(request);
    
    return PLSQLRequests.matches(modified);
  }
  
  private SchemaTarget merge(SchemaTarget existing, SchemaTarget metadata)
  {
    final IdentityDomain identityDomain = existing == null ? null : existing.identityDomain();
    
    // An identity domain already held by this mapping's schema overrides the one from the
    // looked-up metadata.
    if (identityDomain == null) {
      return metadata;
    }
    else {
      return metadata.modify().identityDomain(identityDomain).build();
    }
  }
  
  private ServletRequest modified(RequestMapper mapper, ServletRequest request)
  {
    return mapper.modified(request);
  }
  
  private String nextPathSegment(String path)
  {
    final int slash;
    
    // Skips index 0, so the path is expected to start with a slash and end the segment with
    // another one: "/hr/emp" gives "hr", while "/hr" with no trailing slash gives null and is not
    // treated as an alias, nor is a missing path.
    slash = path == null ? -1 : path.indexOf('/', 1);
    if (slash == -1) {
      return null;
    }
    else {
      return path.substring(1, slash);
    }
  }

  private DatabaseURLMapping resolveSchemaType(DatabaseURLMappingImpl mapping)
  {
    try
    {
      DatabaseURLMapping chosen;
      
      chosen = null;
      final SchemaTarget schemaTarget = schemas.schemaTarget(mapping.id());
      // A lookup that still yields an UNKNOWN schema type counts as not found, so resolve()
      // returns null.
      if (schemaTarget != null && SchemaType.UNKNOWN != schemaTarget.target().id().schemaType()) {
        final SchemaTarget merged = merge(mapping.schema, schemaTarget);
        chosen = mapping.modify().schema(merged).build();
      }
      else {
        log.finest("Could not find a specific mapping for: " + this);
      }
      
      return chosen;
    }
    catch (ConnectionPoolException e) {
      final ServiceUnavailableError error = e.error();
      
      // Unlike checkSchemaMapping, every pool error propagates here, including a missing
      // configuration.
      throw new TargetNotAvailableException(error, e.getTranslatableMessage(), e);
    }
  }

  private SchemaType schemaType()
  {                
    // Without a schema in the id, there is no schema type, whatever the id's own type says.
    if (target.id().schema() == null) {
      return null;
    }
    else {
      return target.id().schemaType();
    }
  }
  
  private static final String URL_MAPPING_USER_SCHEMA_RESOLVER = "url.mapping.userSchemaResolver";

  private final transient Log log;
  private final RequestMappers requestMappers;
  private final SchemaTarget schema;
  private final transient SchemaTargets schemas;
  private final DataSourceTarget target;
  
  private final static Named NAMED_APEX = Annotations.INSTANCE.literal(Named.class, "apex");
  private final static DependencyConstraints NAMED_APEX_CONSTRAINT = DependencyConstraints.constraints(NAMED_APEX);
  
  private static final String USER_SCHEMA_RESOLVER_BLOCK = "begin ? := {0} (p_user => ?); end;";


  /**
   * Releases and closes the connections injected for a URL mapping.
   * 
   * <p>It is registered to run when the injected services are closed.</p>
   */
  private static final class InjectedConnectionsCloser implements Runnable
  {
    private InjectedConnectionsCloser(List<Connection> injectedConnections)
    {
      this.injectedConnections = injectedConnections;
    };
    
    @Override
    public void run()
    {
      // A failed release is ignored so that every connection in the list still gets closed.
      for (Connection conn : injectedConnections) {
        try {
          JDBCDataTypeFactory.getInstance().release(conn);
        }
        catch (Throwable t) {
          /* Ignore */
        };
        Closeables.close(conn);
      }
    }
    
    private final List<Connection> injectedConnections;
  }
}
