/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: a child form closed and returned data under the action
 * id of its close callback.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class ClosedCallBackEvent extends EventObject {

    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
