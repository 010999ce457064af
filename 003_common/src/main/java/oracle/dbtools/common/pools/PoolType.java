package oracle.dbtools.common.pools;

import java.util.Arrays;
import java.util.List;

public enum PoolType {

    /**
     * No suffix
     */
    PLSQL(""),

    /**
     * Listener suffix
     */
    APEX_LISTENER("_al"),

    /**
     * REST module suffix
     */
    APEX_REST_PUBLIC_USER("_rt"),
    
    ORDS_PUBLIC_USER("_pu");


    /**
     * Base pool type when none given
     */
    final static PoolType BASE = PoolType.PLSQL;

    /**
     * The empty PLSQL suffix is left out, so only real suffixes are stripped by poolName.
     */
    private final static List<String> SUFFIXES = Arrays
            .asList(new String[] { APEX_LISTENER.suffix(), APEX_REST_PUBLIC_USER.suffix(), ORDS_PUBLIC_USER.suffix() });

    /**
     * Suffix, empty or prefixed by an underscore with lowercase alphanumeric characters
     */
    private final String suffix;

    PoolType(String suffix) {
        this.suffix = suffix;
    }

    public String suffix() {
        return suffix;
    }
    
    /**
     * Infers the pool type from the suffix of the pool name, starting at its last underscore.
     * 
     * @return PoolType inferred from pool name.Defaults to pool type PLSQL
     */
    public static PoolType poolType(String name) {
        // Only the text from the last underscore is matched, and the match is case-sensitive. For
        // example, "my.pool_al" gives APEX_LISTENER, while "my_pool" and "my.pool_AL" give PLSQL.
        // A null name throws.
        int i = name.lastIndexOf('_');
        // Underscore found
        if (i != -1) {
            String suffix = name.substring(i);
            // A suffix was found, return it, otherwise base pool type is presumed
            for (PoolType type : PoolType.values()) {
                if (type.suffix().equals(suffix)) {
                    return type;
                }
            }
        }
        return PLSQL;
    }

    /**
     * Strips a known suffix, lowercases the base, then appends this type's suffix. For example,
     * APEX_LISTENER.poolName("My.Pool_rt") gives "my.pool_al".
     */
    public String poolName(String name) {
        String basePool = name;
        StringBuilder b = new StringBuilder(name.length());
        int i = name.lastIndexOf('_');
        if (i != -1) {
            String suffix = name.substring(i);
            if (SUFFIXES.contains(suffix)) {
                basePool = name.substring(0, i);
            }
        }
        b.append(basePool.toLowerCase());
        // This is the field, not the local suffix above, which is scoped to the if block.
        b.append(suffix);
        return b.toString();
    }
}
