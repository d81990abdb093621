/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry): one record, entry row or
 * query row. Values are kept by property name; get and the typed getters also take dotted paths
 * through basedata ("tasknumber.tasktype", "bizsystem.id") and "x_id" for the id of basedata x.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> data = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                data.put(property.getName(), new DynamicObjectCollection(
                        ((EntryProp) property).getDynamicCollectionItemPropertyType(), this));
            }
        }
    }

    public Map<String, Object> getDataStorage() {
        return data;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        return data.get("id");
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection && type.getProperty(name) instanceof EntryProp) {
            DynamicObjectCollection own = (DynamicObjectCollection) data.get(name);
            if (own != value) {
                own.clear();
                own.addAll((DynamicObjectCollection) value);
            }
            return;
        }
        data.put(name, value);
    }

    public Object get(String path) {
        if (data.containsKey(path) || type.getProperty(path) != null) {
            return data.get(path);
        }
        if (path.endsWith("_id")) {
            String base = path.substring(0, path.length() - 3);
            if (type.getProperty(base) != null || base.indexOf('.') > 0) {
                Object value = get(base);
                if (value instanceof DynamicObject) {
                    return ((DynamicObject) value).getPkValue();
                }
                return value == null ? Long.valueOf(0L) : value;
            }
        }
        int dot = path.indexOf('.');
        if (dot > 0) {
            Object head = get(path.substring(0, dot));
            String rest = path.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head != null && "id".equals(rest)) {
                return head;
            }
        }
        return null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public long getLong(String path) {
        return toLong(get(path));
    }

    public int getInt(String path) {
        Object value = get(path);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return (int) toLong(value);
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String path) {
        Object value = get(path);
        return value instanceof Date ? (Date) value : null;
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = get(path);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String path) {
        Object value = get(path);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        Object value = get(path);
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : new DynamicObjectCollection();
    }

    /** Numbers by value, basedata by id, text parsed; null and blank give 0. */
    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    @Override
    public String toString() {
        return type.getName() + data;
    }
}
