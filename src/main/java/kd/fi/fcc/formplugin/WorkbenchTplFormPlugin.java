/*
 * Drives a closing-task workbench form: it resolves a checkout plan from the caller's custom
 * parameters or the search fields, builds an organization tree for that plan, and loads the
 * released flow details of the clicked node and its descendants into the task tree entry. Status
 * labels, business-application card rows, two statistics tabs and a pager all re-run the same
 * detail load with different filters. State shared between handlers lives in the page cache, such
 * as focusNodeId, treenode, allNodeIds, filterStatus, cardFilterStatus, tab, the showDetail* call
 * arguments, totalpage and init. initialize must run before registerListener, and initAcctOrgTree
 * must have cached the tree before search or tab switches can act.
 */
package kd.fi.fcc.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.RadioEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fcc.business.util.FccWorkbenchDataUtil;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.CheckoutPlanStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;
import kd.fi.fcc.formplugin.util.WorkBenchFormUtils;
import kd.fi.fcc.formplugin.util.WorkBenchTreeUtils;

/**
 * 工作台模板表单插件
 */
public class WorkbenchTplFormPlugin extends AbstractFormPlugin implements SearchEnterListener, TreeNodeClickListener, RowClickEventListener {
    /**
     * 上一页
     */
    public static final String BUTTON_LASTPAGE = "button_lastpage";
    /**
     * 下一页
     */
    public static final String BUTTON_NEXTPAGE = "button_nextpage";
    /**
     * 跳转第几页控件
     */
    public static final String CURRENTPAGE = "currentpage";
    /**
     * 总页数控件
     */
    public static final String TOTALPAGE = "totalpage";
    /**
     * 每页条数控件
     */
    public static final String PAGESIZE = "pagesize";
    private static Log logger = LogFactory.getLog(WorkbenchTplFormPlugin.class);
    /**
     * Tree control looked up once in initialize and reused by every handler; it is null until
     * initialize runs, which is why registerListener can only attach its listener afterwards.
     */
    private TreeView orgTree;
    private static final String CHECK_METHOD = "checkmethod";
    private static final String DAY_CHECK = "day_check";
    private static final String MONTH_CHECK = "month_check";
    private static final String DATE_SEARCH = "date";
    private static final String MONTH_SEARCH = "month";
    public static final String ORG = "org";
    public static final String TASKTYPESTR = "tasktype";
    private static final String EXPLAIN = "checkoutexplain";
    public static final String DELAYSTATUS = "isdelay";
    public static final String PRETASKSTATUS = "pretaskstatus";
    public static final String EXCUTOR = "executor";
    public static final String PlanExecutionTor = "planexecutiontor";
    public static final String ATTACHMENT = "attachment";
    public static final String STARTDAYTIME = "startdaytime";
    public static final String ENDDAYTIME = "enddaytime";
    private static final String TASK_ENTRY = "treeentryentity";
    private static final String LAB_NOT_START = "label_notstart_data";
    private static final String LAB_DOING = "label_doing_data";
    private static final String LAB_DONE = "label_done_data";
    private static final String LAB_FAILED = "label_failed_data";
    private static final String LAB_DELAY = "label_delay_data";
    private static final String LAB_WARN = "label_warn_data";
    private static final String CHECKOUTPLAN = "checkoutplan";
    private static final String LAB_CHECKPLANNAME = "label_checkplanname";
    private static final String LAB_CHECKPLANNUM = "label_checkplannum";
    private static final String BIZSYSTEM = "bizsystem";
    private static final String VECTORAP = "vectorap";
    private static final String VECTORAP1 = "vectorap1";
    private static final String FLEXPANELAP17 = "flexpanelap17";
    private static final String FLEXPANELAP18 = "flexpanelap18";
    public static final String CHECKOUTFLOW_ID = "checkoutflowid";
    private static final String PERSON_WORKBENCH = "fcc_workbench_person";
    private static final String REFRESH_BTN = "refresh";
    /**
     * Task type value that marks a task-set row; showDetail hides the jump-to-business-document
     * operation on every shown row whose task number carries this type.
     */
    private static final String TASKSET = "1";
    /**
     * Comma-separated keys of the two statistics panels; showTabStats makes exactly one of them
     * visible and stores it as the 'tab' page-cache entry that treeNodeClick branches on.
     */
    private static final String tabArray = "flexpanelap9,flexpanelap23";
    /**
     * Tab panels paired by position with iconArray: FLEXPANELAP17 with VECTORAP opens the
     * flexpanelap23 panel, and FLEXPANELAP18 with VECTORAP1 opens flexpanelap9, as wired in click.
     */
    private static final String flexArray = FLEXPANELAP17 + "," + FLEXPANELAP18;
    private static final String iconArray = VECTORAP + "," + VECTORAP1;
    private static final String PROCESS_BARAP = "progressbarap";
    private static final String CARD_ENTRY = "cardentry";

