/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry): one field of an entity
 * type, with the storage facts of the entity metadata (column, field type, referenced entity).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String fieldType;
    private final String column;
    private final JSONObject meta;

    public DynamicProperty(String name, String fieldType, String column, JSONObject meta) {
        this.name = name;
        this.fieldType = fieldType;
        this.column = column;
        this.meta = meta == null ? new JSONObject() : meta;
    }

    @Override
    public String getName() {
        return name;
    }

    /** string, int, long, decimal, boolean, date, datetime, basedata, mulbasedata or entry */
    public String getFieldType() {
        return fieldType;
    }

    public String getColumn() {
        return column;
    }

    public JSONObject getMeta() {
        return meta;
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        return ((DynamicObject) dataEntity).getDataStorage().get(name);
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).getDataStorage().put(name, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
