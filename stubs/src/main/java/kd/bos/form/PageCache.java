/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: the page cache of one open form.
 */
package kd.bos.form;

import java.util.Map;
import java.util.TreeMap;

public class PageCache implements IPageCache {

    private final Map<String, String> values = new TreeMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void put(Map<String, String> map) {
        values.putAll(map);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    /** Host use: everything cached, by key. */
    public Map<String, String> asMap() {
        return values;
    }
}
