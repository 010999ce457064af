/*
 * Loads the REST resource module definitions for one pool folder from the XML files under
 * metadata/modules/ and attaches the pool's privileges to them. All reading happens in the
 * constructor, and metadata() only returns the set built there.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.jdbc.pools.JDBCPoolModules;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModuleSet;

class LocalPoolModules implements JDBCPoolModules {

  private final XMLResourceModuleSet modules;

  LocalPoolModules(Log log, XMLResourceModuleSet.Dependencies deps, LocalPoolPrivileges privileges, Path folder) {
    XMLResourceModuleSet.Builder modules = new XMLResourceModuleSet.Builder(deps).modulePrivileges(privileges);
    Path metadataFolder = folder.resolve("metadata/modules/");
    if(Files.exists(metadataFolder)) {
      // Only .xml entries are read; an unreadable file is logged and skipped, so the other modules
      // still load.
      try(DirectoryStream<Path> children = Files.newDirectoryStream(metadataFolder, "*.xml")){
        for(Path child : children) {
          try(InputStream in = Files.newInputStream(child)) {
            modules.add(in);
          }
          catch(IOException e) {
            log.severe(e);
          }
        }
      }
      catch(IOException e) {
        // If listing fails partway, modules added before the failure are still built into the set.
        log.severe(e);
      }
    }
    else {
      // A missing folder is treated as normal, so it is logged at finer level and the set is built
      // with nothing added.
      log.finer(metadataFolder.toString() + " does not exist");
    }
    this.modules = modules.build();
  }

  @Override
  public XMLResourceModuleSet metadata() {
    return this.modules;
  }

}
