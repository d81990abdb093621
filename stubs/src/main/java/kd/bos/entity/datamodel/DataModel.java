/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: the model of an open form, built from the metadata of its
 * entity. setValue converts values to the field type (basedata ids are loaded, multi-basedata takes
 * ids or a collection) and fires propertyChanged on the plug-ins when the value really changes,
 * never between beginInit and endInit. Entry rows get a fresh id and seq = position + 1.
 */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.form.FormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataModel implements IDataModel {

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private final DynamicObjectType type;
    private final FormView view;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private int init;

    public DataModel(DynamicObjectType type, FormView view) {
        this.type = type;
        this.view = view;
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    /** A new record: defaults applied and a fresh id. */
    public void createNewData() {
        data = new DynamicObject(type);
        applyDefaults(data);
        data.set("id", DB.genGlobalLongId());
    }

    /** Loads the record with this primary key into the model. */
    public void load(Object pk) {
        Object key = pk instanceof String ? Long.valueOf((String) pk) : pk;
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(key, type.getName());
        if (loaded == null) {
            throw new IllegalArgumentException("no " + type.getName() + " with id " + pk);
        }
        data = loaded;
    }

    /** The entry holding a field; null for a header field (or an unknown one). */
    public String entryOf(String field) {
        if (type.getProperty(field) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (isEntry(p) && itemType(p.getName()).getProperty(field) != null) {
                return p.getName();
            }
        }
        return null;
    }

    /** The property of a header field, an entry, or a field of an entry. */
    public DynamicProperty propertyOf(String field) {
        String entry = entryOf(field);
        return (entry == null ? type : itemType(entry)).getProperty(field);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public Object getValue(String name) {
        String entry = entryOf(name);
        return entry == null ? data.get(name) : getValue(name, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String name, int row) {
        String entry = entryOf(name);
        if (entry == null) {
            return data.get(name);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row).get(name) : null;
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        String entry = entryOf(name);
        DynamicObject target = data;
        if (entry != null) {
            row = row < 0 ? getEntryCurrentRowIndex(entry) : row;
            target = getEntryEntity(entry).get(row);
        } else {
            row = 0;
        }
        DynamicProperty property = target.getDynamicObjectType().getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("no field " + name + " on " + type.getName());
        }
        Object newValue = convert(property, value);
        Object oldValue = target.get(name);
        if (oldValue instanceof DynamicObjectCollection) {
            oldValue = new DynamicObjectCollection(null, null, (DynamicObjectCollection) oldValue);
        }
        if (same(oldValue, newValue)) {
            return;
        }
        target.set(name, newValue);
        if (init == 0) {
            PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[]{new ChangeData(row, newValue, oldValue)});
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.propertyChanged(args);
            }
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(newRow(entryKey));
        renumber(rows);
        shiftRows(entryKey, rows.size() - 1, 1);
        fireAdded(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    /** On a tree entry the new row becomes the last child of parentRow, after its last descendant. */
    @Override
    public int insertEntryRow(String entryKey, int parentRow) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = newRow(entryKey);
        int position = parentRow;
        if (type.getProperty(entryKey) instanceof TreeEntryProp) {
            long parentId = rows.get(parentRow).getLong("id");
            Set<Long> family = new HashSet<>(Collections.singleton(parentId));
            position = parentRow + 1;
            while (position < rows.size() && family.contains(rows.get(position).getLong("pid"))) {
                family.add(rows.get(position++).getLong("id"));
            }
            row.set("pid", parentId);
        }
        rows.add(position, row);
        renumber(rows);
        shiftRows(entryKey, position, 1);
        fireAdded(entryKey, position);
        return position;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.remove(row);
        renumber(rows);
        shiftRows(entryKey, row, -1);
        if (getEntryCurrentRowIndex(entryKey) >= rows.size()) {
            currentRows.put(entryKey, Math.max(rows.size() - 1, 0));
        }
        AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(entryKey, row);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterDeleteRow(args);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        view.remapRows(entryKey, r -> -1);
    }

    /** The caller has already swapped the rows in the live collection; seq follows the new order. */
    @Override
    public void moveEntryRowDown(String entryKey, int row) {
        renumber(getEntryEntity(entryKey));
        view.remapRows(entryKey, r -> r == row ? row + 1 : r == row + 1 ? row : r);
        view.record("row " + row + " of " + entryKey + " moved down");
    }

    @Override
    public void updateCache() {
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** Host use: header fields as "field.x", entry rows as "entry.x[i]" indented by tree depth. */
    public void describe(Map<String, String> out) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (isEntry(p)) {
                DynamicObjectCollection rows = getEntryEntity(p.getName());
                Map<Long, Long> parents = new HashMap<>();
                for (DynamicObject row : rows) {
                    parents.put(row.getLong("id"), row.getLong("pid"));
                }
                for (int i = 0; i < rows.size(); i++) {
                    StringBuilder text = new StringBuilder();
                    for (Long pid = parents.get(rows.get(i).getLong("id")); pid != null && pid != 0L; pid = parents.get(pid)) {
                        text.append("  ");
                    }
                    for (IDataEntityProperty f : rows.get(i).getDynamicObjectType().getProperties()) {
                        String value = FormView.text(rows.get(i).get(f.getName()));
                        if (!value.isEmpty() && !"seq".equals(f.getName()) && !"long".equals(((DynamicProperty) f).getFieldType())) {
                            text.append(f.getName()).append('=').append(value).append(' ');
                        }
                    }
                    out.put("entry." + p.getName() + "[" + i + "]", text.toString().replaceAll("\\s+$", ""));
                }
            } else if (!"id".equals(p.getName())) {
                out.put("field." + p.getName(), FormView.text(data.get(p.getName())));
            }
        }
    }

    /** Converts a value to what a field of this type holds. */
    public static Object convert(DynamicProperty property, Object value) {
        if (property instanceof EntryProp) {
            DynamicObjectType itemType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
            DynamicObjectCollection rows = new DynamicObjectCollection(itemType, null);
            BasedataProp key = keyOf(itemType);
            Collection<?> items = value == null ? Collections.emptyList() : value instanceof Object[] ? Arrays.asList((Object[]) value)
                    : value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
            for (Object item : items) {
                if (item instanceof DynamicObject && ((DynamicObject) item).getDynamicObjectType() == itemType) {
                    item = ((DynamicObject) item).get(key.getName());
                }
                Object ref = convert(key, item);
                if (ref != null) {
                    rows.addNew().set(key.getName(), ref);
                }
            }
            return rows;
        }
        if (value == null || (value instanceof String && ((String) value).trim().isEmpty() && !"string".equals(property.getFieldType()))) {
            return null;
        }
        String text = value.toString().trim();
        switch (property.getFieldType()) {
            case "basedata":
                if (value instanceof DynamicObject) {
                    return value;
                }
                long id = DynamicObject.toLong(value);
                return id == 0L ? null : BusinessDataServiceHelper.loadSingle(id, ((BasedataProp) property).getBaseEntityId());
            case "string":
                return value.toString();
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(text);
            case "long":
                return DynamicObject.toLong(value);
            case "decimal":
                return new BigDecimal(text);
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(text) || "true".equalsIgnoreCase(text);
            case "date":
            case "datetime":
                return toDate(value);
            default:
                return value;
        }
    }

    /** A Date from a Date, epoch millis, or text yyyy-MM-dd[ HH:mm[:ss]]. */
    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        for (String format : DATE_FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format);
            parser.setLenient(false);
            try {
                return parser.parse(value.toString().trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        throw new IllegalArgumentException("not a date: " + value);
    }

    private static BasedataProp keyOf(DynamicObjectType itemType) {
        for (IDataEntityProperty p : itemType.getProperties()) {
            if (p instanceof BasedataProp) {
                return (BasedataProp) p;
            }
        }
        throw new IllegalStateException("no basedata key in " + itemType);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObjectCollection || b instanceof DynamicObjectCollection) {
            return ids(a).equals(ids(b));
        }
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            return DynamicObject.toLong(a) == DynamicObject.toLong(b);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a.equals(b);
    }

    private static List<Long> ids(Object rows) {
        List<Long> ids = new ArrayList<>();
        if (rows instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) rows) {
                ids.add(DynamicObject.toLong(row.get(keyOf(row.getDynamicObjectType()).getName())));
            }
        }
        return ids;
    }

    private static void applyDefaults(DynamicObject object) {
        for (IDataEntityProperty p : object.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                continue;
            }
            DynamicProperty property = (DynamicProperty) p;
            Object def = property.getMeta().get("default");
            Object value;
            if ("today".equals(def) || "monthstart".equals(def)) {
                Calendar day = Calendar.getInstance();
                day.set(Calendar.HOUR_OF_DAY, 0);
                day.set(Calendar.MINUTE, 0);
                day.set(Calendar.SECOND, 0);
                day.set(Calendar.MILLISECOND, 0);
                if ("monthstart".equals(def)) {
                    day.set(Calendar.DAY_OF_MONTH, 1);
                }
                value = day.getTime();
            } else if (def != null) {
                value = convert(property, def);
            } else {
                switch (property.getFieldType()) {
                    case "int":
                        value = 0;
                        break;
                    case "long":
                        value = 0L;
                        break;
                    case "decimal":
                        value = BigDecimal.ZERO;
                        break;
                    case "boolean":
                        value = Boolean.FALSE;
                        break;
                    default:
                        continue;
                }
            }
            object.set(p.getName(), value);
        }
    }

    private boolean isEntry(IDataEntityProperty p) {
        return p instanceof EntryProp && !"mulbasedata".equals(((EntryProp) p).getFieldType());
    }

    private DynamicObjectType itemType(String entryKey) {
        return ((EntryProp) type.getProperty(entryKey)).getDynamicCollectionItemPropertyType();
    }

    private DynamicObject newRow(String entryKey) {
        DynamicObject row = new DynamicObject(itemType(entryKey));
        applyDefaults(row);
        row.set("id", DB.genGlobalLongId());
        row.setParent(data);
        return row;
    }

    /** Row states follow rows inserted (delta 1) or deleted (delta -1) at a row. */
    private void shiftRows(String entryKey, int at, int delta) {
        view.remapRows(entryKey, r -> delta < 0 && r == at ? -1 : r >= at ? r + delta : r);
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    private void fireAdded(String entryKey, int row) {
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryKey, row);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterAddRow(args);
        }
    }
}
