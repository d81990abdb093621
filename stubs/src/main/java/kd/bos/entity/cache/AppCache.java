/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: in-memory cache regions shared by the whole JVM; values are kept as given.
 */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppCache implements IAppCache {

    private static final Map<String, AppCache> REGIONS = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, r -> new AppCache());
    }

    @Override
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public <T> T get(String key, Class<T> clazz) {
        return clazz.cast(values.get(key));
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
