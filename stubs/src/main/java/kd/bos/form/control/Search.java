/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: a search box.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** Host use: the user enters text. */
    public void enter(String text) {
        SearchEnterEvent event = new SearchEnterEvent(this, text);
        for (SearchEnterListener listener : listeners) {
            listener.search(event);
        }
    }
}
