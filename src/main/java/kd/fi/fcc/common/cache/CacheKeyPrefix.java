/*
 * Prefixes of the application's local cache keys.
 */
package kd.fi.fcc.common.cache;

public enum CacheKeyPrefix {
    CHECKOUT_PLAN
}