    @Override
    public void initialize() {
        super.initialize();
        // Cached in a field because registerListener, which runs after initialize, attaches the
        // node click listener to this control, and later handlers focus and rebuild it.
        orgTree = this.getView().getControl("treeviewap");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        orgTree.addTreeNodeClickListener(this);
        Search search = this.getView().getControl("searchap");
        search.addEnterListener(this);
        // 增加说明输入框的按钮点击事件
        TextEdit explain = this.getControl(EXPLAIN);
        explain.addButtonClickListener(this);
        // 增加toolbar上的点击事件
        this.addItemClickListeners("toolbarap");
        // 增加标签按钮的点击事件
        this.addClickListeners(LAB_NOT_START, LAB_DOING, LAB_DONE, LAB_FAILED, LAB_DELAY, LAB_WARN, BUTTON_LASTPAGE, BUTTON_NEXTPAGE);
        // Both the tab panels and their icons get click listeners, and click treats each panel and
        // its icon as the same tab.
        this.addClickListeners(flexArray.split(","));
        this.addClickListeners(iconArray.split(","));
        CardEntry cardEntry = this.getView().getControl(CARD_ENTRY);
        // Row clicks on the card entry drive the business-application filter handled in
        // entryRowClick.
        cardEntry.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The date range is applied first, so any check method, date or month passed in by the
        // caller and written below takes precedence over what it sets.
        WorkBenchFormUtils.setDateRange(this.getView(), MONTH_SEARCH, DATE_SEARCH);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        logger.info("【fcc】：customParams------" + SerializationUtils.toJsonString(customParams));
        // 设置日期查询条件
        if (customParams.containsKey(CHECK_METHOD)) {
            this.getModel().setValue(CHECK_METHOD, customParams.get(CHECK_METHOD));
            this.getView().updateView(CHECK_METHOD);
            this.getModel().updateCache();
        }
        if (customParams.containsKey(DATE_SEARCH)) {
            this.getModel().setValue(DATE_SEARCH, customParams.get(DATE_SEARCH));
            this.getView().updateView(DATE_SEARCH);
            this.getModel().updateCache();
        }
        if (customParams.containsKey(MONTH_SEARCH)) {
            this.getModel().setValue(MONTH_SEARCH, customParams.get(MONTH_SEARCH));
            this.getView().updateView(MONTH_SEARCH);
            this.getModel().updateCache();
        } else {
            // 默认查询最近一个已发布的月结结账计划
            QFilter qFilter1 = new QFilter(MONTH_SEARCH, "<=", new Date());
            // Released and partly released plans both qualify, qFilter1 limits them to months not
            // after today, and the 'month desc' order makes the first row the most recent
            // qualifying month-end plan; only that first row is used.
            QFilter qFilter2 = new QFilter("planstatus", "=", CheckoutPlanStatusEnum.RELEASE.getType()).or("planstatus", "=", CheckoutPlanStatusEnum.PARTRELEASE.getType());
            QFilter qFilter3 = new QFilter("method", "=", CheckoutCycleEnum.MONTH_END.getValue());
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fcc_checkout_plan",
                    "id,number,name,method,month,planstatus", new QFilter[]{qFilter1, qFilter2, qFilter3}, "month desc")) {
                if (ds.hasNext()) {
                    Row row = ds.next();
                    Date month = row.getDate(MONTH_SEARCH);
                    if (CheckoutPlanStatusEnum.CLOSE.getType().equals(row.getString("planstatus"))) {
                        this.getView().setEnable(false, "tasktransfer");
                    }
                    this.getModel().setValue(MONTH_SEARCH, month);
                }
            }
            // 初始化记录树焦点节点
            Long orgId = RequestContext.get().getOrgId();
            this.getPageCache().put("focusNodeId", String.valueOf(orgId));
        }

        // 获取结账计划-作为查询条件
        DynamicObject checkoutPlan = WorkBenchFormUtils.getCheckPlan(this.getView());
        // 设置结账计划明细到制单页面
        this.getModel().setValue("checkoutplan", checkoutPlan);
        // 设置结账计划的名称和单据编号
        if (null != checkoutPlan) {
            Label label_checkplanname = this.getView().getControl(LAB_CHECKPLANNAME);
            Label label_checkplannum = this.getView().getControl(LAB_CHECKPLANNUM);
            label_checkplanname.setText(checkoutPlan.getString("name"));
            label_checkplannum.setText(checkoutPlan.getString("number"));

        }
        logger.info("【fcc】：checkoutPlan------" + SerializationUtils.toJsonString(checkoutPlan));
        // 缓存日结和月结选项的显示名称
        RadioEdit radio = this.getView().getControl(DAY_CHECK);
        this.getPageCache().put("day_check_sum", radio.getDisplayName().getLocaleValue());
        RadioEdit monRadio = this.getView().getControl(MONTH_CHECK);
        this.getPageCache().put("month_check_sum", monRadio.getDisplayName().getLocaleValue());
        // Without a plan the form shows a tip naming the searched period, formatted with year and
        // month only in month check and with a full day otherwise, and returns before any tree or
        // detail is built.
        if (null == checkoutPlan) {
            String checkMethod = (String) this.getModel().getValue(CHECK_METHOD);
            String message = null;
            if (MONTH_CHECK.equals(checkMethod)) {
                Date month = (Date) this.getModel().getValue(MONTH_SEARCH);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
                message = sdf.format(month);
            } else {
                Date date = (Date) this.getModel().getValue(DATE_SEARCH);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                message = sdf.format(date);
            }
            WorkBenchFormUtils.setHeadSum(this.getView());
            this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”不存在“已发布”的结账计划。", "WorkbenchTplFormPlugin_1",
                    "fi-fcc-formplugin"), message));
            return;
        }
        // 获取所有叶子组织
        List<Long> leafOrgIds = WorkBenchFormUtils.getAllLeafOrgId(checkoutPlan.getLong("id"));
        // 将所有叶子组织放入pagecache
        getPageCache().put("leafOrgIds", SerializationUtils.toJsonString(leafOrgIds));
        // 组织id-组织状态
        Map<String, String> leafOrgToStatus = WorkBenchFormUtils.getAllLeafOrgToStatus(checkoutPlan, leafOrgIds,
                this.getModel().getDataEntityType().getName(), this.getView());

        logger.info("【fcc】：leafOrgToStatus------" + SerializationUtils.toJsonString(leafOrgToStatus));
        WorkBenchFormUtils.setHeadSum(this.getView());

        // 根据传参给数据页签赋值
        if (customParams.containsKey("filterStatusKey")) {
            String filterStatusKey = (String) customParams.get("filterStatusKey");
            logger.info("【fcc】：filterStatusKey_afterCreateNewData------" + filterStatusKey);
            String filterStatus = "";
            // Maps the label key of the card that opened this form to a task status; the delay
            // label uses the literal DELAY marker instead of an enum type, and an unknown key
            // leaves the status empty.
            switch (filterStatusKey) {
                case LAB_NOT_START:
                    filterStatus = TaskStatusEnum.NOT_START.getType();
                    break;
                case LAB_DOING:
                    filterStatus = TaskStatusEnum.DOING.getType();
                    break;
                case LAB_DONE:
                    filterStatus = TaskStatusEnum.DONE.getType();
                    break;
                case LAB_FAILED:
                    filterStatus = TaskStatusEnum.FAILED.getType();
                    break;
                case LAB_WARN:
                    filterStatus = TaskStatusEnum.WARN.getType();
                    break;
                case LAB_DELAY:
                    filterStatus = "DELAY";
                    break;
                default:
                    break;
            }
            // Stored as cardFilterStatus rather than filterStatus because treeNodeClick applies it
            // on the first node click only and then removes it.
            this.getPageCache().put("cardFilterStatus", filterStatus);
            WorkBenchFormUtils.setLabFilterBackColor(filterStatusKey, filterStatus, this.getView());
        }

        // 按传入的组织过滤组织树
        Set<Long> filterOrgIds = null;
        if (customParams.containsKey("filterOrgIds")) {
            filterOrgIds = new HashSet<>(10);
            // The filterOrgIds parameter arrives as a JSON array; here its entries are read as
            // Long for tree building, while treeNodeClick reads the same array as strings to match
            // node ids.
            JSONArray jsonArray = (JSONArray) customParams.get("filterOrgIds");
            for (int i = 0; i < jsonArray.size(); i++) {
                filterOrgIds.add(jsonArray.getLong(i));
            }
        }
        // 加载组织树
        initAcctOrgTree(checkoutPlan, leafOrgToStatus, filterOrgIds);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> map = new HashMap<>();
        map.put("teci", "tasknumber");
        this.getView().updateControlMetadata("treeentryentity", map);
        // 获取校验方式
        String checkMethod = (String) this.getModel().getValue(CHECK_METHOD);
        logger.info("【fcc】：checkMethod_beforeBindData------" + checkMethod);
        // 根据校验方式展示查询条件
        this.showDateSearchControl(checkMethod);
        String formName = this.getModel().getDataEntityType().getName();
        // Only the personal workbench form keeps the explanation and attachment fields editable.
        if (!PERSON_WORKBENCH.equals(formName)) {
            this.getView().setEnable(false, "checkoutexplain", "attachment");
        }

        // 设置选中的页签样式
        this.tabVisible();
        this.getModel().updateCache();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Refresh resets the date range and rebuilds plan, tree and details, the same path taken
        // when a search field changes.
        if (REFRESH_BTN.equals(key)) {
            WorkBenchFormUtils.setDateRange(this.getView(), MONTH_SEARCH, DATE_SEARCH);
            this.refreshTreeAndDetail();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        logger.info("【fcc】：key_click------" + key);
        String filterStatus = "";
        // 获取缓存里的焦点节点id
        String focusNodeID = this.getPageCache().get("focusNodeId");
        // Status label cases only choose a filter, which is applied after the switch; tab and
        // paging cases act directly and leave filterStatus empty, so the block after the switch is
        // skipped for them.
        switch (key) {
            case LAB_NOT_START:
                filterStatus = TaskStatusEnum.NOT_START.getType();
                break;
            case LAB_DOING:
                filterStatus = TaskStatusEnum.DOING.getType();
                break;
            case LAB_DONE:
                filterStatus = TaskStatusEnum.DONE.getType();
                break;
            case LAB_FAILED:
                filterStatus = TaskStatusEnum.FAILED.getType();
                break;
            case LAB_WARN:
                filterStatus = TaskStatusEnum.WARN.getType();
                break;
            case LAB_DELAY:
                filterStatus = "DELAY";
                break;
            case VECTORAP:
            case FLEXPANELAP17:
                // Clicking the first tab's icon or panel highlights that pair, shows flexpanelap23
                // and reloads the focused node so the newly visible panel's statistics are filled.
                this.setTabClickStyle(VECTORAP, FLEXPANELAP17);
                this.showTabStats("flexpanelap23");
                this.resetTab(focusNodeID);
                break;
            case VECTORAP1:
            case FLEXPANELAP18:
                this.setTabClickStyle(VECTORAP1, FLEXPANELAP18);
                this.showTabStats("flexpanelap9");
                this.resetTab(focusNodeID);
                break;
            case BUTTON_LASTPAGE:
                // Going back stops at page 1; the page change on the model is handled in
                // propertyChanged, which loads that page.
                int currentPage = (int) this.getModel().getValue(CURRENTPAGE);
                if (currentPage > 1) {
                    this.getModel().setValue(CURRENTPAGE, currentPage - 1);
                }
                break;
            case BUTTON_NEXTPAGE:
                currentPage = (int) this.getModel().getValue(CURRENTPAGE);
                // Forward paging is bounded by the TOTALPAGE value in the page cache; for example,
                // on page 3 of 3 nothing changes.
                int totalPage = Integer.parseInt(this.getPageCache().get(TOTALPAGE));
                if (currentPage < totalPage) {
                    this.getModel().setValue(CURRENTPAGE, currentPage + 1);
                }
                break;
            default:
                break;
        }
        if (StringUtils.isNotEmpty(filterStatus)) {
            String allNodeIdStr = this.getPageCache().get("allNodeIds");
            // No cached node ids means no tree node has been loaded yet, so there is nothing to
            // filter.
            if (StringUtils.isEmpty(allNodeIdStr)) {
                return;
            }
            Set<String> allNodeIds = SerializationUtils.fromJsonString(allNodeIdStr, Set.class);
            // Clicking the label of the active filter toggles it off: clicking the doing label
            // twice sets filterStatus to the doing status and then back to empty, which shows all
            // tasks again.
            if (filterStatus.equals(this.getPageCache().get("filterStatus"))) {
                filterStatus = "";
            }
            this.getPageCache().put("filterStatus", filterStatus);
            logger.info("【fcc】：filterStatus_click------" + filterStatus);
            // 收集全部查询出来的数据
            List<DynamicObject> allRows = new ArrayList<>();
            // 展示右侧校验数据明细
            this.showDetail(allNodeIds, filterStatus, false, allRows);
            // 修改标签背景色
            WorkBenchFormUtils.setLabFilterBackColor(key, filterStatus, this.getView());
            // Status totals are recomputed only when the filter is cleared, so applying a filter
            // never replaces the counts with figures from the filtered rows.
            if (StringUtils.isEmpty(filterStatus)) {
                // 刷新状态统计结果
                WorkBenchFormUtils.showStatusTotal(this.getModel(), this.getView(), allRows);
            }

        }
    }

    /**
     * Highlights the chosen tab pair and resets the other: the selected panel gets the 'bc' value
     * of selectedMap and the selected icon the 'fc' value of selectedIconMap, every other panel
     * and icon the normal values. Matching is by control key, so a key not in flexArray or
     * iconArray leaves every control in the normal style.
     */
    private void setTabClickStyle(String vectorap, String flexAp) {
        HashMap<String, Object> normalIconMap = new HashMap<>(1);
        HashMap<String, Object> selectedIconMap = new HashMap<>(1);
        HashMap<String, Object> normalMap = new HashMap<>(1);
        HashMap<String, Object> selectedMap = new HashMap<>(1);
        normalMap.put("bc", "#ffffff");
        selectedMap.put("bc", "#5582F3");
        for (String flex : flexArray.split(",")) {
            if (flex.equals(flexAp)) {
                this.getView().updateControlMetadata(flex, selectedMap);
            } else {
                this.getView().updateControlMetadata(flex, normalMap);
            }
        }
        normalIconMap.put("fc", "#666666");
        selectedIconMap.put("fc", "#ffffff");
        for (String icon : iconArray.split(",")) {
            if (icon.equals(vectorap)) {
                this.getView().updateControlMetadata(icon, selectedIconMap);
            } else {
                this.getView().updateControlMetadata(icon, normalIconMap);
            }
        }
    }

    /**
     * Re-runs treeNodeClick for the cached focus node after a tab switch so the visible panel's
     * data is rebuilt; nothing happens when no node is focused or initAcctOrgTree has not cached a
     * tree.
     */
    private void resetTab(String focusNodeID) {
        if (StringUtils.isNotEmpty(focusNodeID)) {
            String content = getPageCache().get("treenode");
            if (StringUtils.isEmpty(content)) {
                return;
            }
            TreeNode orgTreeNode = SerializationUtils.fromJsonString(content, TreeNode.class);
            orgTree.focusNode(orgTreeNode.getTreeNode(focusNodeID));
            // The event carries the root's parent id rather than the focused node's parent;
            // treeNodeClick reads only the node id.
            TreeNodeEvent tne = new TreeNodeEvent(orgTree, orgTreeNode.getParentid(), focusNodeID);
            treeNodeClick(tne);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        if (DATE_SEARCH.equals(propertyName) || MONTH_SEARCH.equals(propertyName)) {
            // A cleared date or month is put back to its previous value, and no refresh runs in
            // this call.
            Object newValue = e.getChangeSet()[0].getNewValue();
            Date oldValue = (Date) e.getChangeSet()[0].getOldValue();
            if (null == newValue) {
                this.getModel().setValue(propertyName, oldValue);
                return;
            }
            this.refreshTreeAndDetail();
        } else if (CHECK_METHOD.equals(propertyName)) {
            // 获取校验方式
            String checkMethod = (String) this.getModel().getValue(CHECK_METHOD);
            // 根据新的校验方式展示查询条件
            this.showDateSearchControl(checkMethod);
            refreshTreeAndDetail();
        } else if ("currentpage".equals(propertyName)) {
            // Page changes before any detail load has cached a total page count are ignored.
            String totalPageStr = getPageCache().get(TOTALPAGE);
            if (!StringUtils.isNotEmpty(totalPageStr)) {
                return;
            }
            int totalPage = Integer.parseInt(totalPageStr);
            int currentPage = Integer.parseInt(this.getModel().getValue(CURRENTPAGE).toString());
            // Out-of-range page numbers are clamped and the method returns without loading in this
            // call; for example, with 4 pages entering 9 sets 4 and entering 0 sets 1.
            if (currentPage > totalPage) {
                this.getModel().setValue(CURRENTPAGE, totalPage);
                return;
            } else if (currentPage <= 0) {
                this.getModel().setValue(CURRENTPAGE, 1);
                return;
            }
            // Previous is disabled on the first page and Next on the last; with a single page both
            // are disabled.
            this.getView().setEnable(currentPage != 1, BUTTON_LASTPAGE);
            this.getView().setEnable(currentPage != totalPage, BUTTON_NEXTPAGE);
            // The arguments of the last showDetail call are replayed from the page cache with
            // pageChange true, so only the row ids cached for this page are queried and the page
            // number is not reset.
            String orgStr = getPageCache().get("showDetailorgIds");
            Set<String> orgIds = SerializationUtils.fromJsonString(orgStr, Set.class);
            String filterStatus = getPageCache().get("showDetailfilterStatus");
            String notDoneStatusStr = getPageCache().get("showDetailnotDoneStatus");
            Boolean notDoneStatus = Boolean.valueOf(notDoneStatusStr);
            this.showDetail(orgIds, filterStatus, notDoneStatus, new ArrayList<>(), true);
        } else if ("pagesize".equals(propertyName)) {
            String orgStr = getPageCache().get("showDetailorgIds");
            Set<String> orgIds = SerializationUtils.fromJsonString(orgStr, Set.class);
            String filterStatus = getPageCache().get("showDetailfilterStatus");
            String notDoneStatusStr = getPageCache().get("showDetailnotDoneStatus");
            Boolean notDoneStatus = Boolean.valueOf(notDoneStatusStr);
            this.showDetail(orgIds, filterStatus, notDoneStatus, new ArrayList<>(), false);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        logger.info("【fcc】：树节点点击事件");
        // The node id is parsed as an org id and cached as the focus node, which later rebuilds
        // and tab switches reuse.
        Long orgId = Long.valueOf((String) evt.getNodeId());
        this.getPageCache().put("focusNodeId", String.valueOf(orgId));
        // 获取结账计划
        DynamicObject checkoutPlan = (DynamicObject) this.getModel().getValue(CHECKOUTPLAN);
        logger.info("【fcc】：checkoutPlan------" + SerializationUtils.toJsonString(checkoutPlan));
        if (null == checkoutPlan) {
            logger.info("【fcc】：return1");
            return;
        }
        // The plan's tree is rebuilt here without statuses or an org filter only to locate the
        // clicked node and its descendants.
        TreeNode rootTreeNode = WorkBenchTreeUtils.getTreeNode(checkoutPlan.getLong("id"), new HashMap<>(), null);
        if (null == rootTreeNode) {
            logger.info("【fcc】：return2");
            return;
        }
        // 获取当前点击组织对应的树子节点
        TreeNode orgTreeNode = rootTreeNode.getTreeNode(orgId.toString());
        logger.info("【fcc】：orgTreeNode------" + SerializationUtils.toJsonString(orgTreeNode));
        if (null == orgTreeNode) {
            this.getView().showErrorNotification(String
                    .format(ResManager.loadKDString("树形节点初始化异常。", "WorkbenchTplFormPlugin_0", "fi-fcc-formplugin")));
            return;
        }

        Long planId = checkoutPlan.getLong("id");
        QFilter qFilter = new QFilter(ORG, "=", orgId);
        qFilter.and("plan", "=", planId);

        // Loads this org's flow detail under the plan; when none exists the count repair below is
        // skipped.
        DynamicObject flow = BusinessDataServiceHelper.loadSingle("fcc_checkout_flow_detail", qFilter.toArray());
        // 成功任务数与任务数不一致时，重新更新统计字段以保证数据准确
        if (flow != null && !Objects.equals(flow.getInt("successnum"), flow.getInt("tasknum"))) {
            List<Long> flowIds = new ArrayList<>(1);
            flowIds.add(flow.getLong("id"));
            //更新执行流程的统计字段
            FccWorkbenchDataUtil.updateCountFields(flowIds);
        }

        // 设置树节点焦点节点
        orgTree.focusNode(orgTreeNode);
        // 收集当前节点及其所有子节点id
        List<TreeNode> allChildrenNode = WorkBenchTreeUtils.getAllChildrenAndSelf(orgTreeNode);
        Set<String> allNodeIds = new HashSet<>(allChildrenNode.size());
        for (TreeNode node : allChildrenNode) {
            allNodeIds.add(node.getId());
        }
        logger.info("【fcc】：allNodeIds------" + SerializationUtils.toJsonString(allNodeIds));
        // 根据自定义参数中的组织过滤最终展示的组织
        Set<String> filterOrgIds = null;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The caller's org restriction is applied by intersection: node ids {1,2,3} with
        // filterOrgIds [2,5] leave only {2}.
        if (customParams.containsKey("filterOrgIds")) {
            filterOrgIds = new HashSet<>(10);
            JSONArray jsonArray = (JSONArray) customParams.get("filterOrgIds");
            for (int i = 0; i < jsonArray.size(); i++) {
                filterOrgIds.add(jsonArray.get(i).toString());
            }
            allNodeIds.retainAll(filterOrgIds);
        }
        logger.info("【fcc】：customParams------" + SerializationUtils.toJsonString(customParams));
        // 将所有符合条件的id放入页面缓存
        this.getPageCache().put("allNodeIds", SerializationUtils.toJsonString(allNodeIds));
        // 是否需要根据状态进行过滤
        String filterStatus = "";
        String cardFilterStatus = this.getPageCache().get("cardFilterStatus");
        List<DynamicObject> allRows = new ArrayList<>();
        // A status passed in from a summary card is applied on the first node click only; removing
        // it makes later clicks unfiltered, and filterStatus is set so that clicking the same
        // label afterwards toggles it off.
        if (StringUtils.isNotEmpty(cardFilterStatus)) {
            logger.info("【fcc】：treeNodeClick------存在卡片跳转过滤：" + cardFilterStatus);
            filterStatus = cardFilterStatus;
            this.getPageCache().remove("cardFilterStatus");
            this.getPageCache().put("filterStatus", filterStatus);
            // The totals are counted over all rows, then the filtered rows are shown.
            this.showDetail(allNodeIds, "", false, allRows);
            // 刷新状态统计结果
            WorkBenchFormUtils.showStatusTotal(this.getModel(), this.getView(), allRows);
            this.showDetail(allNodeIds, filterStatus, false, new ArrayList<>());
        } else {
            // 标志是单据列表的已发布（正常单据状态信息）还是业务应用维度
            String tab = getPageCache().get("tab");
            // With no tab cached the document-list panel is assumed, matching tabVisible's default
            // of flexpanelap9.
            if (tab == null || "flexpanelap9".equals(tab)) {
                // 这里是单据列表的已发布（正常单据状态信息）
                // 设置数据状态栏签可点击背景色
                WorkBenchFormUtils.setLabNormalBackColor(this.getView());
                this.getPageCache().remove("filterStatus");
                // 展示右侧校验数据明细
                this.showDetail(allNodeIds, filterStatus, false, allRows);
                logger.info("【fcc】：showDetail结束");
                // 刷新状态统计结果
                WorkBenchFormUtils.showStatusTotal(this.getModel(), this.getView(), allRows);
                logger.info("【fcc】：刷新数据状态统计数量合结束");
            } else if ("flexpanelap23".equals(tab)) {
                // 这里是业务应用维度
                // 清理缓存的filterBizSystem
                this.getView().getPageCache().remove("filterBizSystem");
                // 展示右侧校验数据明细
                this.showDetail(allNodeIds, filterStatus, false, allRows);
                logger.info("刷新业务应用维度数据统计");
                WorkBenchFormUtils.showBizSystemStats(this.getView(), allRows);
                // 设置组织、进度条等信息
                logger.info("刷新组织、进度条等信息");
                WorkBenchFormUtils.setProcessDetail(this.getView(), this.getModel(), allRows);
            }
        }
    }

    /**
     * Finds the next org node whose text contains the search text, wrapping around: it scans in
     * tree order from just after the focused node, then from the start up to the focused node.
     * With nodes A, B, C, D focused on C and matches at B and D, D is chosen; with only B
     * matching, the second pass finds B. When nothing is focused, every node counts as lying after
     * the focus.
     */
    @Override
    public void search(SearchEnterEvent e) {
        String text = e.getText();
        String focusNodeId = orgTree.getTreeState().getFocusNodeId();
        boolean pastFocus = false, matched = false;
        if (focusNodeId == null) {
            pastFocus = true;
        }
        // The tree cached by initAcctOrgTree is required; before it exists the search does
        // nothing.
        String content = this.getPageCache().get("treenode");
        if (StringUtils.isEmpty(content)) {
            return;
        }
        TreeNode orgTreeNode = SerializationUtils.fromJsonString(content, TreeNode.class);

        List<TreeNode> allTreeNode = WorkBenchTreeUtils.getAllChildrenAndSelf(orgTreeNode);
        TreeNode treeNode = null;
        Iterator<TreeNode> treeNodeIterator = allTreeNode.iterator();
        // 先从焦点节点之后查找匹配节点
        while (treeNodeIterator.hasNext()) {
            TreeNode matchedTreeNode = treeNodeIterator.next();
            if (matchedTreeNode.getId().equals(focusNodeId)) {
                pastFocus = true;
                continue;
            }
            if (this.matches(matchedTreeNode.getText(), text) && pastFocus) {
                treeNode = matchedTreeNode;
                matchedTreeNode.setExpend(true);
                matched = true;
                break;
            }
        }
        // 未找到时从头查找到焦点节点为止
        if (!matched) {
            treeNodeIterator = allTreeNode.iterator();
            while (treeNodeIterator.hasNext()) {
                TreeNode matchedTreeNode = treeNodeIterator.next();
                // The second pass stops at the focused node, and the first pass skips it, so the
                // focused node itself is never returned as a match.
                if (matchedTreeNode.getId().equals(focusNodeId)) {
                    break;
                }
                if (this.matches(matchedTreeNode.getText(), text)) {
                    treeNode = matchedTreeNode;
                    matchedTreeNode.setExpend(true);
                    break;
                }
            }
        }

        // A match is clicked through the tree control, scrolled into view and focused; otherwise a
        // tip reports that nothing matched.
        if (treeNode != null) {
            orgTree.treeNodeClick(treeNode.getParentid(), treeNode.getId());
            orgTree.showNode(treeNode.getId());
            orgTree.focusNode(treeNode);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("搜索不到符合条件的数据。", "WorkbenchTplFormPlugin_2",
                    "fi-fcc-formplugin"));
        }
    }

    /**
     * Re-resolves the plan from the current search fields and rebuilds everything from it; called
     * by the refresh button, date and month changes and check method changes.
     */
    private void refreshTreeAndDetail() {
        // 获取结账计划-作为查询条件
        DynamicObject checkoutPlan = WorkBenchFormUtils.getCheckPlan(this.getView());
        // 设置结账计划明细到制单页面
        this.getModel().setValue(CHECKOUTPLAN, checkoutPlan);
        this.getView().updateView(CHECKOUTPLAN);
        logger.info("【fcc】refreshTreeAndDetail更新结账计划：" + SerializationUtils.toJsonString(checkoutPlan));
        // Without a plan every dependent view is emptied, namely tree nodes, task rows,
        // application stats, progress, status totals and head sum, and paging returns to page 1
        // with a total of 0 and the paging bar hidden, so nothing from the previous plan stays on
        // screen.
        if (null == checkoutPlan) {
            String checkMethod = (String) this.getModel().getValue(CHECK_METHOD);
            String message = null;
            if (MONTH_CHECK.equals(checkMethod)) {
                Date month = (Date) this.getModel().getValue(MONTH_SEARCH);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
                message = sdf.format(month);
            } else {
                Date date = (Date) this.getModel().getValue(DATE_SEARCH);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                message = sdf.format(date);
            }
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("“%s”不存在“已发布”的结账计划。", "WorkbenchTplFormPlugin_1", "fi-fcc-formplugin"), message));
            // 重置树控件、明细信息、状态数量合计和分页
            this.orgTree.deleteAllNodes();
            this.getPageCache().remove("treenode");
            this.getModel().deleteEntryData("treeentryentity");
            WorkBenchFormUtils.showBizSystemStats(this.getView(), new ArrayList<>());
            WorkBenchFormUtils.setProcessDetail(this.getView(), this.getModel(), null);
            WorkBenchFormUtils.showStatusTotal(this.getModel(), this.getView());
            WorkBenchFormUtils.setHeadSum(this.getView());
            this.getModel().setValue(CURRENTPAGE, 1);
            this.getPageCache().put(TOTALPAGE, "0");
            this.getView().setVisible(false, "flex_page");
            return;
        }
        String checkMethod = (String) this.getModel().getValue(CHECK_METHOD);
        // Task transfer is switched by plan status only in month check mode; in day mode it keeps
        // whatever state it had.
        if (MONTH_CHECK.equals(checkMethod)) {
            if (CheckoutPlanStatusEnum.CLOSE.getType().equals(checkoutPlan.getString("planstatus"))) {
                this.getView().setEnable(false, "tasktransfer");
            } else {
                this.getView().setEnable(true, "tasktransfer");
            }
        }
        // 获取所有叶子组织
        List<Long> leafOrgIdList = WorkBenchFormUtils.getAllLeafOrgId(checkoutPlan.getLong("id"));
        // 将所有叶子组织放入pagecache
        getPageCache().put("leafOrgIds", SerializationUtils.toJsonString(leafOrgIdList));
        // 组织id-组织状态
        Map<String, String> leafOrgToStatus = WorkBenchFormUtils.getAllLeafOrgToStatus(checkoutPlan, leafOrgIdList,
                this.getModel().getDataEntityType().getName(), this.getView());
        // 按传入的组织过滤组织树
        Set<Long> filterOrgIds = null;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.containsKey("filterOrgIds")) {
            filterOrgIds = new HashSet<>(10);
            JSONArray jsonArray = (JSONArray) customParams.get("filterOrgIds");
            for (int i = 0; i < jsonArray.size(); i++) {
                filterOrgIds.add(jsonArray.getLong(i));
            }
        }
        // 重新设置组织汇总
        WorkBenchFormUtils.setHeadSum(this.getView());
        // 加载组织树
        this.initAcctOrgTree(checkoutPlan, leafOrgToStatus, filterOrgIds);
    }

    /**
     * Substring test with the search text quoted, so characters such as '.' or '*' match
     * literally: searching 'a.b' matches 'xa.by' but not 'axb'. A null search text becomes the
     * word 'null' through String.valueOf.
     */
    private boolean matches(String name, String search) {
        // 搜索文本按字面匹配
        return Pattern.matches(".*" + Pattern.quote(String.valueOf(search)) + ".*", name);
    }

    private void showDateSearchControl(String checkMethod) {
        if (DAY_CHECK.equals(checkMethod)) {
            this.getView().setVisible(true, DATE_SEARCH);
            this.getView().setVisible(false, MONTH_SEARCH);
        } else if (MONTH_CHECK.equals(checkMethod)) {
            this.getView().setVisible(true, MONTH_SEARCH);
            this.getView().setVisible(false, DATE_SEARCH);
        }
    }

    /**
     * Builds and shows the org tree for a plan and then loads details by invoking treeNodeClick.
     * The old nodes and the cached 'treenode' copy are removed first, so an early return below
     * leaves no stale tree for search or resetTab to use.
     */
    private void initAcctOrgTree(DynamicObject checkOutPlan, Map<String, String> leafOrgToStatus,
                                 Set<Long> filterOrgIds) {
        // 构建组织树形节点
        orgTree.deleteAllNodes();
        this.getPageCache().remove("treenode");
        // 查询结账方案查询视图
        long view = CheckOutViewUtil.getView(checkOutPlan.getLong("id"));
        // A view id of 0 is treated as no saved view and stops the build with a tip.
        if (view == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("视图保存/获取失败，请重新创建结账组织视图。",
                    "WorkbenchTplFormPlugin_3", "fi-fcc-formplugin"));
            return;
        }
        String formName = this.getModel().getDataEntityType().getName();
        // On the personal workbench the tree is limited to orgs whose flow under this plan is
        // released, added to any caller-provided ids.
        if (PERSON_WORKBENCH.equals(formName)) {
            if (null == filterOrgIds) {
                filterOrgIds = new HashSet<>(10);
            }
            // 查询流程已发布的组织
            QFilter orgFilter = new QFilter("plan.id", "=", checkOutPlan.getPkValue());
            orgFilter.and("flowstatus", "=", CheckoutFlowStatusEnum.release.getType());
            DynamicObject[] checkoutFlowDetails = BusinessDataServiceHelper
                    .load("fcc_checkout_flow_detail", "org", orgFilter.toArray());
            for (DynamicObject checkoutFlowDetail : checkoutFlowDetails) {
                filterOrgIds.add(checkoutFlowDetail.getDynamicObject(ORG).getLong("id"));
            }
        }
        TreeNode orgTreeNode = WorkBenchTreeUtils.getTreeNode(checkOutPlan.getLong("id"), leafOrgToStatus, filterOrgIds);
        // When no tree is returned, the progress bar is hidden and no node click runs, so the task
        // entry and the status totals are emptied here.
        if (orgTreeNode == null) {
            this.getView().setVisible(false, PROCESS_BARAP);
            this.getModel().deleteEntryData("treeentryentity");
            WorkBenchFormUtils.showStatusTotal(this.getModel(), this.getView());
            this.getView().showTipNotification(ResManager.loadKDString("当前用户无相关组织权限，请检查结账流程权限及相关视图配置。",
                    "WorkbenchTplFormPlugin_9", "fi-fcc-formplugin"));
            return;
        } else {
            // 将树节点放入pageCache中
            this.getPageCache().put("treenode", SerializationUtils.toJsonString(orgTreeNode));
            orgTree.addNode(orgTreeNode);
        }
        TreeNodeEvent tne = new TreeNodeEvent(orgTree, orgTreeNode.getParentid(), orgTreeNode.getId());
        // The cached focus node is reused only when it exists in this tree; otherwise the root is
        // focused, for example after switching to a plan that lacks the previously selected org.
        String focusNodeID = this.getPageCache().get("focusNodeId");
        if (StringUtils.isNotEmpty(focusNodeID) && orgTreeNode.getTreeNode(focusNodeID) != null) {
            orgTree.focusNode(orgTreeNode.getTreeNode(focusNodeID));
            tne = new TreeNodeEvent(orgTree, orgTreeNode.getParentid(), focusNodeID);
            treeNodeClick(tne);
        } else {
            // 聚焦根节点并显示明细
            orgTree.focusNode(orgTreeNode);
            treeNodeClick(tne);
        }
    }

    /**
     * Full reload that always resets paging to page 1.
     */
    private void showDetail(Set<String> orgIds, String filterStatus, Boolean notDoneStatus, List<DynamicObject> allRows) {
        this.showDetail(orgIds, filterStatus, notDoneStatus, allRows, false);
    }

    /**
     * Loads released flow details of the given orgs under the current plan, filters them by
     * status, and hands them to showTask; only the rows it places in currentPageDO are written to
     * the task entry, while allRows goes back to the caller for totals. orgIds must hold numeric
     * strings, since each is parsed as a Long.
     */
    private void showDetail(Set<String> orgIds, String filterStatus, Boolean notDoneStatus, List<DynamicObject> allRows, boolean pageChange) {
        // 存储本次调用参数信息，分页信息变动之后，需要重新赋值给showDetail调用
        this.getPageCache().put("showDetailorgIds", SerializationUtils.toJsonString(orgIds));
        this.getPageCache().put("showDetailfilterStatus", filterStatus);
        this.getPageCache().put("showDetailnotDoneStatus", notDoneStatus.toString());

        // A full reload resets to page 1 between beginInit and endInit, so the page change does
        // not reach propertyChanged and start a second load.
        if (!pageChange) {
            this.getModel().beginInit();
            this.getModel().setValue(CURRENTPAGE, 1);
            this.getView().updateView(CURRENTPAGE);
            this.getModel().endInit();
        }

        DynamicObject plan = (DynamicObject) this.getModel().getValue(CHECKOUTPLAN);
        // 每次刷新树获取最新的数据
        this.getModel().deleteEntryData("treeentryentity");
        if (null == plan) {
            logger.info("【fcc】：plan_showDetail------为空");
            return;
        }
        // 获取所有组织
        Set<Long> longIds = new HashSet<>(orgIds.size());
        for (String str : orgIds) {
            longIds.add(Long.parseLong(str));
        }
        String checkMethod = (String) this.getModel().getValue(CHECK_METHOD);
        QFilter flowDateFilter = null;
        // In day mode only flows of the selected date are read; in month mode the plan alone
        // limits them.
        if (DAY_CHECK.equals(checkMethod)) {
            Date dayDate = (Date) this.getModel().getValue(DATE_SEARCH);
            flowDateFilter = new QFilter("flowdate", "=", dayDate);
        }
        QFilter entryidFilter = null;
        Set<Long> pageids = null;
        // On a page change the row ids cached under 'pageid' plus the page number limit the query;
        // if that key is missing, all rows are loaded as in a full reload.
        if (pageChange) {
            // 获取当页的分录
            String pageidstr = this.getPageCache().get("pageid" + this.getModel().getValue(CURRENTPAGE));
            if (StringUtils.isNotBlank(pageidstr)) {
                // 只查询当前页的数据
                pageids = SerializationUtils.fromJsonString(pageidstr, Set.class);
                entryidFilter = new QFilter("taskentry.id", "in", pageids);
            }
        }
        DynamicObject[] checkoutFlowDetails = BusinessDataServiceHelper.load(
                "fcc_checkout_flow_detail", String.join(",", WorkBenchFormUtils.getFields()),
                new QFilter[]{new QFilter(ORG, "in", longIds),
                new QFilter("plan", "=", plan.getLong("id")),
                new QFilter("flowstatus", "=", CheckoutFlowStatusEnum.release.getType()), flowDateFilter, entryidFilter});
        // Entries whose id is not in the page set are removed from each loaded detail, so only
        // this page's rows reach showTask.
        if (pageChange && pageids != null) {
            // 只保留当前页的分录
            final Set<Long> finalPageIds = pageids;
            for (DynamicObject cfd : checkoutFlowDetails) {
                DynamicObjectCollection entries = cfd.getDynamicObjectCollection("taskentry");
                Set<DynamicObject> validDatas = entries.stream().filter(d -> finalPageIds.contains(d.getLong("id")))
                        .collect(Collectors.toSet());
                entries.retainAll(validDatas);
            }
        }
        String formName = this.getModel().getDataEntityType().getName();
        // 父任务集和子任务集构建
        Map<Long, Set<Long>> parentToChilds = WorkBenchFormUtils.getPToSFromDetails(checkoutFlowDetails);
        // 将parentToChilds存放pageCache
        this.getView().getPageCache().put("parentToChild", SerializationUtils.toJsonString(parentToChilds));
        // 个人工作台的父任务集和子任务集构建
        Map<Long, Set<Long>> parentToPersonChilds = null;
        // The personal workbench builds its parent-to-child map for the current user, and that map
        // instead of parentToChilds feeds the delay refresh below.
        if (PERSON_WORKBENCH.equals(formName)) {
            parentToPersonChilds = WorkBenchFormUtils.getPPToSFromDetails(checkoutFlowDetails,
                    String.valueOf(UserServiceHelper.getCurrentUserId()));
        }
        // 根据校验状态进行过滤
        if (StringUtils.isNotEmpty(filterStatus)) {
            if (filterStatus.startsWith(BIZSYSTEM)) {//数据状态-点击业务应用进入过滤
                String paramStr = getPageCache().get(filterStatus);
                WorkBenchFormUtils.filterByTaskStatus(checkoutFlowDetails, paramStr);
            } else {
                WorkBenchFormUtils.filterByTaskStatus(checkoutFlowDetails, filterStatus, notDoneStatus, this.getView());
            }
        }
        //任务集-任务行
        Map<Long, Integer> taskSetRow = new HashMap<>(checkoutFlowDetails.length);
        //任务-前置任务集合
        Map<Long, Set<Long>> taskToPretasks = WorkBenchFormUtils.getPretasks(checkoutFlowDetails);
        // 将taskToPretasks存放pageCache
        this.getView().getPageCache().put("taskToPretasks", SerializationUtils.toJsonString(taskToPretasks));
        //任务-前置任务状态
        Map<Long, List<String>> taskToPretaskStatus = WorkBenchFormUtils.getPretaskStatus(taskToPretasks);
        //附件-行号映射
        Map<List<Object>, Integer> attachementToRow = new HashMap<>(checkoutFlowDetails.length);
        List<DynamicObject> currentPageDO = new ArrayList<>();
        if (PERSON_WORKBENCH.equals(formName)) {
            // 展示校验人右侧的信息
            WorkBenchFormUtils.showTask(this.getView(), true, checkoutFlowDetails, taskSetRow, attachementToRow, taskToPretaskStatus, allRows, currentPageDO, pageChange);
            WorkBenchFormUtils.refreshDelayStatus(taskSetRow, parentToPersonChilds, allRows);
        } else {
            // 展示右侧的信息
            WorkBenchFormUtils.showTask(this.getView(), false, checkoutFlowDetails, taskSetRow, attachementToRow, taskToPretaskStatus, allRows, currentPageDO, pageChange);
            logger.info("【fcc】：展示数据构建结束");
            WorkBenchFormUtils.refreshDelayStatus(taskSetRow, parentToChilds, allRows);
            logger.info("【fcc】：任务集状态计算刷新结束");
        }
        // taskSetRow maps each task set to its row and is cached only after the delay refresh has
        // used it.
        this.getView().getPageCache().put("taskSetRow", SerializationUtils.toJsonString(taskSetRow));
        // 将当前页数据写入任务分录
        DynamicObjectCollection treeEntryColl = this.getModel().getEntryEntity(TASK_ENTRY);
        // Rows are appended after deleteEntryData above, so the entry holds exactly the rows
        // chosen for this page.
        treeEntryColl.addAll(currentPageDO);
        this.getModel().updateEntryCache(treeEntryColl);
        // 设置附件字段
        this.setAttachementFields(attachementToRow);
        // 非初始化时刷新任务分录
        if (!this.isInit()) {
            this.getView().updateView(TASK_ENTRY);
        }
        logger.info("【fcc】：刷新附件字段结束");
        TreeEntryGrid treeEntryGrid = this.getView().getControl(TASK_ENTRY);
        treeEntryGrid.setCollapse(false);
        // The init flag is set after the first load, so every later load pushes the entry to the
        // view.
        if (isInit()) {
            this.getPageCache().put("init", Boolean.TRUE.toString());
        }
        // 任务集行隐藏跳转业务单据的操作
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(TASK_ENTRY);
        for (int i = 0; i < entrys.size(); i++) {
            String taskType = entrys.get(i).getDynamicObject("tasknumber").getString(TASKTYPESTR);
            if (TASKSET.equals(taskType)) {
                EntryGrid entryGrid = this.getControl(TASK_ENTRY);
                List<String> opeIds = new ArrayList<>();
                opeIds.add("tobizentity");
                entryGrid.hideOperateItems("operationcolumnap", i, opeIds);
            }
        }
    }

    private boolean isInit() {
        // 页面缓存中没有初始化标识时视为初始化
        return null == this.getPageCache().get("init");
    }

    /**
     * Writes each attachment list to the row recorded for it; with 20 rows on the page, an index
     * of 25 is skipped rather than written to a missing row.
     */
    private void setAttachementFields(Map<List<Object>, Integer> attachementToRow) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        int entrySize = entryEntity == null ? 0 : entryEntity.size();
        for (Map.Entry<List<Object>, Integer> entry : attachementToRow.entrySet()) {
            int rowIndex = entry.getValue();
            // 行号超出当前分录范围时跳过
            if (rowIndex < entrySize) {
                this.getModel().setValue(ATTACHMENT, entry.getKey().toArray(new Object[0]), rowIndex);
            }
        }
    }


    /**
     * Clicking a business-application card row filters tasks to that application, and clicking the
     * same row again clears the filter and restores its clickable style. For row 2 the key is
     * bizsystem_2, which showDetail recognises by its bizsystem prefix.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        CardEntry cardEntryEntity = (CardEntry) evt.getSource();
        String entryKey = cardEntryEntity.getEntryKey();
        if (!CARD_ENTRY.equals(entryKey)) {
            return;
        }
        int row = evt.getRow();
        String filterBizSystem = BIZSYSTEM + "_" + row;
        if (filterBizSystem.equals(getPageCache().get("filterBizSystem"))) {
            WorkBenchFormUtils.setRowCanClickStyle(row, getView());
            filterBizSystem = "";
        } else {
            WorkBenchFormUtils.setRowCLickStyle(row, getView());
        }
        this.getPageCache().put("filterBizSystem", filterBizSystem);
        // Without a loaded node nothing is reloaded, although the row style and the cached filter
        // have already changed.
        String allNodeIdStr = this.getPageCache().get("allNodeIds");
        if (StringUtils.isEmpty(allNodeIdStr)) {
            return;
        }
        Set<String> allNodeIds = SerializationUtils.fromJsonString(allNodeIdStr, Set.class);
        List<DynamicObject> allRows = new ArrayList<>();
        this.showDetail(allNodeIds, filterBizSystem, false, allRows);
    }

    /**
     * Hides every panel in tabArray except the given one, records it as 'tab' for treeNodeClick
     * and tabVisible, then shows it; a key not in tabArray hides both panels and is still
     * recorded.
     */
    private void showTabStats(String tab) {
        for (String panel : tabArray.split(",")) {
            if (!tab.equals(panel)) {
                this.getView().setVisible(Boolean.FALSE, panel);
                this.getView().updateView(panel);
                logger.info("设置" + panel + "不可见");
            }
        }
        this.getPageCache().put("tab", tab);
        this.getView().setVisible(Boolean.TRUE, tab);
        this.getView().updateView(tab);
        logger.info("设置" + tab + "可见");
    }

    private void tabVisible() {
        // 恢复缓存的页签，没有时默认显示flexpanelap9
        String tab = this.getPageCache().get("tab");
        if (tab != null) {
            this.showTabStats(tab);
        } else {
            this.showTabStats("flexpanelap9");
        }
    }

}
