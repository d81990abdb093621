/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: receives clicks on toolbar items.
 */
package kd.bos.form.control.events;

public interface ItemClickListener {

    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
