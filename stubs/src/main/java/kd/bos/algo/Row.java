/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: one row of a DataSet, read by position or by field name.
 */
package kd.bos.algo;

import java.util.Date;

public class Row {

    private final DataSet dataSet;
    private final Object[] values;

    Row(DataSet dataSet, Object[] values) {
        this.dataSet = dataSet;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[dataSet.indexOf(field)];
    }

    public String getString(int index) {
        return values[index] == null ? null : values[index].toString();
    }

    public String getString(String field) {
        return getString(dataSet.indexOf(field));
    }

    public Long getLong(int index) {
        Object value = values[index];
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    public Long getLong(String field) {
        return getLong(dataSet.indexOf(field));
    }

    public Integer getInteger(String field) {
        Long value = getLong(field);
        return value == null ? null : value.intValue();
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }

    public Boolean getBoolean(String field) {
        Object value = get(field);
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        return value instanceof Number ? ((Number) value).intValue() != 0 : "1".equals(value) || "true".equals(value);
    }
}
