/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: receives what is entered in a search box.
 */
package kd.bos.form.control.events;

public interface SearchEnterListener {

    void search(SearchEnterEvent e);
}
