/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: a click on a row of an entry grid or card entry.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {

    private final int row;

    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
