/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: hears row clicks of a list.
 */
package kd.bos.list.events;

public interface ListRowClickListener {

    void listRowClick(ListRowClickEvent evt);
}
