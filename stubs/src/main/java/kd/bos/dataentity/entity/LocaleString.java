/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: a locale -> text map in insertion order.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public static final String ZH_CN = "zh_CN";

    public LocaleString() {
    }

    /** The text under zh_CN, the stand-in's current locale. */
    public LocaleString(String text) {
        put(ZH_CN, text);
    }

    public static LocaleString fromMap(Map<String, String> values) {
        LocaleString result = new LocaleString();
        if (values != null) {
            result.putAll(values);
        }
        return result;
    }

    @Override
    public String getLocaleValue() {
        if (containsKey(ZH_CN)) {
            return get(ZH_CN);
        }
        return isEmpty() ? null : values().iterator().next();
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
