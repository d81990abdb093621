/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: loads, queries and saves entities through their metadata (EntityMetadataCache) on
 * the H2 database. A load reads the entity's rows with all fields, basedata as loaded records (one
 * instance per record and load), entries, sub-entries and multi-basedata rows. Filters are tested
 * on rows flattened along the entries and multi-basedata rows that the paths cross, as a SQL left
 * join would; a missing basedata counts as id 0 but as null for "is null".
 */
package kd.bos.orm;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Loads, queries and saves entities by reading every row of the entity's table with all its
 * entries, without a WHERE clause, and testing the filters and sorting in Java, whereas the
 * platform's ORM puts filters and ordering into the SQL it sends to the database.
 */
public final class ORM {

    private static final DBRoute ROUTE = DBRoute.of("fi");
    /** The value of a basedata path whose record is missing: id 0, yet null for "is null". */
    private static final Object MISSING = new Object();

    private ORM() {
    }

    /** The records with at least one flattened row passing every filter, all entries loaded. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<QFilter> tests = nonNull(filters);
        Set<String> paths = new LinkedHashSet<>();
        for (QFilter filter : tests) {
            filter.collectProperties(paths);
        }
        List<String> collections = collections(type, paths);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : read(type, null, null, new HashMap<>())) {
            for (Map<String, DynamicObject> row : flatten(record, collections)) {
                if (passes(tests, record, row)) {
                    result.add(record);
                    break;
                }
            }
        }
        List<Object[]> order = orderBy(orderBy);
        if (!order.isEmpty()) {
            Map<String, DynamicObject> none = Collections.emptyMap();
            result.sort((a, b) -> compareRows(order, a, none, b, none));
        }
        return result;
    }

    /** The record with that primary key, or null. */
    public static DynamicObject loadById(String entity, Object pk) {
        return resolve(entity, pk, new HashMap<>());
    }

    /** One row per passing flattened row, its fields named by the trimmed selected paths. */
    public static DataSet query(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<QFilter> tests = nonNull(filters);
        List<String> names = new ArrayList<>();
        for (String field : fields.split(",")) {
            if (!field.trim().isEmpty()) {
                names.add(field.trim());
            }
        }
        List<Object[]> order = orderBy(orderBy);
        Set<String> paths = new LinkedHashSet<>(names);
        for (QFilter filter : tests) {
            filter.collectProperties(paths);
        }
        for (Object[] key : order) {
            paths.add((String) key[0]);
        }
        List<String> collections = collections(type, paths);
        List<Object[]> matches = new ArrayList<>();
        for (DynamicObject record : read(type, null, null, new HashMap<>())) {
            for (Map<String, DynamicObject> row : flatten(record, collections)) {
                if (passes(tests, record, row)) {
                    matches.add(new Object[]{record, row});
                }
            }
        }
        if (!order.isEmpty()) {
            matches.sort(new Comparator<Object[]>() {
                @SuppressWarnings("unchecked")
                @Override
                public int compare(Object[] a, Object[] b) {
                    return compareRows(order, (DynamicObject) a[0], (Map<String, DynamicObject>) a[1],
                            (DynamicObject) b[0], (Map<String, DynamicObject>) b[1]);
                }
            });
        }
        List<Object[]> rows = new ArrayList<>(matches.size());
        for (Object[] match : matches) {
            Object[] values = new Object[names.size()];
            for (int i = 0; i < values.length; i++) {
                @SuppressWarnings("unchecked")
                Map<String, DynamicObject> row = (Map<String, DynamicObject>) match[1];
                values[i] = plain(value((DynamicObject) match[0], row, names.get(i)));
            }
            rows.add(values);
        }
        return new DataSet(names, rows);
    }

    /**
     * Stores a record: its header row is merged by primary key (a new id when it has none), and its
     * entry, sub-entry and multi-basedata rows are replaced (deleted by parent key, inserted again,
     * seq = 1-based position, new ids for rows without one).
     */
    public static void save(DynamicObject record) {
        DynamicObjectType type = record.getDynamicObjectType();
        JSONObject meta = type.getMeta();
        if (meta.getString("table") == null) {
            throw new IllegalArgumentException(type.getName() + " has no table");
        }
        if (DynamicObject.toLong(record.getPkValue()) == 0L) {
            record.set("id", DB.genGlobalLongId());
        }
        insert(type, record, null, null, true);
        deleteChildren(type, "?", new Object[]{record.getPkValue()});
        insertChildren(type, record);
    }

