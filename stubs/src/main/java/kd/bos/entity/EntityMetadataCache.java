/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry): reads the metadata of an
 * entity or form, metadata/<name>.json on the class path (plain JSON, see README), and builds its
 * record type. A form file may name a "base" form whose metadata it takes over under its own name.
 */
package kd.bos.entity;

import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TreeEntryProp;

public class EntityMetadataCache {

    private static final Map<String, JSONObject> METAS = new ConcurrentHashMap<>();
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /** The metadata of an entity or form; null when there is no such file. */
    public static JSONObject getMeta(String name) {
        JSONObject meta = METAS.get(name);
        if (meta == null) {
            meta = readJson("metadata", name);
            if (meta == null) {
                return null;
            }
            meta.put("name", name);
            METAS.put(name, meta);
        }
        return meta;
    }

    public static boolean exists(String name) {
        return getMeta(name) != null;
    }

    public static DynamicObjectType getDataEntityType(String name) {
        DynamicObjectType type = TYPES.get(name);
        if (type == null) {
            JSONObject meta = getMeta(name);
            if (meta == null) {
                throw new IllegalArgumentException("no metadata for entity " + name);
            }
            type = new DynamicObjectType(name, meta);
            // registered before its fields are built, so a field referring to its own entity finds it
            TYPES.put(name, type);
            build(type, meta, false);
        }
        return type;
    }

    private static void build(DynamicObjectType type, JSONObject meta, boolean entry) {
        JSONObject pkMeta = new JSONObject();
        pkMeta.put("type", "long");
        type.addProperty(new DynamicProperty("id", "long", meta.getString("pk"), pkMeta));
        if (entry) {
            type.addProperty(new DynamicProperty("seq", "int", meta.getString("seq"), new JSONObject()));
            if (meta.getBooleanValue("tree")) {
                type.addProperty(new DynamicProperty("pid", "long", meta.getString("pidColumn"), new JSONObject()));
            }
        }
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                type.addProperty(createProperty(field.getKey(), (JSONObject) field.getValue()));
            }
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                JSONObject entryMeta = (JSONObject) e.getValue();
                DynamicObjectType itemType = new DynamicObjectType(e.getKey(), entryMeta);
                build(itemType, entryMeta, true);
                type.addProperty(entryMeta.getBooleanValue("tree")
                        ? new TreeEntryProp(e.getKey(), entryMeta, itemType)
                        : new EntryProp(e.getKey(), "entry", entryMeta, itemType));
            }
        }
    }

    private static DynamicProperty createProperty(String name, JSONObject fieldMeta) {
        String fieldType = fieldMeta.getString("type");
        if ("basedata".equals(fieldType)) {
            return new BasedataProp(name, fieldType, fieldMeta.getString("column"), fieldMeta);
        }
        if ("mulbasedata".equals(fieldType)) {
            // each row holds one referenced record under the key field (fbasedataid by default)
            DynamicObjectType itemType = new DynamicObjectType(name, fieldMeta);
            itemType.addProperty(new DynamicProperty("pkid", "long", fieldMeta.getString("pk"), new JSONObject()));
            String key = fieldMeta.getString("key") == null ? "fbasedataid" : fieldMeta.getString("key");
            itemType.addProperty(new BasedataProp(key, "basedata", fieldMeta.getString("column"), fieldMeta));
            return new EntryProp(name, fieldType, fieldMeta, itemType);
        }
        return new DynamicProperty(name, fieldType, fieldMeta.getString("column"), fieldMeta);
    }

    /**
     * Reads <folder>/<name>.json from the class path (fields in file order); a "base" key names a
     * file of the same folder whose content it takes over. Null when there is no such file.
     */
    public static JSONObject readJson(String folder, String name) {
        InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(folder + "/" + name + ".json");
        if (in == null) {
            return null;
        }
        JSONObject json;
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            json = JSON.parseObject(scanner.useDelimiter("\\A").next(), Feature.OrderedField);
        }
        if (json.containsKey("base")) {
            JSONObject merged = readJson(folder, json.getString("base"));
            merged.putAll(json);
            merged.remove("base");
            return merged;
        }
        return json;
    }
}
