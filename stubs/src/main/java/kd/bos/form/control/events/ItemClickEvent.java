/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: a toolbar item click: the item and the operation bound
 * to it (null when none).
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class ItemClickEvent extends EventObject {

    private final String itemKey;
    private final String operationKey;

    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
