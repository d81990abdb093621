/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: a toolbar item click.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class ItemClickEvent extends EventObject {

    private final String itemKey;

    public ItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
