/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: the edit of a text field; its button click reaches the click
 * listeners.
 */
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends Control {

    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
