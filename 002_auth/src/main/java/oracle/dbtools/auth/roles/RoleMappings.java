package oracle.dbtools.auth.roles;

import java.util.Collection;

/**
 * Maps the roles that a user holds to further roles.
 */
public interface RoleMappings {

	/**
	 * @return the given roles followed by the roles that they map to, each once
	 */
	Collection<String> mapRoles(Iterable<String> existingRoles);
}
