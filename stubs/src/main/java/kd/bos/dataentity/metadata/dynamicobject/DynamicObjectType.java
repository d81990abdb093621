/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry): the type of a record,
 * an entry row or a query row, built from the entity metadata; meta holds that metadata (table,
 * primary-key column, parent-key column, tree flag).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final JSONObject meta;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this(name, new JSONObject());
    }

    public DynamicObjectType(String name, JSONObject meta) {
        this.name = name;
        this.meta = meta;
    }

    public String getName() {
        return name;
    }

    public JSONObject getMeta() {
        return meta;
    }

    public void addProperty(DynamicProperty property) {
        properties.add(property);
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        IDataEntityProperty property = properties.get(name);
        return (DynamicProperty) property;
    }

    @Override
    public String toString() {
        return name;
    }
}
