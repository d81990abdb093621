/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: the client state of a tree: its focused node.
 */
package kd.bos.form.control;

import java.util.Map;

public class TreeState {

    private final Map<String, Object> focusNode;

    public TreeState(Map<String, Object> focusNode) {
        this.focusNode = focusNode;
    }

    public String getFocusNodeId() {
        return focusNode == null ? null : (String) focusNode.get("id");
    }

    /** The focused node as a map with id, text and parentid; null when nothing is focused. */
    public Map<String, Object> getFocusNode() {
        return focusNode;
    }
}
