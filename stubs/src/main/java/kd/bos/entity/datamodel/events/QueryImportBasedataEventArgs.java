/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: basedata of imported values is being resolved.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class QueryImportBasedataEventArgs extends EventObject {

    public QueryImportBasedataEventArgs(Object source) {
        super(source);
    }
}
