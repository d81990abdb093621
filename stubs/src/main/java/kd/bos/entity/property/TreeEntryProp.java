/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry): an entry whose rows form
 * a tree through their pid.
 */
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class TreeEntryProp extends EntryProp {

    public TreeEntryProp(String name, JSONObject meta, DynamicObjectType itemType) {
        super(name, "entry", meta, itemType);
    }
}
