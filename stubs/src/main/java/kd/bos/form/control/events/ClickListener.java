/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: receives clicks on a control (label, button, panel,
 * a field's button).
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    default void click(EventObject evt) {
    }
}
