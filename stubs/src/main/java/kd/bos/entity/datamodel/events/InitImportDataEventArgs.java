/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: an import is starting.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class InitImportDataEventArgs extends EventObject {

    public InitImportDataEventArgs(Object source) {
        super(source);
    }
}
