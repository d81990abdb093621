/*
 * Sets up the template-assignment form. The org list is limited to permitted organisations, and
 * the template list to enabled templates of the checkout type passed by the opener. Visible org
 * ids are cached as JSON in the page cache and as a list in AppCache 'orgs', keyed by the page. The
 * org list's filter handler compares that list with the rows actually shown and reselects orgs
 * from AppCache 'template' whenever they differ. beforeDoOperation reads the chosen org set from
 * page-cache key 'f7' and hands it to the operation with the selected template and the plan, and
 * afterDoOperation reports 'success' to the parent after an assign succeeds.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.ContextUtil;
import kd.fi.fcc.common.enums.OrgPermissionEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;

/**
 * @Description: 支用申领规则制定方案分配单据界面插件
 */
public class TemplateAssignFormPlugin extends AbstractFormPlugin {

	private static final Log log = LogFactory.getLog("kd.fi.fcc.formplugin.TemplateAssignFormPlugin");

	@Override
	public void afterCreateNewData(EventObject e) {
	    // Permission is checked against fcc_template_assign with the NEW permission item; if the
	    // user lacks all-org permission, the orgs from view 0 are cut down in place to the
	    // permitted ones.
	    HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "10",
							"fcc", "fcc_template_assign", OrgPermissionEnum.NEW.getValue());

	    List<Long> orgIds = CheckOutViewUtil.getAllLeaveOrgs(CheckOutViewUtil.getView(0L));
		if (!permOrgs.hasAllOrgPerm()) {
			List<Long> orgs = permOrgs.getHasPermOrgs();
			// 仅保留有权限的组织
			orgIds.retainAll(orgs);
		}
		// The org filter is applied before the template filter, and each refreshes its own list.
		setOrgFilter(orgIds);
		setTemplateFilter();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 绑定模板行点击事件
		BillList billList = this.getView().getControl("templatelist");
		billList.addListRowClickListener(new ListRowClickListener() {
			@Override
			public void listRowClick(ListRowClickEvent evt) {
				// 标记未切换模板，作为setFilter事件的判断
				TemplateAssignFormPlugin.this.getView().getPageCache().put("switchingTemplate", "false");
			}
		});

		// 绑定模板表格的过滤事件
		billList.addSetFilterListener(new SetFilterListener() {
			@Override
			public void setFilter(SetFilterEvent setFilterEvent) {
				List<QFilter> qFilters = setFilterEvent.getQFilters();
				// 按方案参数过滤可见模板
				qFilters.addAll(getTemplateFilters());
			}

		});

