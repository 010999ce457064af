package oracle.dbtools.auth.roles;

/**
 * One rule of a {@link RoleMappingsImpl}.
 */
public interface RoleMappingRule {

	/**
	 * @return the roles that {@code role} maps to; empty if the rule does not apply to it
	 */
	Iterable<String> map(String role);
}
