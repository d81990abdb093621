/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: a row of a list was clicked (row -1: rows selected by
 * code).
 */
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowClickEvent extends EventObject {

    private final int row;

    public ListRowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
