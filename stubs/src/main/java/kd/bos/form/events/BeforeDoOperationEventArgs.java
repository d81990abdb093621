/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: an operation about to run; its source is the
 * FormOperate, cancel stops it.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {

    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
