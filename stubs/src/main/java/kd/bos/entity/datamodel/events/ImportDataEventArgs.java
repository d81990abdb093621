/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: imported values were written into the model.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class ImportDataEventArgs extends EventObject {

    public ImportDataEventArgs(Object source) {
        super(source);
    }
}
