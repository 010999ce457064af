/*
 * Maps a user's existing roles to further roles using rules read from `role-mapping.xml` in the
 * configuration folder. Each key is a role name pattern, and its value is a comma-delimited list
 * of target roles. The rules are built once into a `RoleMappingsImpl` that `mapRoles` delegates
 * to.
 */
package oracle.dbtools.auth.roles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides(RoleMappings.class)
@ApplicationScoped
public class FileRoleMappings implements RoleMappings {
	private final RoleMappingsImpl mappings;
	
	/**
	 * Rules can be passed in directly here; each entry becomes one `RoleNamePattern` added to the
	 * builder.
	 */
	FileRoleMappings(Log log, Map<String,String> rules) {
		RoleMappingsImpl.Builder builder = new RoleMappingsImpl.Builder(log);
		for(Map.Entry<String,String> rule : rules.entrySet()) {
			String from = rule.getKey();
			String[] to = Text.commaDelimited(rule.getValue());
			builder.add(new RoleNamePattern(from, to));
		}
		this.mappings = builder.build();
	}
	
	@Inject
	FileRoleMappings(Log log, @Named("conf-folder") Path confFolder) {
		// The file is read only once, when the instance is built.
		this(log, read(log, confFolder.resolve("role-mapping.xml")));
	}
	
	@Override
	public Collection<String> mapRoles(Iterable<String> existingRoles) {
		return mappings.mapRoles(existingRoles);
	}
	
	private static Map<String,String> read(Log log, Path file) {
		try {
			if (Files.exists(file)) {
				SortedProperties props = new SortedProperties();
				ConfigFiles.load(props, file);
				return Maps.asMap(props);
			}
		} catch(IOException ioe) {
			// Wasn't able to read file, so log then continue with empty mapping
			log.fine(ioe);
		}
		// A missing or unreadable file gives no rules rather than failing construction.
		return Maps.empty();
	}
	
	
}
