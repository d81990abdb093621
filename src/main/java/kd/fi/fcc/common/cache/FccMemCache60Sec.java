/*
 * In-memory cache of the application (one per JVM) whose entries live 60 seconds.
 */
package kd.fi.fcc.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FccMemCache60Sec {

    private static final long TTL_MILLIS = 60_000L;

    /** key -> {value, expiry time in milliseconds}. */
    private static final Map<FccLocalCacheKey, Object[]> ENTRIES = new ConcurrentHashMap<>();

    private FccMemCache60Sec() {
    }

    /** The cached value, or null when absent or older than 60 seconds. */
    public static Object get(FccLocalCacheKey key) {
        Object[] entry = ENTRIES.get(key);
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() >= (Long) entry[1]) {
            ENTRIES.remove(key, entry);
            return null;
        }
        return entry[0];
    }

    public static void put(FccLocalCacheKey key, Object value) {
        if (value == null) {
            ENTRIES.remove(key);
        } else {
            ENTRIES.put(key, new Object[]{value, System.currentTimeMillis() + TTL_MILLIS});
        }
    }
}
