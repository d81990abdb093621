/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry): a collection field
 * (an entry, or the rows of a multi-select basedata field) with the type of its rows.
 */
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    private final DynamicObjectType itemType;

    public EntryProp(String name, String fieldType, JSONObject meta, DynamicObjectType itemType) {
        super(name, fieldType, null, meta);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