    // ---- filters and paths ----

    /** Tests the value of a path against an operator and a filter value. */
    public static boolean matches(Object actual, String cp, Object expected) {
        String op = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        if ("is null".equals(op)) {
            return actual == null || actual == MISSING;
        }
        if ("is not null".equals(op)) {
            return actual != null && actual != MISSING;
        }
        Object value = plain(actual);
        if (value == null) {
            return false;
        }
        if ("in".equals(op) || "not in".equals(op)) {
            boolean found = false;
            for (Object item : items(expected)) {
                Integer c = compare(value, plain(item));
                found |= c != null && c == 0;
            }
            return found == "in".equals(op);
        }
        if ("like".equals(op)) {
            String regex = ("\\Q" + expected + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
            return value.toString().matches(regex);
        }
        Integer c = compare(value, plain(expected));
        if (c == null) {
            return false;
        }
        switch (op) {
            case "=":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            default:
                throw new IllegalArgumentException("unsupported operator " + cp);
        }
    }

    /** Numbers by value, dates by time, the rest as text; null when either side is null or not comparable. */
    private static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        return a.toString().compareTo(b.toString());
    }

    /** A comparable value: basedata by id, a missing basedata as 0. */
    private static Object plain(Object value) {
        if (value == MISSING) {
            return 0L;
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static List<Object> items(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        return items;
    }

    private static List<QFilter> nonNull(QFilter[] filters) {
        List<QFilter> list = new ArrayList<>();
        for (int i = 0; filters != null && i < filters.length; i++) {
            if (filters[i] != null) {
                list.add(filters[i]);
            }
        }
        return list;
    }

    private static boolean passes(List<QFilter> tests, DynamicObject record, Map<String, DynamicObject> row) {
        for (QFilter filter : tests) {
            if (!filter.test(path -> value(record, row, path))) {
                return false;
            }
        }
        return true;
    }

    /** The collection paths (entries, multi-basedata) that the paths cross from the record, parents first. */
    private static List<String> collections(DynamicObjectType type, Collection<String> paths) {
        Set<String> found = new LinkedHashSet<>();
        for (String path : paths) {
            DynamicObjectType t = type;
            String prefix = null;
            for (String segment : path.trim().split("\\.")) {
                IDataEntityProperty p = t.getProperty(segment);
                if (!(p instanceof EntryProp)) {
                    break;
                }
                prefix = prefix == null ? segment : prefix + "." + segment;
                found.add(prefix);
                t = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            }
        }
        List<String> sorted = new ArrayList<>(found);
        sorted.sort(Comparator.comparingInt(s -> s.split("\\.").length));
        return sorted;
    }

    /** The record's rows along the collections: each maps a collection path to its row (null for none). */
    private static List<Map<String, DynamicObject>> flatten(DynamicObject record, List<String> collections) {
        List<Map<String, DynamicObject>> rows = new ArrayList<>();
        rows.add(new HashMap<>());
        for (String collection : collections) {
            int dot = collection.lastIndexOf('.');
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> row : rows) {
                DynamicObject owner = dot < 0 ? record : row.get(collection.substring(0, dot));
                List<DynamicObject> items = owner == null ? Collections.<DynamicObject>emptyList()
                        : owner.getDynamicObjectCollection(collection.substring(dot + 1));
                for (DynamicObject item : items) {
                    Map<String, DynamicObject> copy = new HashMap<>(row);
                    copy.put(collection, item);
                    next.add(copy);
                }
                if (items.isEmpty()) {
                    Map<String, DynamicObject> copy = new HashMap<>(row);
                    copy.put(collection, null);
                    next.add(copy);
                }
            }
            rows = next;
        }
        return rows;
    }

    /**
     * The value of a path on one flattened row: "org" and "org.id" and "org_id" give the id (MISSING
     * when there is no record), a multi-basedata path gives the id of its row's record, plain fields
     * their value, null past a missing row or record.
     */
    private static Object value(DynamicObject record, Map<String, DynamicObject> row, String path) {
        DynamicObjectType type = record.getDynamicObjectType();
        DynamicObject current = record;
        String prefix = null;
        boolean direct = true;
        boolean afterBasedata = false;
        String[] segments = path.trim().split("\\.");
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            boolean last = i == segments.length - 1;
            DynamicProperty p = type.getProperty(segment);
            if (p == null && segment.endsWith("_id")) {
                String base = segment.substring(0, segment.length() - 3);
                if (type.getProperty(base) instanceof BasedataProp) {
                    return idOf(current == null ? null : current.get(base));
                }
            }
            if (p == null) {
                throw new IllegalArgumentException("no field " + path + " in " + record.getDynamicObjectType().getName());
            }
            if (afterBasedata && "id".equals(segment)) {
                return idOf(current);
            }
            afterBasedata = false;
            if (p instanceof EntryProp) {
                prefix = prefix == null ? segment : prefix + "." + segment;
                current = current != null && direct ? row.get(prefix) : null;
                type = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                if (last && "mulbasedata".equals(p.getFieldType())) {
                    return idOf(current == null ? null : current.get(keyOf(p.getMeta())));
                }
            } else if (p instanceof BasedataProp) {
                Object ref = current == null ? null : current.get(segment);
                if (last) {
                    return idOf(ref);
                }
                current = ref instanceof DynamicObject ? (DynamicObject) ref : null;
                type = ((BasedataProp) p).getDynamicComplexPropertyType();
                direct = false;
                afterBasedata = true;
            } else {
                return current == null ? null : current.get(segment);
            }
        }
        return current;
    }

