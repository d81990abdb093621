/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: the edit of a basedata field; before its F7 list opens (or a
 * typed value is looked up) the listeners may limit or cancel it.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** Host use: before the F7 list opens or a typed value is looked up. */
    public void fireBeforeF7Select(BeforeF7SelectEvent event) {
        for (BeforeF7SelectListener listener : listeners) {
            listener.beforeF7Select(event);
        }
    }
}
