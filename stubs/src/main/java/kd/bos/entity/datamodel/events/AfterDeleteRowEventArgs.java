/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: a row was removed from an entry.
 */
package kd.bos.entity.datamodel.events;

public class AfterDeleteRowEventArgs {

    private final String entryKey;
    private final int rowIndex;

    public AfterDeleteRowEventArgs(String entryKey, int rowIndex) {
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
