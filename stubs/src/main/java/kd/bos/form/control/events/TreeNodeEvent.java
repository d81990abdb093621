/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: a click on a tree node (the parent id is not kept: no caller reads it).
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {

    private final Object nodeId;

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
