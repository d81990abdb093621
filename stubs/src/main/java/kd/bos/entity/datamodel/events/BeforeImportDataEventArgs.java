/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: imported values are about to be written into the model.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BeforeImportDataEventArgs extends EventObject {

    public BeforeImportDataEventArgs(Object source) {
        super(source);
    }
}
