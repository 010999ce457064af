package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.jdbc.pools.JDBCPoolPrivileges;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.privileges.json.JSONPrivilegeSet;

/**
 * Privileges for one pool, loaded from the *.json files in its metadata/privileges folder.
 */
class LocalPoolPrivileges implements JDBCPoolPrivileges {

  private final JSONPrivilegeSet privileges;

  LocalPoolPrivileges(Log log, JSONPrivilegeSet.Dependencies deps, Path folder) {
    JSONPrivilegeSet.Builder privileges = new JSONPrivilegeSet.Builder(deps);
    Path metadataFolder = folder.resolve("metadata/privileges/");
    // As for modules, a missing folder is not an error and an unreadable file is skipped.
    if (Files.exists(metadataFolder)) {
      try (DirectoryStream<Path> children = Files.newDirectoryStream(metadataFolder, "*.json")) {
        for (Path child : children) {
          try (InputStream in = Files.newInputStream(child)) {
            privileges.add(in);
          } catch (IOException e) {
            log.severe(e);
          }
        }
      } catch (IOException e) {
        log.severe(e);
      }
    } else {
      log.finer(metadataFolder.toString() + " does not exist");
    }
    this.privileges = privileges.build();
  }

  @Override
  public String toString() {
    return privileges.toString();
  }
}
