package oracle.dbtools.auth.roles;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Maps every role whose name matches a pattern to the target roles. The pattern matches the
 * whole role name, case-sensitively; {@code *} in it stands for any run of characters, and every
 * other character stands for itself.
 */
public class RoleNamePattern implements RoleMappingRule {

	public RoleNamePattern(String pattern, String[] targetRoles) {
		StringBuilder regex = new StringBuilder();
		String[] parts = pattern.split("\\*", -1);
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			if (i > 0) {
				regex.append(".*");
			}
			if (!part.isEmpty()) {
				regex.append(Pattern.quote(part));
			}
		}
		this.pattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
		this.targetRoles = Collections.unmodifiableList(Arrays.asList(targetRoles.clone()));
	}

	@Override
	public Iterable<String> map(String role) {
		if (role != null && pattern.matcher(role).matches()) {
			return targetRoles;
		}
		return Collections.emptyList();
	}

	private final Pattern pattern;
	private final List<String> targetRoles;
}
