/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: hears removals from the selected-items box.
 */
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {

    void RemoveClick(F7SelectedListRemoveEvent e);
}
