/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: an application-wide cache region.
 */
package kd.bos.entity.cache;

public interface IAppCache {

    void put(String key, Object value);

    <T> T get(String key, Class<T> clazz);

    void remove(String key);
}
