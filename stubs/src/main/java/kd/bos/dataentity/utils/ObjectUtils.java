/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: emptiness of any value.
 */
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** null, an empty text, collection, map or array. */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value.getClass().isArray() && Array.getLength(value) == 0;
    }
}
