/*
 * Maps an incoming request to one of the pools configured under the jdbc/ subfolder of the
 * configuration folder. For each eligible pool folder, load() builds a base-path mapper named
 * after the folder and a LocalPoolLocator for it. It then asks a JDBCPoolURLMapper that shares the
 * pool cache whether the request belongs to that pool, and the first non-null match wins. The
 * folder is listed again on every request, so pools added or removed on disk are picked up without
 * a restart.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletRequest;

import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.JDBCPoolCache;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.jdbc.pools.JDBCPoolURLMapper;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.URLMappingLoader;

@Provides
public class LocalPoolURLMappingLoader implements URLMappingLoader {

  private final LocalResourceModules localModules;
  private final Log log;
  private final RequestMappers mappers;
  private final JDBCPoolCache poolCache;
  private final Path poolsFolder;
  private final static String JDBC_POOLS_FOLDER = "jdbc/";

  /**
   * Accepts pool folders, skipping those whose name starts with an underscore.
   */
  private static class MappableFolder implements DirectoryStream.Filter<Path> {

    public MappableFolder() {

    }

    @Override
    public boolean accept(Path entry) throws IOException {
      // Plain files are ignored as well; for example, jdbc/_template/ is skipped while jdbc/hr/ is
      // accepted.
      return (Files.isDirectory(entry) && !entry.getFileName().toString().startsWith("_"));
    }

  }

  /**
   * The filter holds no state, so one shared instance serves every directory scan.
   */
  private static final MappableFolder IS_MAPPABLE = new MappableFolder();

  private final Wallets wallets;

  @Inject
  public LocalPoolURLMappingLoader(Log log, @Named("conf-folder") Path confFolder, JDBCPoolCache poolCache, RequestMappers mappers, Wallets wallets , LocalResourceModules localModules) {
    this.log = log;
    this.poolsFolder = confFolder.resolve(JDBC_POOLS_FOLDER);
    this.poolCache = poolCache;
    this.mappers = mappers;
    this.wallets = wallets;
    this.localModules = localModules;
  }

  @Override
  public URLMapping load(ServletRequest request) {
    // Without a jdbc/ folder there are no local pools, and the request is left unmapped by
    // returning null.
    if(Files.exists(poolsFolder)){
      try(DirectoryStream<Path> children = Files.newDirectoryStream(poolsFolder, IS_MAPPABLE)){
        for(Path child : children) {
          RequestMapper mapper = mapper(child);
          JDBCPoolLocator locator = locator(child);
          JDBCPoolURLMapper poolMapper = new JDBCPoolURLMapper(poolCache, mapper, locator);
          URLMapping match = poolMapper.map(request);
          // If more than one pool could match, directory order decides which one wins, and
          // DirectoryStream does not define that order.
          if(match != null) {
            return match;
          }
        }
      }
      catch(IOException e) {
        // A listing failure is logged and the request falls through to null, as if no pool
        // matched.
        log.severe(e);
      }
    }
    return null;
  }

  private JDBCPoolLocator locator(Path poolFolder) {
    return new LocalPoolLocator(this.wallets, this.localModules, poolFolder);
  }

  private RequestMapper mapper(Path poolFolder) {
    // For example, folder HR maps requests under base path hr, which matches the pool name
    // LocalPoolLocator derives.
    String basePath = poolFolder.getFileName().toString().toLowerCase();
    return mappers.basePath(basePath);
  }

}
