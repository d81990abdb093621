/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: a toolbar item about to be clicked; cancel stops the
 * click and its operation.
 */
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends ItemClickEvent {

    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source, itemKey);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
