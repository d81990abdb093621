/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: receives tree node clicks.
 */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    void treeNodeClick(TreeNodeEvent evt);
}
