/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: loads records with all their fields, basedata, entries and multi-basedata rows
 * (kd.bos.orm.ORM); the selected field list is not needed for that. The FromCache variants read the
 * database too, so data changes always show.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return ORM.load(entity, filters, null).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> found = ORM.load(entity, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    /** The record with that primary key (a number or its text), or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return ORM.loadById(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return ORM.loadById(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    /** The matching records by primary key, in orderBy order. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (DynamicObject record : ORM.load(entity, filters, orderBy)) {
            records.put(record.getPkValue(), record);
        }
        return records;
    }
}
