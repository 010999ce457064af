package oracle.dbtools.apex.cache;

/**
 * Start-up hook of the process-wide caches. The caches in use ({@code LoginCache} and the pool
 * caches) are created when first used, so there is nothing to prepare.
 */
public final class CacheManager {

    public static void setup() {
    }

    private CacheManager() {
    }
}
