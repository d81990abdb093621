/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: an item removed from the selected-items box;
 * the parameter is its value, null when all items were removed.
 */
package kd.bos.list.events;

import java.util.EventObject;

public class F7SelectedListRemoveEvent extends EventObject {

    private final Object param;

    public F7SelectedListRemoveEvent(Object source, Object param) {
        super(source);
        this.param = param;
    }

    public Object getParam() {
        return param;
    }
}
