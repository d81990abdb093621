/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: entity queries (kd.bos.orm.ORM) giving one row per matching flattened row, its
 * fields named by the selected paths; a basedata path gives the record id.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return ORM.query(entity, fields, filters, orderBy);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    /** The rows as records of an ad-hoc type whose properties are the selected paths. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        DataSet ds = ORM.query(entity, fields, filters, orderBy);
        String[] names = ds.getFieldNames();
        DynamicObjectType type = new DynamicObjectType(entity);
        for (String name : names) {
            type.addProperty(new DynamicProperty(name, null, null, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Row row : ds) {
            DynamicObject record = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                record.set(names[i], row.get(i));
            }
            rows.add(record);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
