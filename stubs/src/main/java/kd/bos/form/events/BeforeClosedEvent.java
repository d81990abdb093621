/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: the form is about to close.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {

    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
