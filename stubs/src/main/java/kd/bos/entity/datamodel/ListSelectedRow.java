/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: a row of a list: its primary key and its row key
 * (position in the list); toString gives the primary key.
 */
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private final Object primaryKeyValue;
    private final int rowKey;

    public ListSelectedRow(Object primaryKeyValue, int rowKey) {
        this.primaryKeyValue = primaryKeyValue;
        this.rowKey = rowKey;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public int getRowKey() {
        return rowKey;
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