		// 绑定组织表格的过滤事件
		BillList orgList = this.getControl("orglist");
		orgList.addSetFilterListener(new SetFilterListener() {
			@Override
			public void setFilter(SetFilterEvent setFilterEvent) {
				List<QFilter> qFilters = setFilterEvent.getQFilters();
				// 获取分配组织，过滤可见组织
				List<Long> orgIds = getCacheOrgs();
				// Visible orgs are restricted to the page-cached ids on every filter event,
				// whatever else the user filters by.
				qFilters.add(new QFilter("id", "in", orgIds));
				// 判断是否已有选择模板
				IAppCache appCache = AppCache.get("fi_fcc_template");
				List<String> f7ValueList = appCache.get(getView().getPageId() + "template",List.class);
				// Without a cached org set there is nothing to reselect.
				if (null == f7ValueList || f7ValueList.size() == 0) {
					return;
				}
				// 判断当前列表组织与缓存组织是否一致
				List<Long> cachedOrgIds = appCache.get(getView().getPageId() + "orgs",List.class);
				List<Long> currentOrgIds = new ArrayList<>(cachedOrgIds.size());
				ListSelectedRowCollection currentListAllRowCollection = orgList.getCurrentListAllRowCollection();
				for (ListSelectedRow row : currentListAllRowCollection) {
					Long orgId = (Long) row.getPrimaryKeyValue();
					currentOrgIds.add(orgId);
				}
				// contains方法判断是否相等
				if (cachedOrgIds.containsAll(currentOrgIds) && currentOrgIds.containsAll(cachedOrgIds)) {
					return;
				}
				// Stores the newly shown ids so the next event over the same rows returns early.
				appCache.put(getView().getPageId() + "orgs", currentOrgIds);
				Set<Integer> selectRows = new HashSet<>(currentListAllRowCollection.size());
				for (ListSelectedRow row : currentListAllRowCollection) {
					String orgIdStr = row.getPrimaryKeyValue().toString();
					if (f7ValueList.contains(orgIdStr)) {
						selectRows.add(row.getRowKey());
					}
				}
				if(selectRows.size()>0){
					int[] selectRowArray = new int[selectRows.size()];
					int i = 0;
					for (Integer row : selectRows) {
						selectRowArray[i++] = row;
					}
					// 自动进行选择过滤前的组织
					appCache.put(getView().getPageId() + "isClick", false);
					orgList.selectRows(selectRowArray);
					appCache.remove(getView().getPageId() + "isClick");
				}
			}
		});
	}

	/**
	 * @apiNote 设置组织列表过滤条件并缓存可见组织
	 */
	private void setOrgFilter(List<Long> orgIds) {
		BillList orgList = this.getControl("orglist");
		FilterParameter param = orgList.getQueryFilterParameter();
		List<QFilter> filter = new ArrayList<>(1);
		filter.add(new QFilter("id", "in", orgIds));
		param.setQFilters(filter);
		// Ids are kept twice: as JSON in the page cache for getCacheOrgs, and as a list in
		// AppCache for the filter handler's comparison.
		this.getView().getPageCache().put("orgs", SerializationUtils.toJsonString(orgIds));
		// 组织可见数据缓存到AppCache 供多选界面进行过滤
		IAppCache appCache = AppCache.get("fi_fcc_template");
		appCache.put(this.getView().getPageId() + "orgs", orgIds);
		orgList.refresh();
	}

	/**
	 * @apiNote 获取分配组织
	 * @return 分配组织ID集合
	 */
	private List<Long> getCacheOrgs() {
		// Returns an empty list, never null, when nothing was cached.
		String orgsCache = this.getView().getPageCache().get("orgs");
		List<Long> orgList = new ArrayList<>(0);
		if (!StringUtils.isEmpty(orgsCache)) {
			orgList = SerializationUtils.fromJsonString(orgsCache, List.class);
		}
		return orgList;
	}

	/**
	 * @apiNote 更新模板可见性
	 */
	private void setTemplateFilter() {
		BillList templateList = this.getControl("templatelist");
		FilterParameter param = templateList.getQueryFilterParameter();
		param.setQFilters(getTemplateFilters());
		templateList.refresh();
	}

	/**
	 * @apiNote 根据单据参数进行设置过滤条件
	 * @return 数据过滤条件
	 */
	private List<QFilter> getTemplateFilters() {
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String method = (String) showParameter.getCustomParam("method");
		List<QFilter> filter = new ArrayList<>(1);
		// 方式为M时同时显示M和Y类型的模板
		if ("M".equals(method)) {
			filter.add(new QFilter("checkouttype", "in", new String[] { "M", "Y" }));
		} else {
			filter.add(new QFilter("checkouttype", "=", method));
		}
		filter.add(new QFilter("enable", "=", "1"));
		return filter;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// The operate key isn't checked, so every operation is cancelled with a tip when no org id
		// is cached under 'f7' or no template row is selected.
		super.beforeDoOperation(args);

		List<String> f7ValueList = new ArrayList<>(10);
		String f7Str = this.getView().getPageCache().get("f7");
		if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(f7Str)) {
			f7ValueList = SerializationUtils.fromJsonString(f7Str, List.class);
		}
		List<Long> orgIds = new ArrayList<>(f7ValueList.size());
		// Cached ids are strings, so each is parsed to Long; a missing or empty cache gives an
		// empty list and the first check cancels.
		for (String orgIdStr : f7ValueList) {
			orgIds.add(Long.valueOf(orgIdStr));
		}
		if (CollectionUtils.isEmpty(orgIds)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择组织后再分配。", "TemplateAssignFormPlugin_0", "fi-fcc-formplugin"));
			args.setCancel(true);
			return;
		}

		BillList templateList = this.getControl("templatelist");
		ListSelectedRowCollection templateSelectList = templateList.getSelectedRows();
		if (CollectionUtils.isEmpty(templateSelectList)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择方案后再分配。", "TemplateAssignFormPlugin_1", "fi-fcc-formplugin"));
			args.setCancel(true);
			return;
		}
		// Only the first selected template row is used, parsed from its string form.
		Long templateId = Long.valueOf( templateSelectList.get(0).toString());
		FormOperate formOp = (FormOperate) args.getSource();
		OperateOption op = formOp.getOption();
		// The operation receives the template id as text, the org ids as a JSON array, and the
		// opener's 'plan' custom parameter, which must be present.
		op.setVariableValue("template", templateId.toString());
		op.setVariableValue("org", SerializationUtils.toJsonString(orgIds));
		op.setVariableValue("plan", this.getView().getFormShowParameter().getCustomParam("plan").toString());
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String key = afterDoOperationEventArgs.getOperateKey();
		// Only a successful assign sends 'success' back to the parent view; other operations and
		// failed results send nothing.
		if ("assign".equals(key)) {
			OperationResult result = afterDoOperationEventArgs.getOperationResult();
			if (result.isSuccess()) {
				this.getView().returnDataToParent("success");
			}
		}
	}
}
