/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: a list of the records of an entity (from the form spec), queried
 * with its filter parameter, the user's own filter and what its SetFilter listeners add. Row keys
 * are positions 0..n-1; a new query keeps the selection only when it shows the same records.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillList extends Control {

    private final FilterParameter queryFilterParameter = new FilterParameter();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();
    private final TreeSet<Integer> selected = new TreeSet<>();
    private String entity;
    private QFilter userFilter;
    private boolean loaded;

    @Override
    public void init(String key, IFormView view, JSONObject spec) {
        super.init(key, view, spec);
        entity = spec.getString("entity");
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    /**
     * Re-queries the list. The client then fetches the new page, which runs the SetFilter
     * listeners a second time while the list already shows the new rows.
     */
    public void refresh() {
        query();
        query();
    }

    private void query() {
        List<QFilter> filters = new ArrayList<>(queryFilterParameter.getQFilters());
        if (userFilter != null) {
            filters.add(userFilter);
        }
        SetFilterEvent event = new SetFilterEvent(filters);
        for (SetFilterListener listener : setFilterListeners) {
            listener.setFilter(event);
        }
        List<Object> before = pks();
        rows.clear();
        rows.addAll(query(entity, filters));
        if (!pks().equals(before)) {
            selected.clear();
        }
        loaded = true;
    }

    /** The id, number and name (those the entity has) of its records matching the filters. */
    public static DynamicObjectCollection query(String entity, List<QFilter> filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        boolean numbered = type.getProperty("number") != null;
        String fields = "id" + (numbered ? ",number" : "") + (type.getProperty("name") != null ? ",name" : "");
        QFilter[] conditions = filters == null ? new QFilter[0] : filters.toArray(new QFilter[0]);
        return QueryServiceHelper.query(entity, fields, conditions, numbered ? "number" : "id");
    }

    private List<Object> pks() {
        List<Object> pks = new ArrayList<>();
        rows.forEach(row -> pks.add(row.get("id")));
        return pks;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            all.add(new ListSelectedRow(rows.get(i).get("id"), i));
        }
        return all;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection result = new ListSelectedRowCollection();
        for (int row : selected) {
            result.add(new ListSelectedRow(rows.get(row).get("id"), row));
        }
        return result;
    }

    public void clearSelection() {
        selected.clear();
    }

    /** Selects exactly these rows and fires listRowClick with row -1. */
    public void selectRows(int[] rowKeys) {
        selected.clear();
        for (int row : rowKeys) {
            if (row >= 0 && row < rows.size()) {
                selected.add(row);
            }
        }
        fireRowClick(-1);
    }

    /** Host use: a user ticks or unticks a row. */
    public void clickRow(int row) {
        if (row < 0 || row >= rows.size()) {
            throw new IllegalArgumentException("list " + key + " has no row " + row);
        }
        if (!selected.remove(row)) {
            selected.add(row);
        }
        fireRowClick(row);
    }

    /** Host use: the user filters the list (null clears it) and it queries again. */
    public void filter(QFilter filter) {
        userFilter = filter;
        refresh();
    }

    public boolean isLoaded() {
        return loaded;
    }

    private void fireRowClick(int row) {
        ListRowClickEvent event = new ListRowClickEvent(this, row);
        for (ListRowClickListener listener : rowClickListeners) {
            listener.listRowClick(event);
        }
    }

    @Override
    public void describe(Map<String, String> out) {
        if (userFilter != null) {
            out.put("list." + key + ".filter", userFilter.toString());
        }
        for (int i = 0; i < rows.size(); i++) {
            out.put("list." + key + "[" + i + "]", (selected.contains(i) ? "[x] " : "[ ] ") + rows.get(i).get("id") + " " + FormView.text(rows.get(i)));
        }
    }
}
