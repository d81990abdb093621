/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry): a field referring to a
 * record of another entity, held as that record loaded.
 */
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name, String fieldType, String column, JSONObject meta) {
        super(name, fieldType, column, meta);
    }

    public String getBaseEntityId() {
        return getMeta().getString("ref");
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return EntityMetadataCache.getDataEntityType(getBaseEntityId());
    }
}
