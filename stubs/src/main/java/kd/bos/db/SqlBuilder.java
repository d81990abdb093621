/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: SQL text with its JDBC parameters.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            Collections.addAll(params, values);
        }
        return this;
    }

    /** Appends " column IN (?,?,..)" with the values as parameters (an always false test when empty). */
    public SqlBuilder appendIn(String column, Collection<?> values) {
        if (values.isEmpty()) {
            sql.append(" 1 = 0 ");
            return this;
        }
        sql.append(' ').append(column).append(" IN (");
        String sep = "";
        for (Object value : values) {
            sql.append(sep).append('?');
            sep = ",";
            params.add(value);
        }
        sql.append(") ");
        return this;
    }

    public SqlBuilder appendIn(String column, Object[] values) {
        return appendIn(column, Arrays.asList(values));
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
