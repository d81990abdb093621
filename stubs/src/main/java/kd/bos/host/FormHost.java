/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: the host's API over one open form: what a user does on it (edit a
 * field, click, toolbar item, select rows, F7 and pick, type into a basedata cell, tree node,
 * search, card row, list row and filter, remove from the selected-items box, operation, import,
 * close a child form with data, close the form), calls of the application's helpers on the form,
 * and everything the form shows (state()). The runner and the tests drive forms through it. Basedata values may be given as id, number or name.
 */
package kd.bos.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.PageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormHost {

    private final FormView view;
    /** Open F7 lists and the field and row they fill. */
    private final Map<FormShowParameter, Object[]> f7Targets = new IdentityHashMap<>();

    private FormHost(FormView view) {
        this.view = view;
    }

    /** The current user (name read from bos_user) and org of the request context. */
    public static void login(long userId, long orgId) {
        RequestContext context = RequestContext.get();
        context.setCurrUserId(userId);
        context.setOrgId(orgId);
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,name", new QFilter[]{new QFilter("id", "=", userId)});
        if (user != null) {
            context.setUserName(user.getString("name"));
        }
    }

    /** Opens a form by number with the caller's custom parameters; pk null opens a new record. */
    public static FormHost open(String formId, Map<String, Object> params, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        if (params != null) {
            parameter.getCustomParams().putAll(params);
        }
        if (pk != null) {
            parameter.setPkId(pk);
            parameter.setStatus(OperationStatus.EDIT);
        }
        return new FormHost(FormView.open(parameter, new FormView("parent")));
    }

    public FormView getView() {
        return view;
    }

    public DataModel getModel() {
        return view.getModel();
    }

    /** Everything the form shows, one line per key (see FormView.snapshot). */
    public Map<String, String> state() {
        return view.snapshot();
    }

    public Map<String, String> pageCache() {
        return ((PageCache) view.getPageCache()).asMap();
    }

    /** The user edits a field; row -1 means a header field or the entry's current row. */
    public void set(String field, Object value, int row) {
        if (refused(field, row)) {
            return;
        }
        focus(field, row);
        getModel().setValue(field, resolve(field, value), row);
    }

    /** The user clicks a control (label, button, panel, a cell's button when row >= 0). */
    public void click(String key, int row) {
        Control control = control(key);
        if (refused(key, row)) {
            return;
        }
        focus(key, row);
        control.click();
    }

    /** The user clicks a toolbar item. */
    public void item(String itemKey) {
        JSONObject toolbars = view.getSpec().getJSONObject("toolbars");
        for (String toolbar : toolbars == null ? new ArrayList<String>() : toolbars.keySet()) {
            if (toolbars.getJSONObject(toolbar).containsKey(itemKey)) {
                if (!refused(itemKey, -1)) {
                    ((Toolbar) control(toolbar)).clickItem(itemKey);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no toolbar item " + itemKey);
    }

    /** The user selects rows of an entry grid (none clears); the first becomes the current row. */
    public void select(String entryKey, int... rows) {
        EntryGrid grid = control(entryKey);
        checkRows(entryKey, rows);
        grid.selectRows(rows);
        if (rows.length > 0) {
            getModel().setEntryCurrentRowIndex(entryKey, rows[0]);
        }
    }

    /** The user opens the F7 list of a basedata field; null when a listener cancelled it. */
    public ListShowParameter f7(String field, int row) {
        BasedataEdit edit = control(field);
        if (refused(field, row)) {
            return null;
        }
        row = focus(field, row);
        ListShowParameter list = new ListShowParameter();
        list.setFormId(refOf(field));
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, getModel().propertyOf(field), list, null);
        edit.fireBeforeF7Select(event);
        if (event.isCancel()) {
            view.record("F7 list of " + field + " cancelled");
            return null;
        }
        if (event.getCustomQFilters() != null) {
            list.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        }
        f7Targets.put(list, new Object[]{field, row});
        view.showForm(list);
        return list;
    }

    /** The user picks rows (id, number, name or #index) in the open F7 list, which closes it. */
    public void pick(String... tokens) {
        ListShowParameter list = (ListShowParameter) lastChild();
        List<DynamicObject> rows = BillList.query(list.getFormId(), list.getListFilterParameter().getQFilters());
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        for (String token : tokens) {
            int index = indexOf(rows, token);
            if (index < 0) {
                throw new IllegalArgumentException(token + " is not offered in the list");
            }
            picked.add(new ListSelectedRow(rows.get(index).get("id"), index));
        }
        if (!list.isMultiSelect() && picked.size() > 1) {
            throw new IllegalArgumentException("the list is single-select");
        }
        closeChild(picked);
    }

    /** The user types a value into a basedata cell: beforeF7Select (getLookUpList), then set. */
    public void lookup(String field, int row, String token) {
        BasedataEdit edit = control(field);
        if (refused(field, row)) {
            return;
        }
        row = focus(field, row);
        ListShowParameter list = new ListShowParameter();
        list.setFormId(refOf(field));
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, getModel().propertyOf(field), list, "getLookUpList");
        edit.fireBeforeF7Select(event);
        if (event.isCancel()) {
            view.record("lookup of " + field + " cancelled");
            return;
        }
        List<DynamicObject> rows = BillList.query(list.getFormId(), event.getCustomQFilters());
        int index = indexOf(rows, token);
        if (index < 0) {
            view.record("lookup of " + field + ": nothing matches " + token);
            return;
        }
        getModel().setValue(field, rows.get(index).get("id"), row);
    }

    /** The user clicks a node (by id, or the first whose text starts with the given text). */
    public void node(String idOrText) {
        TreeView tree = firstControl("TreeView");
        TreeNode node = tree.findNode(idOrText);
        if (node == null) {
            throw new IllegalArgumentException("no tree node " + idOrText);
        }
        tree.focusNode(node);
        tree.treeNodeClick(node.getParentid(), node.getId());
    }

    public void search(String text) {
        ((Search) firstControl("Search")).enter(text);
    }

    /** The user clicks a card of the card entry. */
    public void card(int row) {
        CardEntry cards = firstControl("CardEntry");
        checkRows(cards.getEntryKey(), row);
        if (refused(cards.getKey(), -1)) {
            return;
        }
        getModel().setEntryCurrentRowIndex(cards.getEntryKey(), row);
        cards.clickRow(row);
    }

    /** The user ticks or unticks a row of a list. */
    public void listClick(String listKey, int row) {
        ((BillList) control(listKey)).clickRow(row);
    }

    /** The user filters a list by field, operator and value (field null clears the filter). */
    public void listFilter(String listKey, String field, String op, Object value) {
        ((BillList) control(listKey)).filter(field == null ? null : new QFilter(field, op, value));
    }

    /** The user removes one item (by value) from the selected-items box. */
    public void remove(String value) {
        ((F7SelectedList) firstControl("F7SelectedList")).remove(value);
    }

    public void removeAll() {
        ((F7SelectedList) firstControl("F7SelectedList")).remove(null);
    }

    public OperationResult operation(String operateKey, OperateOption option) {
        return view.invokeOperation(operateKey, option == null ? OperateOption.create() : option);
    }

    /**
     * Imports values: header fields by name, and entries as lists of row maps (a row may name its
     * "parent" row index in a tree entry). The values are written as data, without change events.
     */
    public void importData(Map<String, Object> data) {
        List<AbstractFormPlugin> plugins = view.getPlugins();
        plugins.forEach(p -> p.initImportData(new InitImportDataEventArgs(view)));
        plugins.forEach(p -> p.beforeImportData(new BeforeImportDataEventArgs(view)));
        plugins.forEach(p -> p.queryImportBasedata(new QueryImportBasedataEventArgs(view)));
        DataModel model = getModel();
        model.beginInit();
        try {
            for (Map.Entry<String, Object> value : data.entrySet()) {
                if (!"entry".equals(view.fieldType(value.getKey()))) {
                    model.setValue(value.getKey(), resolve(value.getKey(), value.getValue()));
                    continue;
                }
                for (Object item : (List<?>) value.getValue()) {
                    Map<?, ?> rowValues = (Map<?, ?>) item;
                    Object parent = rowValues.get("parent");
                    int row = parent == null ? model.createNewEntryRow(value.getKey())
                            : model.insertEntryRow(value.getKey(), Integer.parseInt(parent.toString()));
                    for (Map.Entry<?, ?> cell : rowValues.entrySet()) {
                        if (!"parent".equals(cell.getKey())) {
                            model.setValue(cell.getKey().toString(), resolve(cell.getKey().toString(), cell.getValue()), row);
                        }
                    }
                }
            }
        } finally {
            model.endInit();
        }
        plugins.forEach(p -> p.afterImportData(new ImportDataEventArgs(view)));
        view.record("imported " + data.keySet());
    }

    /**
     * The last child form opened closes with data: its close callback gets it; an F7 list
     * without one sets its field to the picked records.
     */
    public void closeChild(Object returnData) {
        FormShowParameter child = lastChild();
        view.getChildren().remove(child);
        Object[] target = f7Targets.remove(child);
        view.record("child form " + child.getFormId() + " closed" + (returnData == null ? "" : " with " + returnData));
        if (child.getCloseCallBack() != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(view, child.getCloseCallBack().getActionId(), returnData);
            child.getCloseCallBack().getPlugin().closedCallBack(event);
        } else if (target != null && returnData instanceof ListSelectedRowCollection && !((List<?>) returnData).isEmpty()) {
            List<Object> ids = new ArrayList<>();
            ((ListSelectedRowCollection) returnData).forEach(r -> ids.add(r.getPrimaryKeyValue()));
            String field = (String) target[0];
            getModel().setValue(field, "mulbasedata".equals(view.fieldType(field)) ? ids.toArray() : ids.get(0), (Integer) target[1]);
        }
    }

    /**
     * Calls a public static method of an application class (a simple class name is looked up in
     * the kd.fi.fcc packages) with JSON values converted to its parameter types; "@view" and
     * "@model" stand for this form. What it returns is recorded and returned.
     */
    public Object call(String classAndMethod, List<Object> args) {
        int dot = classAndMethod.lastIndexOf('.');
        String name = classAndMethod.substring(dot + 1);
        for (Method method : findClass(classAndMethod.substring(0, dot)).getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.size() && Modifier.isStatic(method.getModifiers())) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    Object arg = args.get(i);
                    values[i] = "@view".equals(arg) ? view : "@model".equals(arg) ? getModel()
                            : arg == null ? null : JSON.parseObject(JSON.toJSONString(arg), method.getGenericParameterTypes()[i]);
                }
                try {
                    Object result = method.invoke(null, values);
                    view.record(name + (method.getReturnType() == void.class ? " done"
                            : " returned " + JSON.toJSONStringWithDateFormat(result, "yyyy-MM-dd HH:mm:ss")));
                    return result;
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no static method " + classAndMethod + " with " + args.size() + " parameters");
    }

    private static Class<?> findClass(String name) {
        for (String pkg : new String[]{"", "kd.fi.fcc.formplugin.util.", "kd.fi.fcc.business.util.", "kd.fi.fcc.business.helper.", "kd.fi.fcc.common.utils."}) {
            try {
                return Class.forName(pkg + name);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new IllegalArgumentException("no class " + name);
    }

    /** The user closes the form. */
    public void close() {
        view.close();
    }

    /** Returned data typed as text: a JSON object (text dates become dates) or plain text. */
    public static Object returnData(String text) {
        if (!text.startsWith("{")) {
            return text.isEmpty() ? null : text;
        }
        JSONObject map = JSON.parseObject(text);
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (e.getValue() instanceof String && ((String) e.getValue()).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?")) {
                e.setValue(DataModel.toDate(e.getValue()));
            }
        }
        return map;
    }

    private <T extends Control> T control(String key) {
        T control = view.getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("no control " + key + " on " + view.getFormId());
        }
        return control;
    }

    private <T extends Control> T firstControl(String type) {
        JSONObject controls = view.getSpec().getJSONObject("controls");
        for (String key : controls.keySet()) {
            Object spec = controls.get(key);
            if (type.equals(spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : spec)) {
                return view.getControl(key);
            }
        }
        throw new IllegalArgumentException("no " + type + " on " + view.getFormId());
    }

    private FormShowParameter lastChild() {
        List<FormShowParameter> children = view.getChildren();
        if (children.isEmpty()) {
            throw new IllegalStateException("no child form is open");
        }
        return children.get(children.size() - 1);
    }

    /** A user can't act on what is hidden or locked: the refusal is recorded instead. */
    private boolean refused(String key, int row) {
        String entry = getModel().entryOf(key);
        int r = row >= 0 || entry == null ? row : getModel().getEntryCurrentRowIndex(entry);
        if (view.isVisible(key) && view.isEnabled(key, r)) {
            return false;
        }
        view.record("refused: " + key + (r >= 0 ? " on row " + r : "") + " is hidden or locked");
        return true;
    }

    /** Makes the row current in the entry of the field (or entry) key; returns the row used. */
    private int focus(String key, int row) {
        String entry = getModel().entryOf(key);
        entry = entry == null && "entry".equals(view.fieldType(key)) ? key : entry;
        if (entry == null) {
            return -1;
        }
        if (row >= 0) {
            getModel().setEntryCurrentRowIndex(entry, row);
        }
        checkRows(entry, getModel().getEntryCurrentRowIndex(entry));
        return getModel().getEntryCurrentRowIndex(entry);
    }

    private void checkRows(String entryKey, int... rows) {
        for (int row : rows) {
            if (row < 0 || row >= getModel().getEntryEntity(entryKey).size()) {
                throw new IllegalArgumentException(entryKey + " has no row " + row);
            }
        }
    }

    private String refOf(String field) {
        DynamicProperty property = getModel().propertyOf(field);
        return property.getMeta().getString("ref");
    }

    /** Basedata given as text (id, number or name; comma-separated for multi) becomes ids. */
    private Object resolve(String field, Object value) {
        String type = view.fieldType(field);
        if (!(value instanceof String) || type == null || !type.endsWith("basedata")) {
            return value;
        }
        List<DynamicObject> rows = BillList.query(refOf(field), null);
        List<Object> ids = new ArrayList<>();
        for (String token : ((String) value).split(",")) {
            int index = indexOf(rows, token.trim());
            if (index >= 0) {
                ids.add(rows.get(index).get("id"));
            } else if (!token.trim().isEmpty()) {
                ids.add(Long.valueOf(token.trim()));
            }
        }
        return "mulbasedata".equals(type) ? ids.toArray() : ids.isEmpty() ? null : ids.get(0);
    }

    /** The row matching a token: "#i" is the index, else the id, number or name. */
    private static int indexOf(List<DynamicObject> rows, String token) {
        if (token.startsWith("#")) {
            int index = Integer.parseInt(token.substring(1));
            return index < rows.size() ? index : -1;
        }
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (token.equals(String.valueOf(row.get("id"))) || token.equals(row.get("number")) || token.equals(row.get("name"))) {
                return i;
            }
        }
        return -1;
    }
}
