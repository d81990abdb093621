/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: receives row clicks of an entry grid.
 */
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent evt) {
    }
}
