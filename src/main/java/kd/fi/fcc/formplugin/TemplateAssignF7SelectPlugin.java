/*
 * Keeps a running set of chosen organisation ids for one template while the org list is filtered
 * again and again, mirrors that set into the multi-select box, and clears it when the template
 * changes or the form closes. The set is a JSON list of id strings under page-cache key 'f7'. It
 * is copied to AppCache 'template', keyed by the page, so the org list's filter handler can
 * reselect rows after a re-query. Org row clicks merge into or prune the set, and removals from
 * the box shrink it. The 'switchingTemplate' and 'isClick' flags tell the click handler that a
 * selection change came from code rather than from the user.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description: 申领方案制定方案分配F7多选界面插件
 */
public class TemplateAssignF7SelectPlugin extends AbstractFormPlugin implements F7SelectedListRemoveListener, ListRowClickListener {

	/**
	 * One listRowClick serves both the template list and the org list, and this plugin also
	 * handles both single removal and remove-all on the select box.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 分配模板绑定事件，绑定多选框移除事件和清除事件
		F7SelectedList f7SelectedList = this.getControl("f7selectedlistap");
		f7SelectedList.addF7SelectedListRemoveListener(this);
		f7SelectedList.addF7SelectedListRemoveAllListener(this);
		// 绑定模板行点击事件
		BillList billList = this.getView().getControl("templatelist");
		billList.addListRowClickListener(this);
		// 绑定组织行点击事件
		BillList orgList = this.getControl("orglist");
		orgList.addListRowClickListener(this);
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		BillList orgList = this.getControl("orglist");
		BillList templateList = this.getControl("templatelist");
		// Both lists share this handler, so the event source picks the branch; a template click
		// resets every piece of org selection state and skips all org logic.
		if (evt.getSource().equals(templateList)) {
			// 点击模板时，将选择组织进行清除，多选框进行清除，F7映射集缓存清除
			this.getView().getPageCache().put("switchingTemplate", "true");
			orgList.clearSelection();
			List<ValueTextItem> f7List = new ArrayList<>(0);
			F7SelectedList f7SelectedList = this.getControl("f7selectedlistap");
			f7SelectedList.addItems(f7List);
			this.getView().getPageCache().remove("f7");
			IAppCache appCache = AppCache.get("fi_fcc_template");
			appCache.remove(this.getView().getPageId() + "template");
			appCache.remove(this.getView().getPageId() + "isClick");
			this.getView().getPageCache().remove("switchingTemplate");
			return;
		}
		// 判断是否正在切换模板，（切换过程中组织变化不能触发组织行点击事件）
		String switching = this.getView().getPageCache().get("switchingTemplate");
		if ("true".equals(switching)) {
			return;
		}
		IAppCache appCache = AppCache.get("fi_fcc_template");
		// 获取组织是否为人为点击触发，以下操作已做说明
		Boolean isClick = appCache.get(this.getView().getPageId() + "isClick", Boolean.class);
		// Only an explicit false stops processing; a missing flag counts as a user click, and the
		// flag is removed so it affects just this one event.
		if (null != isClick && !isClick) {
			appCache.remove(this.getView().getPageId() + "isClick");
			return;
		}
		// 获取用户所选组织
		ListSelectedRowCollection orgSelectList = orgList.getSelectedRows();
		List<Long> selectOrgIds = new ArrayList<>(orgSelectList.size());
		for (ListSelectedRow row : orgSelectList) {
			selectOrgIds.add(Long.valueOf(row.getPrimaryKeyValue().toString()));
		}
		// 获取列表所有组织
		ListSelectedRowCollection currentOrgList = orgList.getCurrentListAllRowCollection();
		List<Long> currentOrgIds = new ArrayList<>(currentOrgList.size());
		for (ListSelectedRow row : currentOrgList) {
			currentOrgIds.add(Long.valueOf(row.getPrimaryKeyValue().toString()));
		}
		// 获取缓存组织id
		List<String> f7ValueList = new ArrayList<>(orgSelectList.size());
		String f7Str = this.getView().getPageCache().get("f7");
		if (StringUtils.isNotEmpty(f7Str)) {
			f7ValueList = SerializationUtils.fromJsonString(f7Str, List.class);
		}
		int clickRow = evt.getRow();
		// clickRow值-1表示是选择过滤前组织后自动触发的组织行点击事件(见下面过滤组织事件)，
		// 此时模板所有组织是而缓存对应所有组织剔除本次当前查询的所有组织(用户在切换过滤组织前已从中选择过的)
		if (-1 == clickRow) {
			// Example: cache [1,2,5] with visible rows [1,2,3] leaves [5], keeping only orgs
			// outside the current list.
			for (Long orgId : currentOrgIds) {
				if (f7ValueList.contains(orgId.toString())) {
					// Ids are compared as strings because the cache is a JSON list of strings, and
					// passing a String makes remove drop that element, not an index.
					f7ValueList.remove(orgId.toString());
				}
			}
		} else {
			// 用户人为点击触发，取出缓存中属于过滤组织内的组织不属于本次查询的组织，即去掉界面已经进行界面反选的组织，再进行与本次查询选中的组织取并集
			List<Long> currentOrgIdsCopy = new ArrayList<>(currentOrgIds);
			currentOrgIdsCopy.removeAll(selectOrgIds);
			for (Long orgId : selectOrgIds) {
				if (!f7ValueList.contains(orgId.toString())) {
					f7ValueList.add(orgId.toString());
				}
			}
			for (Long orgId : currentOrgIdsCopy) {
				if (f7ValueList.contains(orgId.toString())) {
					f7ValueList.remove(orgId.toString());
				}
			}
		}
		List<ValueTextItem> f7List = new ArrayList<>(orgSelectList.size());
		List<Long> f7ValueLongList = new ArrayList<>(f7ValueList.size());
		for (String orgIdStr : f7ValueList) {
			f7ValueLongList.add(Long.valueOf(orgIdStr));
		}
		// Names come from bos_org in one query over the final id set, and the box lists them in
		// the query's row order, not in the order of f7ValueList.
		QFilter qFilter = new QFilter("id", "in", f7ValueLongList);
		try (
				DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org", "id,name", new QFilter[]{qFilter}, null);
		) {
			for (Row row : ds) {
				ValueTextItem item = new ValueTextItem(row.getString("id"), row.getString("name"));
				f7List.add(item);
			}
		}
		F7SelectedList f7SelectedList = this.getControl("f7selectedlistap");
		f7SelectedList.addItems(f7List);
		// Both caches are written after the box is filled; the org list's filter handler reads
		// 'template' to reselect rows once the list is re-queried.
		this.getView().getPageCache().put("f7", SerializationUtils.toJsonString(f7ValueList));
		appCache.put(this.getView().getPageId() + "template", f7ValueList);
		this.getView().updateView("f7selectedlistap");
	}

	/**
	 * @apiNote 实现F7SelectedListRemoveListener接口方法，已移除事件和清除事件
	 * @param e：事件参数
	 */
	public void RemoveClick(F7SelectedListRemoveEvent e) {
		BillList orgList = this.getControl("orglist");
		// The selection is cleared and then rebuilt from the remaining set, so the org list's
		// ticks match the box after a removal.
		orgList.clearSelection();
		// A non-null parameter carries the removed item's value; null is the remove-all case,
		// since this same listener is registered for remove-all.
		if (e.getParam() != null) {
			// 移除指定项
			String f7Str = this.getView().getPageCache().get("f7");
			if (StringUtils.isNotEmpty(f7Str)) {
				List<String> f7ValueList = SerializationUtils.fromJsonString(f7Str, List.class);
				f7ValueList.remove(e.getParam().toString());
				// 获取列表所有组织
				ListSelectedRowCollection currentListAllRowCollection = orgList.getCurrentListAllRowCollection();
				Set<Integer> selectRows = new HashSet<>(currentListAllRowCollection.size());
				for (ListSelectedRow row : currentListAllRowCollection) {
					String orgIdStr = row.getPrimaryKeyValue().toString();
					// Only rows in the current list can be reselected; ids outside it stay in the
					// set without a row.
					if (f7ValueList.contains(orgIdStr)) {
						selectRows.add(row.getRowKey());
					}
				}
				int[] selectRowArray = new int[selectRows.size()];
				int i = 0;
				for (Integer row : selectRows) {
					selectRowArray[i++] = row;
				}
				// 自动选择不是人为点击
				AppCache.get("fi_fcc_template").put(this.getView().getPageId() + "isClick", false);
				orgList.selectRows(selectRowArray);
				AppCache.get("fi_fcc_template").remove(this.getView().getPageId() + "isClick");
				this.getView().getPageCache().put("f7", SerializationUtils.toJsonString(f7ValueList));
				IAppCache appCache = AppCache.get("fi_fcc_template");
				appCache.put(this.getView().getPageId() + "template", f7ValueList);
				this.getView().updateView("f7selectedlistap");
			}
		} else {
			// 移除全部项 清空本地存储
			this.getView().getPageCache().remove("f7");
			IAppCache appCache = AppCache.get("fi_fcc_template");
			appCache.remove(this.getView().getPageId() + "template");
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// This page's app-cache keys, its org set, the 'isClick' flag and the shown orgs, are
		// released on close.
		IAppCache appCache = AppCache.get("fi_fcc_template");
		appCache.remove(this.getView().getPageId() + "template");
		appCache.remove(this.getView().getPageId() + "isClick");
		appCache.remove(this.getView().getPageId() + "orgs");
	}
}