    private static Object idOf(Object ref) {
        Object id = ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        return DynamicObject.toLong(id) == 0L ? MISSING : id;
    }

    private static String keyOf(JSONObject fieldMeta) {
        return fieldMeta.getString("key") == null ? "fbasedataid" : fieldMeta.getString("key");
    }

    /** "f1 desc, f2" as {path, descending} pairs. */
    private static List<Object[]> orderBy(String orderBy) {
        List<Object[]> keys = new ArrayList<>();
        for (String part : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                keys.add(new Object[]{words[0], words.length > 1 && "desc".equalsIgnoreCase(words[1])});
            }
        }
        return keys;
    }

    private static int compareRows(List<Object[]> order, DynamicObject a, Map<String, DynamicObject> rowA,
                                   DynamicObject b, Map<String, DynamicObject> rowB) {
        for (Object[] key : order) {
            Object va = plain(value(a, rowA, (String) key[0]));
            Object vb = plain(value(b, rowB, (String) key[0]));
            // nulls first
            Integer c = va == null || vb == null ? Integer.valueOf((va == null ? 0 : 1) - (vb == null ? 0 : 1)) : compare(va, vb);
            if (c != null && c != 0) {
                return (Boolean) key[1] ? -c : c;
            }
        }
        return 0;
    }

    // ---- reading ----

    /** Reads records of a type (all, or those matching where), fills fields, basedata and collections. */
    private static List<DynamicObject> read(DynamicObjectType type, String where, Object[] params,
                                            Map<String, DynamicObject> loaded) {
        JSONObject meta = type.getMeta();
        String pk = meta.getString("pk");
        List<DynamicObject> records = new ArrayList<>();
        List<Row> rows = new ArrayList<>();
        String sql = "SELECT * FROM " + meta.getString("table") + (where == null ? "" : " WHERE " + where) + " ORDER BY " + pk;
        try (DataSet ds = DB.queryDataSet("ORM", ROUTE, sql, params)) {
            for (Row row : ds) {
                DynamicObject record = new DynamicObject(type);
                record.set("id", row.getLong(pk));
                // registered before its fields are filled, so references back to it share this instance
                loaded.put(type.getName() + "#" + record.getPkValue(), record);
                records.add(record);
                rows.add(row);
            }
        }
        for (int i = 0; i < records.size(); i++) {
            fill(records.get(i), rows.get(i), loaded);
        }
        readChildren(type, records, loaded);
        return records;
    }

    /** The loaded record of a basedata id: null for 0 or no row; shared within one load. */
    private static DynamicObject resolve(String entity, Object id, Map<String, DynamicObject> loaded) {
        long pk = DynamicObject.toLong(id);
        String key = entity + "#" + pk;
        if (pk == 0L || loaded.containsKey(key)) {
            return loaded.get(key);
        }
        loaded.put(key, null);
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> found = read(type, type.getMeta().getString("pk") + " = ?", new Object[]{pk}, loaded);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void fill(DynamicObject target, Row row, Map<String, DynamicObject> loaded) {
        for (IDataEntityProperty property : target.getDynamicObjectType().getProperties()) {
            DynamicProperty p = (DynamicProperty) property;
            if (p instanceof EntryProp || p.getColumn() == null) {
                continue;
            }
            Object raw = row.get(p.getColumn());
            if (p instanceof BasedataProp) {
                target.set(p.getName(), resolve(((BasedataProp) p).getBaseEntityId(), raw, loaded));
            } else {
                target.set(p.getName(), convert(raw, p.getFieldType()));
            }
        }
    }

    private static Object convert(Object raw, String fieldType) {
        if (raw == null) {
            return null;
        }
        switch (fieldType == null ? "" : fieldType) {
            case "long":
                return ((Number) raw).longValue();
            case "int":
                return ((Number) raw).intValue();
            case "boolean":
                return raw instanceof Boolean ? raw : ((Number) raw).intValue() != 0;
            case "date":
            case "datetime":
                return new Date(((Date) raw).getTime());
            case "decimal":
                return raw instanceof BigDecimal ? raw : new BigDecimal(raw.toString());
            case "string":
                return raw.toString();
            default:
                return raw;
        }
    }

    /** Reads the entry and multi-basedata rows of the owners, ordered by seq, then their own collections. */
    private static void readChildren(DynamicObjectType type, List<DynamicObject> owners, Map<String, DynamicObject> loaded) {
        if (owners.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> byId = new HashMap<>();
        for (DynamicObject owner : owners) {
            byId.put(DynamicObject.toLong(owner.getPkValue()), owner);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof EntryProp)) {
                continue;
            }
            DynamicObjectType itemType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
            JSONObject meta = itemType.getMeta();
            String fk = meta.getString("fk");
            String seq = meta.getString("seq");
            SqlBuilder sql = new SqlBuilder().append("SELECT * FROM " + meta.getString("table") + " WHERE")
                    .appendIn(fk, byId.keySet())
                    .append("ORDER BY " + (seq == null ? "" : seq + ", ") + meta.getString("pk"));
            List<DynamicObject> items = new ArrayList<>();
            try (DataSet ds = DB.queryDataSet("ORM", ROUTE, sql)) {
                for (Row row : ds) {
                    DynamicObject owner = byId.get(row.getLong(fk));
                    DynamicObject item = new DynamicObject(itemType);
                    item.setParent(owner);
                    fill(item, row, loaded);
                    owner.getDynamicObjectCollection(property.getName()).add(item);
                    items.add(item);
                }
            }
            readChildren(itemType, items, loaded);
        }
    }

    // ---- saving ----

    private static void insert(DynamicObjectType type, DynamicObject record, String fk, Object owner, boolean merge) {
        JSONObject meta = type.getMeta();
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (fk != null) {
            columns.add(fk);
            values.add(owner);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) property;
            if (p instanceof EntryProp || p.getColumn() == null) {
                continue;
            }
            Object value = record.get(p.getName());
            columns.add(p.getColumn());
            values.add(p instanceof BasedataProp ? DynamicObject.toLong(value) : plain(value));
        }
        String marks = String.join(",", Collections.nCopies(columns.size(), "?"));
        DB.update(ROUTE, (merge ? "MERGE INTO " : "INSERT INTO ") + meta.getString("table") + " (" + String.join(",", columns)
                + ")" + (merge ? " KEY (" + meta.getString("pk") + ")" : "") + " VALUES (" + marks + ")", values.toArray());
    }

    /** Deletes the collection rows (deepest first) whose parent key is among the ids that parentIds selects. */
    private static void deleteChildren(DynamicObjectType type, String parentIds, Object[] params) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                JSONObject meta = itemType.getMeta();
                String where = " WHERE " + meta.getString("fk") + " IN (" + parentIds + ")";
                deleteChildren(itemType, "SELECT " + meta.getString("pk") + " FROM " + meta.getString("table") + where, params);
                DB.update(ROUTE, "DELETE FROM " + meta.getString("table") + where, params);
            }
        }
    }

    private static void insertChildren(DynamicObjectType type, DynamicObject owner) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof EntryProp)) {
                continue;
            }
            DynamicObjectType itemType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
            String pkName = itemType.getProperties().get(0).getName();
            int position = 0;
            for (DynamicObject item : owner.getDynamicObjectCollection(property.getName())) {
                if (DynamicObject.toLong(item.get(pkName)) == 0L) {
                    item.set(pkName, DB.genGlobalLongId());
                }
                position++;
                if (itemType.getProperty("seq") != null) {
                    item.set("seq", position);
                }
                insert(itemType, item, itemType.getMeta().getString("fk"), owner.getPkValue(), false);
                insertChildren(itemType, item);
            }
        }
    }
}
