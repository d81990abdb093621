/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry): the rows of an entry,
 * of a multi-select basedata field, or of a query result.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private DynamicObjectType itemType;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent, Collection<DynamicObject> rows) {
        this(itemType, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public Object getParent() {
        return parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        row.setParent(parent);
        add(row);
        return row;
    }
}
