/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: JSON (de)serialisation with fastjson. Collections read back without an element type
 * give whole numbers as Long (the project's numeric collections hold 64-bit ids), strings as
 * strings. A DynamicObject is written as the plain map of its values.
 */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;

public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value instanceof DynamicObject ? plain(value) : value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String text, Class<T> clazz) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        if (Collection.class.isAssignableFrom(clazz) && clazz.isInterface()) {
            JSONArray array = JSON.parseArray(text);
            if (array == null) {
                return null;
            }
            Collection<Object> result = Set.class.isAssignableFrom(clazz)
                    ? new LinkedHashSet<Object>() : new ArrayList<Object>();
            for (Object item : array) {
                result.add(item instanceof Integer ? Long.valueOf((Integer) item) : item);
            }
            return (T) result;
        }
        return JSON.parseObject(text, clazz);
    }

    /** DynamicObjects as maps of their values (without the parent link), recursively. */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((DynamicObject) value).getDataStorage().entrySet()) {
                map.put(e.getKey(), plain(e.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(plain(item));
            }
            return list;
        }
        return value;
    }
}
