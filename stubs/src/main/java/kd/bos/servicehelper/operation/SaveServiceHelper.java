/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project and of the stand-in host: stores records (kd.bos.orm.ORM.save).
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            ORM.save(bill);
        }
        return bills;
    }
}
