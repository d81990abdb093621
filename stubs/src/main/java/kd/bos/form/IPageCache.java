/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: the page cache of a form: string values kept while the form is open.
 */
package kd.bos.form;

import java.util.Map;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);
}
