/*
 * Key of the application's local caches: a prefix and key parts, equal when all are equal.
 */
package kd.fi.fcc.common.cache;

import java.util.Arrays;

public final class FccLocalCacheKey {

    private final CacheKeyPrefix prefix;
    private final Object[] parts;

    private FccLocalCacheKey(CacheKeyPrefix prefix, Object[] parts) {
        this.prefix = prefix;
        // The clone keeps later changes to the caller's array from changing equals or hashCode
        // while the key is in a map.
        this.parts = parts.clone();
    }

    public static FccLocalCacheKey getCacheKey(CacheKeyPrefix prefix, Object... parts) {
        // A null parts array becomes an empty one, so getCacheKey(p, (Object[]) null) equals
        // getCacheKey(p).
        return new FccLocalCacheKey(prefix, parts == null ? new Object[0] : parts);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof FccLocalCacheKey)) {
            return false;
        }
        FccLocalCacheKey key = (FccLocalCacheKey) other;
        // Parts are compared element by element with equals, so parts that are arrays match only
        // by reference.
        return prefix == key.prefix && Arrays.equals(parts, key.parts);
    }

    @Override
    public int hashCode() {
        return 31 * (prefix == null ? 0 : prefix.hashCode()) + Arrays.hashCode(parts);
    }

    @Override
    public String toString() {
        return prefix + Arrays.toString(parts);
    }
}
