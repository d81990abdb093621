/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: adds conditions before a list queries.
 */
package kd.bos.form.events;

public interface SetFilterListener {

    void setFilter(SetFilterEvent e);
}
