/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: one changed value: row (0 for a header field), new and
 * old value.
 */
package kd.bos.entity.datamodel.events;

public class ChangeData {

    private final int rowIndex;
    private final Object newValue;
    private final Object oldValue;

    public ChangeData(int rowIndex, Object newValue, Object oldValue) {
        this.rowIndex = rowIndex;
        this.newValue = newValue;
        this.oldValue = oldValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getNewValue() {
        return newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }
}
