package oracle.dbtools.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

/**
 * Process-wide record of failed logins, keyed by user name. Its entries do not expire on their
 * own, so a lock lasts for the whole configured lock time; a successful login removes the entry.
 */
public final class LoginCache {

	public static final Cache<Object, Object> LOGIN_CACHE = CacheBuilder.newBuilder().build();

	private LoginCache() {
	}
}
