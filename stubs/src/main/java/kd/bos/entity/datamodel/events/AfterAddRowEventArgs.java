/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: rows were added to an entry (createNewEntryRow, insertEntryRow).
 */
package kd.bos.entity.datamodel.events;

public class AfterAddRowEventArgs {

    private final String entryKey;
    private final int rowIndex;

    public AfterAddRowEventArgs(String entryKey, int rowIndex) {
        this.entryKey = entryKey;
        this.rowIndex = rowIndex;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
