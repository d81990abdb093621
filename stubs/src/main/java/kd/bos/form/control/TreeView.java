/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: a tree of nodes with a focused node; treeNodeClick fires the
 * node click listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final List<TreeNode> roots = new ArrayList<>();
    private Map<String, Object> focus;
    private String shown;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void addNode(TreeNode node) {
        roots.add(node);
    }

    public void deleteAllNodes() {
        roots.clear();
        focus = null;
    }

    public void focusNode(TreeNode node) {
        if (node == null) {
            focus = null;
            return;
        }
        focus = new HashMap<>();
        focus.put("id", node.getId());
        focus.put("text", node.getText());
        focus.put("parentid", node.getParentid());
    }

    public void showNode(String nodeId) {
        shown = nodeId;
    }

    public TreeState getTreeState() {
        return new TreeState(focus);
    }

    /** Fires the node click listeners, as a click on that node does. */
    public void treeNodeClick(Object parentId, Object nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(listeners)) {
            listener.treeNodeClick(event);
        }
    }

    /** Host use: the node with this id, or else the first whose text starts with it. */
    public TreeNode findNode(String idOrText) {
        for (TreeNode root : roots) {
            TreeNode node = root.getTreeNode(idOrText);
            if (node != null) {
                return node;
            }
        }
        List<TreeNode> all = new ArrayList<>();
        roots.forEach(root -> flatten(root, 0, all, null));
        return all.stream().filter(n -> n.getText() != null && n.getText().startsWith(idOrText)).findFirst().orElse(null);
    }

    private static void flatten(TreeNode node, int depth, List<TreeNode> all, List<String> lines) {
        all.add(node);
        if (lines != null) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < depth; i++) {
                line.append("  ");
            }
            lines.add(line.append(node.getText()).append(" (").append(node.getId()).append(')').toString());
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                flatten(child, depth + 1, all, lines);
            }
        }
    }

    @Override
    public void describe(Map<String, String> out) {
        List<String> lines = new ArrayList<>();
        roots.forEach(root -> flatten(root, 0, new ArrayList<>(), lines));
        for (int i = 0; i < lines.size(); i++) {
            out.put("tree." + key + "[" + i + "]", lines.get(i));
        }
        if (focus != null) {
            out.put("tree." + key + ".focus", focus.get("text") + " (" + focus.get("id") + ")");
        }
        if (shown != null) {
            out.put("tree." + key + ".shown", shown);
        }
    }
}
