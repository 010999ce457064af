package oracle.dbtools.auth.roles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Applies a list of {@link RoleMappingRule}s. The result keeps the existing roles and adds those
 * that any rule maps them to; mapped roles are not mapped again.
 */
public class RoleMappingsImpl implements RoleMappings {

	private RoleMappingsImpl(Log log, List<RoleMappingRule> rules) {
		this.log = log;
		this.rules = rules;
	}

	@Override
	public Collection<String> mapRoles(Iterable<String> existingRoles) {
		Set<String> roles = new LinkedHashSet<String>();
		for (String role : existingRoles) {
			roles.add(role);
		}
		for (String role : new ArrayList<String>(roles)) {
			for (RoleMappingRule rule : rules) {
				for (String mapped : rule.map(role)) {
					if (roles.add(mapped)) {
						log.finest("Role " + role + " maps to " + mapped);
					}
				}
			}
		}
		return Collections.unmodifiableSet(roles);
	}

	/**
	 * Builds a {@link RoleMappingsImpl}.
	 */
	public static class Builder {

		public Builder(Log log) {
			this.log = log;
		}

		public Builder add(RoleMappingRule rule) {
			rules.add(rule);
			return this;
		}

		public RoleMappingsImpl build() {
			return new RoleMappingsImpl(log, new ArrayList<RoleMappingRule>(rules));
		}

		private final Log log;
		private final List<RoleMappingRule> rules = new ArrayList<RoleMappingRule>();
	}

	private final Log log;
	private final List<RoleMappingRule> rules;
}
