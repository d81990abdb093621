/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: basedata queries; the organisation does not restrict anything in this stand-in.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String fields) {
        return QueryServiceHelper.query(entity, fields, new QFilter[]{filter});
    }
}
