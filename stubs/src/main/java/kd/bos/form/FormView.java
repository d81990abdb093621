/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: the stand-in host's view of an open form. It is built from
 * forms/<formId>.json (model entity, plug-ins, controls, toolbars with their operations, the fields
 * an operation sets, lists), runs the plug-ins' events, and records what they set (visibility,
 * enabled state, control metadata, notifications, child forms, operations) so the host can show it.
 * "panels" names the controls inside a panel: they are hidden with it. A view made with
 * FormView(String) is a parent that only records what is invoked on it.
 */
package kd.bos.form;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.IntUnaryOperator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
            "kd.bos.form.cardentry.", "kd.bos.list."};

    private final String formId;
    private final JSONObject spec;
    private final FormShowParameter showParameter;
    private final IFormView parentView;
    private final DataModel model;
    private final PageCache pageCache = new PageCache();
    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new TreeMap<>();
    private final Map<String, Boolean> enabled = new TreeMap<>();
    private final Map<String, Map<String, Object>> metadata = new TreeMap<>();
    private final List<String> events = new ArrayList<>();
    private final List<FormShowParameter> children = new ArrayList<>();

    /** A parent view that only records what is invoked on it. */
    public FormView(String name) {
        this(name, new JSONObject(), new FormShowParameter(), null);
    }

    private FormView(String formId, JSONObject spec, FormShowParameter showParameter, IFormView parentView) {
        this.formId = formId;
        this.spec = spec;
        this.showParameter = showParameter;
        this.parentView = parentView;
        String entity = spec.getString("entity");
        this.model = entity == null ? null : new DataModel(EntityMetadataCache.getDataEntityType(entity), this);
    }

    /**
     * Opens the form named by the parameter: plug-ins are created and get initialize, then
     * registerListener; then afterCreateNewData on a new record, or the record with the
     * parameter's pk is loaded; then afterBindData; lists not loaded yet then query.
     */
    public static FormView open(FormShowParameter parameter, IFormView parent) {
        FormView view = new FormView(parameter.getFormId(), readSpec(parameter.getFormId()), parameter, parent);
        for (Object name : view.spec.getJSONArray("plugins")) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name.toString()).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
        EventObject event = new EventObject(view);
        view.plugins.forEach(AbstractFormPlugin::initialize);
        view.plugins.forEach(p -> p.registerListener(event));
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk == null) {
            view.model.createNewData();
            view.plugins.forEach(p -> p.afterCreateNewData(event));
        } else {
            view.model.load(pk);
        }
        view.plugins.forEach(p -> p.afterBindData(event));
        JSONObject lists = view.spec.getJSONObject("lists");
        if (lists != null) {
            for (String key : lists.keySet()) {
                BillList list = view.getControl(key);
                if (!list.isLoaded()) {
                    list.refresh();
                }
            }
        }
        return view;
    }

    private static JSONObject readSpec(String formId) {
        JSONObject spec = EntityMetadataCache.readJson("forms", formId);
        if (spec == null) {
            throw new IllegalArgumentException("no form " + formId + " (forms/" + formId + ".json)");
        }
        return spec;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null && model != null) {
            JSONObject controlSpec = controlSpec(key);
            if (controlSpec != null) {
                control = createControl(controlSpec.getString("type"));
                control.init(key, this, controlSpec);
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    /** A control's spec from "controls", "lists" or "toolbars", else derived from the model field. */
    private JSONObject controlSpec(String key) {
        JSONObject result = new JSONObject();
        JSONObject declared = spec.getJSONObject("controls");
        Object value = declared == null ? null : declared.get(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        String type = (String) value;
        if (type == null && spec.getJSONObject("lists") != null && spec.getJSONObject("lists").containsKey(key)) {
            type = "BillList";
            result.put("entity", spec.getJSONObject("lists").getString(key));
        } else if (type == null && spec.getJSONObject("toolbars") != null && spec.getJSONObject("toolbars").containsKey(key)) {
            type = "Toolbar";
            result.put("items", spec.getJSONObject("toolbars").getJSONObject(key));
        } else if (type == null) {
            DynamicProperty property = model.propertyOf(key);
            if (property == null) {
                return null;
            }
            String fieldType = property.getFieldType();
            type = property instanceof TreeEntryProp ? "TreeEntryGrid" : "entry".equals(fieldType) ? "EntryGrid"
                    : fieldType.endsWith("basedata") ? "BasedataEdit" : "date".equals(fieldType) ? "DateEdit"
                    : "datetime".equals(fieldType) ? "DateTimeEdit" : "TextEdit";
        }
        result.put("type", type);
        return result;
    }

    private static Control createControl(String type) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // look in the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("unknown control type " + type);
    }

    @Override
    public DataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, value);
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        showParameter.setStatus(status);
    }

    /**
     * With a model present this does nothing, and only a recording-only parent logs the call; the
     * platform's updateView sends the field's current value to the client.
     */
    @Override
    public void updateView(String key) {
        if (model == null) {
            record("updateView " + key);
        }
    }

    @Override
    public void updateView(String key, int row) {
        if (model == null) {
            record("updateView " + key + " row " + row);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> properties) {
        metadata.computeIfAbsent(key, k -> new TreeMap<>()).putAll(properties);
    }

    /**
     * The message is only appended to the event lines that snapshot prints; the platform shows it
     * to the user as a tip.
     */
    @Override
    public void showTipNotification(String message) {
        record("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error: " + message);
    }

    /**
     * No child view is built and none of the child's plug-ins run; the parameter is only kept for
     * snapshot, while the platform opens the form.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        children.add(parameter);
        record("opened child form " + parameter.getFormId());
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * beforeDoOperation (cancel stops), the operation (newentry appends a row to the form's tree
     * entry, save stores the record, refresh reloads it and runs afterBindData, one listed under
     * "operations" sets the fields given there and stores the record, the others change nothing
     * here), then afterDoOperation with a successful result.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        // The result stays successful for every operation that is not cancelled, because nothing
        // here sets it to false after that point; in the platform, validation or save failures
        // make it unsuccessful.
        OperationResult result = new OperationResult();
        if (model == null) {
            record("operation " + operateKey + " " + option.getVariables());
            return result;
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(operateKey, option));
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            record("operation " + operateKey + " cancelled");
            result.setSuccess(false);
            return result;
        }
        record("operation " + operateKey + (option.getVariables().isEmpty() ? "" : " " + option.getVariables()));
        boolean stored = model.getDataEntityType().getMeta().containsKey("table");
        if ("newentry".equals(operateKey)) {
            for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
                if (p instanceof TreeEntryProp) {
                    model.setEntryCurrentRowIndex(p.getName(), model.createNewEntryRow(p.getName()));
                    break;
                }
            }
        } else if ("save".equals(operateKey) && stored) {
            SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
        } else if ("refresh".equals(operateKey)) {
            DynamicObject fresh = stored ? BusinessDataServiceHelper.loadSingle(model.getDataEntity().getPkValue(), formEntity()) : null;
            if (fresh != null) {
                model.setDataEntity(fresh);
            }
            EventObject event = new EventObject(this);
            plugins.forEach(p -> p.afterBindData(event));
        }
        JSONObject operations = spec.getJSONObject("operations");
        JSONObject fieldValues = operations == null ? null : operations.getJSONObject(operateKey);
        if (fieldValues != null) {
            model.beginInit();
            fieldValues.forEach(model::setValue);
            model.endInit();
            if (stored) {
                SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, operateKey, result);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    private String formEntity() {
        return model.getDataEntityType().getName();
    }

    /**
     * The data is only logged as text on the parent, or on this view when the parent is not a
     * FormView; in the platform it is handed to the parent's close callback when this form closes.
     */
    @Override
    public void returnDataToParent(Object data) {
        (parentView instanceof FormView ? (FormView) parentView : this).record("data returned by " + formId + ": " + text(data));
    }

    @Override
    public void sendFormAction(IFormView view) {
        if (view instanceof FormView) {
            ((FormView) view).record("form actions sent by " + formId);
        }
    }

    /** Closing the form: beforeClosed on each plug-in. */
    public void close() {
        // Only beforeClosed runs here: the parameter stays in the parent's children and no close
        // callback reaches the parent, unlike the platform, which calls the parent's
        // closedCallBack after closing.
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(event));
        record("form closed");
    }

    public String getFormId() {
        return formId;
    }

    public JSONObject getSpec() {
        return spec;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** Child forms shown and not closed yet, oldest first. */
    public List<FormShowParameter> getChildren() {
        return children;
    }

    /** Adds a line to what this form reports (notifications, operations, child forms...). */
    public void record(String event) {
        events.add(event);
    }

    /** Hidden when hidden itself or inside a hidden panel (the spec's "panels": {panel: [keys]}). */
    public boolean isVisible(String key) {
        if (Boolean.FALSE.equals(visible.get(key))) {
            return false;
        }
        JSONObject panels = spec.getJSONObject("panels");
        for (String panel : panels == null ? new ArrayList<String>() : panels.keySet()) {
            if (panels.getJSONArray(panel).contains(key)) {
                return isVisible(panel);
            }
        }
        return true;
    }

    /** Whether a user may edit or click: not locked for the row, the field or the whole form. */
    public boolean isEnabled(String key, int row) {
        Boolean cell = row < 0 ? null : enabled.get(key + "#" + row);
        if (cell != null) {
            return cell;
        }
        boolean field = model.entryOf(key) != null || model.getDataEntityType().getProperty(key) != null;
        return !Boolean.FALSE.equals(enabled.get(key)) && !(field && showParameter.getStatus() == OperationStatus.VIEW);
    }

    /** Row states (cell locks, grid state) follow their rows; map gives new indexes, -1 for gone. */
    public void remapRows(String entryKey, IntUnaryOperator map) {
        Map<String, Boolean> moved = new TreeMap<>();
        for (String key : new ArrayList<>(enabled.keySet())) {
            int hash = key.indexOf('#');
            if (hash > 0 && entryKey.equals(model.entryOf(key.substring(0, hash)))) {
                Boolean value = enabled.remove(key);
                int row = map.applyAsInt(Integer.parseInt(key.substring(hash + 1)));
                if (row >= 0) {
                    moved.put(key.substring(0, hash) + "#" + row, value);
                }
            }
        }
        enabled.putAll(moved);
        if (controls.get(entryKey) instanceof EntryGrid) {
            ((EntryGrid) controls.get(entryKey)).remapRows(map);
        }
    }

    /** Everything the form shows, one line per key; the host prints what changes. */
    public Map<String, String> snapshot() {
        Map<String, String> out = new LinkedHashMap<>();
        out.put("status", String.valueOf(showParameter.getStatus()));
        model.describe(out);
        for (Control control : controls.values()) {
            control.describe(out);
        }
        visible.forEach((k, v) -> out.put("visible." + k, String.valueOf(v)));
        Map<Integer, Map<Boolean, List<String>>> cells = new TreeMap<>();
        enabled.forEach((k, v) -> {
            int hash = k.indexOf('#');
            if (hash < 0) {
                out.put("enabled." + k, String.valueOf(v));
            } else {
                cells.computeIfAbsent(Integer.valueOf(k.substring(hash + 1)), r -> new TreeMap<>())
                        .computeIfAbsent(v, b -> new ArrayList<>()).add(k.substring(0, hash));
            }
        });
        cells.forEach((row, byState) -> byState.forEach((v, keys) ->
                out.put("cells[" + row + "]." + (v ? "enabled" : "locked"), String.join(",", keys))));
        metadata.forEach((k, v) -> out.put("style." + k, String.valueOf(v)));
        for (int i = 0; i < children.size(); i++) {
            describeChild(out, "child" + i, children.get(i));
        }
        for (int i = 0; i < events.size(); i++) {
            out.put("event" + (i + 1), events.get(i));
        }
        if (parentView instanceof FormView) {
            List<String> parentEvents = ((FormView) parentView).events;
            for (int i = 0; i < parentEvents.size(); i++) {
                out.put("parent.event" + (i + 1), parentEvents.get(i));
            }
        }
        return out;
    }

    private static void describeChild(Map<String, String> out, String key, FormShowParameter child) {
        StringBuilder text = new StringBuilder(child.getFormId());
        List<String> rows = new ArrayList<>();
        if (child instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) child;
            text.append(list.isMultiSelect() ? " list, multi-select" : " list, single-select")
                    .append(", filters ").append(list.getListFilterParameter().getQFilters());
            for (DynamicObject row : BillList.query(child.getFormId(), list.getListFilterParameter().getQFilters())) {
                rows.add(row.get("id") + " " + text(row));
            }
        }
        if (child instanceof BillShowParameter) {
            text.append(", pk ").append(((BillShowParameter) child).getPkId()).append(", ").append(((BillShowParameter) child).getBillStatus());
        }
        if (child.getOpenStyle().getShowType() != null) {
            text.append(", ").append(child.getOpenStyle().getShowType());
        }
        if (child.getCloseCallBack() != null) {
            text.append(", callback ").append(child.getCloseCallBack().getActionId());
        }
        if (!child.getCustomParams().isEmpty()) {
            text.append(", params ").append(JSON.toJSONStringWithDateFormat(child.getCustomParams(), "yyyy-MM-dd HH:mm:ss"));
        }
        out.put(key, text.toString());
        for (int i = 0; i < rows.size(); i++) {
            out.put(key + ".row[" + i + "]", rows.get(i));
        }
    }

    /** Display text of a value: basedata by name (else number, else id), dates without midnight. */
    public static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObjectCollection) {
            List<String> parts = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                    if (p instanceof BasedataProp) {
                        parts.add(text(row.get(p.getName())));
                    }
                }
            }
            return parts.isEmpty() ? "" : parts.toString();
        }
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            for (String field : new String[]{"name", "number"}) {
                if (object.containsProperty(field) && object.get(field) != null) {
                    return object.getString(field);
                }
            }
            return String.valueOf(object.getPkValue());
        }
        if (value instanceof Date) {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        }
        return value.toString();
    }

    /** The type of a field on this form's model, for the host: entry, basedata, date, ... */
    public String fieldType(String key) {
        DynamicProperty property = model.propertyOf(key);
        return property == null ? null : property instanceof EntryProp && !"mulbasedata".equals(property.getFieldType()) ? "entry" : property.getFieldType();
    }
}
