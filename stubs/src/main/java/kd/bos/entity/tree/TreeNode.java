/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: a node of a tree control, a JSON bean (id, parentid, text, expend, children).
 */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private String id;
    private String parentid;
    private String text;
    private boolean expend;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentId, String id, String text) {
        this.parentid = parentId;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isExpend() {
        return expend;
    }

    public void setExpend(boolean expend) {
        this.expend = expend;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** This node or a descendant at any depth with the given id, else null. */
    public TreeNode getTreeNode(String nodeId) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (children != null) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(nodeId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return id + ":" + text;
    }
}
