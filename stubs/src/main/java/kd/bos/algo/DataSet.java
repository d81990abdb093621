/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: the rows of a SQL or entity query, read whole. Iterating it (for-each, or
 * hasNext/next) consumes the rows; field names are matched without regard to case.
 */
package kd.bos.algo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

public class DataSet implements AutoCloseable, Iterable<Row>, Iterator<Row> {

    private final String[] names;
    private final Map<String, Integer> index = new HashMap<>();
    private final List<Object[]> rows;
    private int next;

    public DataSet(List<String> names, List<Object[]> rows) {
        this.names = names.toArray(new String[0]);
        for (int i = this.names.length - 1; i >= 0; i--) {
            index.put(this.names[i].toLowerCase(Locale.ROOT), i);
        }
        this.rows = rows;
    }

    public String[] getFieldNames() {
        return names.clone();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(this, rows.get(next++));
    }

    /** The value of that field in the first row (as "select count(1) as count" gives it), else the row count. */
    public int count(String field, boolean distinct) {
        Integer i = index.get(field.toLowerCase(Locale.ROOT));
        if (i != null && !rows.isEmpty() && rows.get(0)[i] instanceof Number) {
            return ((Number) rows.get(0)[i]).intValue();
        }
        return rows.size();
    }

    int indexOf(String field) {
        Integer i = index.get(field.trim().toLowerCase(Locale.ROOT));
        if (i == null) {
            throw new IllegalArgumentException("no field " + field + " in " + String.join(",", names));
        }
        return i;
    }

    @Override
    public void close() {
    }
}
