/*
 * Drives the editing form of one checkout flow: a tree entry of tasks in which a task-set row owns
 * child rows whose tasks name the set's task as their virtualtask. Picking a task in the F7 list
 * or typing it in rebuilds the row and its whole subtree from the task master data. A plain task
 * change fills the row's org, type, executor, execution users and plan times. Toolbar clicks
 * insert, copy, delete, sort and prune rows, working from the bottom of the entry upward or from
 * row snapshots taken beforehand. Plan status and flow status decide which buttons and cells are
 * enabled, and pre-task links live in a separate form whose result is written back into the row's
 * text and planned times.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fcc.common.constant.FCCField;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.CheckoutPlanStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.common.utils.FccUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Listens for F7 opening on three base-data fields and for clicks on the pre-tasks cell and the
 * expand and collapse labels; everything else arrives through form plugin events. The tree is kept
 * in each row's id and pid, where pid 0 marks a top-level row, and in seq, which is the row index
 * plus one.
 */
public class CheckoutFlowDetailFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ClickListener {

    /**
     * Logs row indexes and entry sizes while rows are inserted and fields change, which helps
     * trace index shifts during recursive edits.
     */
    private static final Log logger=LogFactory.getLog(CheckoutFlowDetailFormPlugin.class);

    /**
     * Entry field holding a row's checkout task; that task's tasktype tells task sets from
     * ordinary tasks throughout this class.
     */
    private static final String TASK_NUMBER = "tasknumber";
    private static final String EORG = "eorg";

    private static final String EBIZORG = "ebizorg";

    private static final String EXECUTOR = "executor";

    /**
     * Date-time plan field used when the plan method is month end; END_DATE is its partner.
     */
    private static final String START_DATE = "starttime";

    private static final String END_DATE = "endtime";

    /**
     * Integer plan fields used for day-end plans, holding the same task offsets that month-end
     * plans turn into dates in getPlanDate.
     */
    private static final String START_DAYTIME = "startdaytime";

    private static final String END_DAYTIME = "enddaytime";

    private static final String PRE_TASKS = "pretasks";

    /**
     * Read-only cell showing the joined pre-task names; the same key is the close callback id of
     * the pre-tasks modal.
     */
    private static final String PRE_TASKS_TEXT = "pretaskstext";

    private static final String TYPE = "type";

    private static final String BIZBOOKTYPE = "bizbooktype";
    private static final String TASKNUM = "tasknum";

    private static final String TASK_ENTRY = "taskentry";

    /**
     * Key of both the copy toolbar item and the copy operation checked in afterDoOperation.
     */
    private static final String COPY_ENTRY = "copyrow";

    /**
     * Label that shows the row count and is refreshed by setLabel.
     */
    private static final String KEY_LABEL = "labelap";

    private static final String LAB_EXPAND = "expand";
    private static final String LAB_COLLAPSE = "collapse";

    private static final String FCC_CHECKOUT_TASK = "fcc_checkout_task";

    private static final String FCC_BIZSYSTEM="fcc_bizsystem";

    /**
     * Used only as the close callback id of the task F7 list, which lets closedCallBack tell that
     * list apart from the pre-tasks modal.
     */
    private static final String FCC_CHECKOUT_FLOW_DETAIL = "fcc_checkout_flow_detail";

    private static final String FCC_CHECKOUT_MEMBER = "fcc_checkout_user";

    private static final String FCC_CHECKOUT_PLAN = "fcc_checkout_plan";

    /**
     * Form storing pre-task links: one record per flow id and task row id, with an entryentity
     * that lists the pre-tasks.
     */
    private static final String FCC_CHECKOUT_PRETASKS = "fcc_checkout_pretasks";

    /**
     * Multi-select user field of a row; its first user is copied into the MAIN_DUTY_TOR field.
     */
    private static final String PLAN_EXECUTION_TOR="planexecutiontor";

    private static final String MAIN_DUTY_TOR="maindutytor";

    @Override
    public void registerListener(EventObject e) {
        // The tasknumber, executor and eorg listeners lead to beforeF7Select; the click listeners
        // cover the pre-tasks cell and the expand and collapse labels that click handles.
        super.registerListener(e);
        BasedataEdit tasknumber = this.getControl(TASK_NUMBER);
        BasedataEdit executor = this.getControl(EXECUTOR);
        BasedataEdit eorg = this.getControl(EORG);
        tasknumber.addBeforeF7SelectListener(this);
        executor.addBeforeF7SelectListener(this);
        eorg.addBeforeF7SelectListener(this);
        this.addItemClickListeners("advcontoolbarap","tbmain");
        this.addClickListeners("pretaskstext",LAB_EXPAND,LAB_COLLAPSE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Seeds a new flow from the custom params passed by the opener. A null or empty map leaves
        // the model as created, and plan and org are set only when both planId and orgId are
        // present.
        IDataModel model = this.getModel();
        FormShowParameter param = this.getView().getFormShowParameter();
        Map<String, Object> params = param.getCustomParams();
        if (params==null) {
            return;
        }
        if (!params.isEmpty()) {
            Object plan = params.get("planId");
            Object org = params.get("orgId");
            Object isleaf = params.get("isleaf");
            if (plan != null && org != null) {
                Long orgId = Long.valueOf(org.toString());
                Long planId = Long.valueOf(plan.toString());
                // When isleaf carries the text isleaf, the flow opens read-only and without a
                // plan, so setControlEnable takes its view branch and setDateRange adds no limits.
                if (isleaf != null && "isleaf".equals(isleaf.toString())) {
                    this.getView().setStatus(OperationStatus.VIEW);
                    model.setValue("plan", null);
                } else {
                    model.setValue("plan", planId);
                }
                model.setValue("org", orgId);
            }
            // flowdate is taken from plandate even when plan or org is missing.
            model.setValue("flowdate", params.get("plandate"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The order matters: buttons and cells are first set from plan and flow status, then
        // started tasks and task sets are locked row by row, the count label and pre-task names
        // are filled, and last the date limits are applied before the tree is shown expanded.
        super.afterBindData(e);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
        setControlEnable(entryEntity);

        disableVirtualTaskInfo();
        setLabel();

        setPreTasksText(entryEntity);

        setDateRange();

        TreeEntryGrid treeEntryGrid = this.getView().getControl(TASK_ENTRY);
        treeEntryGrid.setCollapse(false);
        this.getView().updateView(TASK_ENTRY);
    }

    /**
     * Only month-end plans get limits: both date fields start at the plan month and end at
     * 23:59:59 one day before the same day two months on. For a month of 1 January the maximum is
     * 1 March 23:59:59 minus one day, which is the end of the last day of February.
     */
    private void setDateRange() {
        DynamicObject plan = (DynamicObject) this.getModel().getValue("plan");
        if (plan != null && CheckoutCycleEnum.MONTH_END.getValue().equals(plan.getString("method"))) {
            DateTimeEdit startTime = this.getView().getControl("starttime");
            DateTimeEdit endTime = this.getView().getControl("endtime");
            Date month = plan.getDate("month");
            startTime.setMinDate(month);
            endTime.setMinDate(month);
            Calendar cal = Calendar.getInstance();
            cal.setTime(month);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            // When month is the first day of a month, adding the two months before stepping back
            // one day lands on the last day of the following month, whatever that month's length.
            cal.add(Calendar.MONTH, 2);
            cal.add(Calendar.DATE, -1);
            startTime.setMaxDate(cal.getTime());
            endTime.setMaxDate(cal.getTime());
        }
    }

    /**
     * Sets buttons and cells in three tiers. A form opened in view status is fully read-only and
     * hides the count label and the status. Otherwise a released or closed plan locks every row
     * and hides confirm, unconfirm and save. Otherwise the flow status alone decides. A form
     * without a plan keeps the controls as the form defines them.
     */
    private void setControlEnable(DynamicObjectCollection entryEntity) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        if (status.equals(OperationStatus.VIEW)) {
            this.getView().setVisible(Boolean.FALSE, "confirm", "canconfirm","bar_save");
            this.getView().setEnable(Boolean.FALSE, "tb_new", "tb_insertentry", "copyrow", "moveentryup", "moveentrydown", "tb_del","tb_sortbydate");
            // Row-level locking passes seq - 1 because seq is one-based and setEnable takes a
            // zero-based row index.
            for (DynamicObject dynamicObject : entryEntity) {
                this.getView().setEnable(Boolean.FALSE, dynamicObject.getInt("seq") - 1, "tasknumber","ebizorg","bizbooktype","eorg","type","executor","planexecutiontor", "starttime", "endtime", "startdaytime", "enddaytime","pretaskstext");
            }
            this.getView().setVisible(Boolean.FALSE, KEY_LABEL,"flowstatus");
            return;
        }
        String flowstatus = (String) this.getModel().getValue("flowstatus");
        DynamicObject plan = (DynamicObject) this.getModel().getValue("plan");
        if (plan == null) {
            return;
        }
        String planstatus = plan.getString("planstatus");
        if (CheckoutPlanStatusEnum.RELEASE.getType().equals(planstatus) || CheckoutPlanStatusEnum.CLOSE.getType().equals(planstatus)) {
            this.getView().setEnable(Boolean.FALSE, "tb_new", "tb_insertentry", "copyrow", "moveentryup", "moveentrydown", "tb_del","tb_sortbydate");
            this.getView().setVisible(Boolean.FALSE,"confirm","canconfirm","bar_save");
            for (DynamicObject dynamicObject : entryEntity) {
                this.getView().setEnable(Boolean.FALSE, dynamicObject.getInt("seq") - 1, "tasknumber","ebizorg","bizbooktype","eorg","type","executor","planexecutiontor", "starttime", "endtime", "startdaytime", "enddaytime","pretaskstext");
            }
            // flowstatus is dereferenced here, so a flow that reaches this branch must carry a
            // status.
            if (flowstatus.equals(CheckoutFlowStatusEnum.confirm.getType())) {
                setBorderStyle();
            }
        } else {
            // A confirmed or released flow under an open plan is frozen, and only a confirmed one
            // shows the unconfirm button.
            if (flowstatus.equals(CheckoutFlowStatusEnum.confirm.getType()) || flowstatus.equals(CheckoutFlowStatusEnum.release.getType())) {
                this.getView().setEnable(Boolean.FALSE, "tb_new", "tb_insertentry", "copyrow", "moveentryup", "moveentrydown", "tb_del","bar_save","flowperson","tb_sortbydate");
                this.getView().setVisible(Boolean.FALSE,"bar_save");
                for (DynamicObject dynamicObject : entryEntity) {
                    this.getView().setEnable(Boolean.FALSE, dynamicObject.getInt("seq") - 1, "tasknumber","ebizorg","bizbooktype","eorg","type","executor","planexecutiontor", "starttime", "endtime", "startdaytime", "enddaytime","pretaskstext");
                }
                this.getView().setVisible(Boolean.FALSE, "confirm");
                if (flowstatus.equals(CheckoutFlowStatusEnum.confirm.getType())) {
                    this.getView().setVisible(Boolean.TRUE, "canconfirm");
                } else {
                    this.getView().setVisible(Boolean.FALSE, "canconfirm");
                }
                setBorderStyle();
            } else {
                // Any other status turns the editing buttons and save back on and shows confirm
                // instead of unconfirm.
                this.getView().setEnable(Boolean.TRUE, "tb_new", "tb_insertentry", "copyrow", "moveentryup", "moveentrydown", "tb_del","bar_save","tb_sortbydate");
                this.getView().setVisible(Boolean.TRUE,"bar_save");
                this.getView().setVisible(Boolean.TRUE, "confirm");
                this.getView().setVisible(Boolean.FALSE, "canconfirm");
            }
        }
    }

    /**
     * Rebuilds the pre-task text of child rows from the stored pre-task records of this flow,
     * grouped by taskrowid, which holds an entry row id. Only the first record for each row is
     * used, and its task names are joined with a full-width comma. Top-level rows and rows without
     * records keep their current text.
     */
    private void setPreTasksText(DynamicObjectCollection entryEntity) {
        QFilter qFilter = new QFilter("flowid", "=", this.getModel().getValue("id"));
        DynamicObject[] preTaskRecords = BusinessDataServiceHelper.load(FCC_CHECKOUT_PRETASKS, "flowid,taskrowid,entryentity.tasknumber", new QFilter[]{qFilter});
        if (preTaskRecords == null || preTaskRecords.length == 0) {
            return;
        }
        Map<Long, List<DynamicObject>> preTasksMap = Arrays.stream(preTaskRecords).collect(Collectors.groupingBy(preTask -> preTask.getLong("taskrowid")));

        for (DynamicObject task : entryEntity) {
            // Only child rows carry pre-task text; containsProperty skips rows that lack the
            // field.
            if (task.containsProperty("pretaskstext") && task.getLong("pid") != 0L) {
                List<DynamicObject> preTasks = preTasksMap.get(task.getLong("id"));
                if (preTasks == null || preTasks.size() == 0) {
                    continue;
                }
                DynamicObject preTask = preTasks.get(0);
                DynamicObjectCollection preTaskEntries = preTask.getDynamicObjectCollection("entryentity");
                if (preTaskEntries != null && preTaskEntries.size() > 0) {
                    List<String> preTasksNames = preTaskEntries.stream().map(entry -> entry.getDynamicObject("tasknumber").getString("name")).collect(Collectors.toList());
                    String name = StringUtils.join(preTasksNames, "，");
                    // indexOf maps the looped row back to the row index that setValue needs, and
                    // rows not found are skipped.
                    int rowIndex = entryEntity.indexOf(task);
                    if (rowIndex >= 0) {
                        this.getModel().setValue("pretaskstext", name, rowIndex);
                    }
                }
            }
        }
        this.getModel().updateCache();
    }

    /**
     * Recolours the flowstatus control through its fc metadata key; it is called for confirmed or
     * frozen flows.
     */
    private void setBorderStyle() {
        Map<String, Object> fieldMap = new HashMap<>(2);
        fieldMap.put("fc", "#1DB363");
        this.getView().updateControlMetadata("flowstatus", fieldMap);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Keeps the count label in step after any row removal, including the recursive deletes
        // below.
        super.afterDeleteRow(e);
        setLabel();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Keeps the count label in step after any row insertion, including rows created for
        // task-set members.
        super.afterAddRow(e);
        setLabel();
    }

    /**
     * Formats the localized count text with the current number of entry rows, counting task sets
     * and their children alike.
     */
    public void setLabel() {
        Label label = this.getView().getControl(KEY_LABEL);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
        label.setText(String.format(ResManager.loadKDString("共%s条", "CheckoutFlowDetailFormPlugin_7", "fi-fcc-formplugin"), entryEntity.size()));
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // Imported flows are marked confirmed before their data is written into the model.
        super.beforeImportData(e);
        this.getModel().setValue("flowstatus",CheckoutFlowStatusEnum.confirm.getType());
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
    }

    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        super.queryImportBasedata(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Uses the current entry row, which must exist because get is called with its index. For
        // tasknumber, a lookup-sourced selection is remembered in the page cache so that
        // propertyChanged can rebuild a task set typed into the cell. Executor and eorg only
        // switch their lists to single select.
        String name = evt.getProperty().getName();
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(TASK_ENTRY);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
        DynamicObject dynamicObject = entryEntity.get(currentRowIndex);
        long pid = dynamicObject.getLong("pid");
        if (TASK_NUMBER.equals(name)) {
            String sourceMethod = evt.getSourceMethod();
            if ("getLookUpList".equals(sourceMethod)) {
                // buildCurAndSubTaskForLookUp consumes the flag when the typed task is chosen; a
                // selection from the list drops a flag left by a lookup that chose nothing.
                this.getPageCache().put("sourceMethod", "getLookUpList");
            } else {
                this.getPageCache().remove("sourceMethod");
            }
            this.taskBeforeF7Select(evt,pid,entryEntity);
        } else if (EXECUTOR.equals(name)) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.setMultiSelect(false);
        } else if (EORG.equals(name)) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.setMultiSelect(false);
        }
    }

    private void taskBeforeF7Select(BeforeF7SelectEvent evt,long pid,DynamicObjectCollection entryEntity) {
        // Limits the task list to tasks that fit the row's place in the tree and routes the choice
        // to closedCallBack. A child row may pick only members of its parent's task set that no
        // sibling already holds. A top-level row may pick only tasks without a virtualtask that
        // are the virtualtask of at least one enabled task of the flow's org.
        FormShowParameter showParameter = evt.getFormShowParameter();
        showParameter.setCloseCallBack(new CloseCallBack(this, FCC_CHECKOUT_FLOW_DETAIL));
        List<QFilter> qFilters = new ArrayList<>(2);
        List<Long> selectedTasks = new ArrayList<>();
        if (pid != 0L) {
            DynamicObject parentTask = null;
            for (DynamicObject object : entryEntity) {
                if (object.getLong("id") == pid) {
                    // A parent row without a task has no set to draw members from, so the list is
                    // not opened.
                    if (object.get(TASK_NUMBER) == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择任务集。", "CheckoutFlowDetailFormPlugin_2", "fi-fcc-formplugin"));
                        evt.setCancel(true);
                        return;
                    }
                    parentTask = (DynamicObject) object.get(TASK_NUMBER);
                    // The parent row is not its own sibling, so skipping it keeps the parent's
                    // task out of the excluded ids.
                    continue;
                }
                // For example, a parent with id 10 whose children hold tasks 201 and 202 keeps
                // both ids out of the list offered to a third child.
                if (object.getLong("pid") == pid) {
                    DynamicObject siblingTask = (DynamicObject) object.get(TASK_NUMBER);
                    if (siblingTask != null) {
                        selectedTasks.add(siblingTask.getLong("id"));
                    }
                }
            }
            if (parentTask != null) {
                qFilters.add(new QFilter("virtualtask", "=", parentTask.getPkValue()));
                qFilters.add(new QFilter("id", "not in", selectedTasks));
            }
        } else {
            qFilters.add(new QFilter("virtualtask", "=", 0));
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // Needs the org on the form. Grouping the enabled tasks visible to that org by
            // virtualtask yields the ids of task sets that actually own members.
            DynamicObjectCollection dynamicObjects = BaseDataServiceHelper.queryBaseData(FCC_CHECKOUT_TASK, org.getLong("id"), new QFilter("enable", "=", "1"), "id,virtualtask");
            Map<Long, List<DynamicObject>> map = dynamicObjects.stream().filter(task -> task.getLong("virtualtask") != 0L).collect(Collectors.groupingBy(task -> task.getLong("virtualtask")));
            // When no set has members, only the virtualtask 0 filter applies.
            if (map != null && map.size() > 0) {
                qFilters.add(new QFilter("id", "in", map.keySet()));
            }
        }
        evt.setCustomQFilters(qFilters);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Two modal results come back here. Rows chosen in the task list rebuild the current row
        // and its subtree, and locking is applied again even when nothing was chosen. The
        // pre-tasks modal returns a map whose names and latest end are written into the current
        // row.
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (actionId.equals(FCC_CHECKOUT_FLOW_DETAIL)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
            if (returnData != null && !returnData.isEmpty()) {
                buildCurAndSubTask(returnData);
            }
            disableVirtualTaskInfo();
        }
        else if (PRE_TASKS_TEXT.equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            if (returnData != null && returnData.size() > 0) {
                this.writeBackTask(returnData);
                this.getModel().updateCache();
            }
        }
    }

    /**
     * Shows the returned pre-task names. When the row starts before the latest pre-task end, it
     * moves the start to that end while keeping the row's duration. The method value selects which
     * time fields apply; with no method or no maxEndDate, only the names change.
     */
    private void writeBackTask(Map<String, Object> returnData) {
        String preTaskNames = (String) returnData.get("preTaskName");
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(TASK_ENTRY);
        this.getModel().setValue(PRE_TASKS_TEXT, preTaskNames, currentRowIndex);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
        DynamicObject task = entryEntity.get(currentRowIndex);
        String taskName = task.getDynamicObject(TASK_NUMBER).getString("name");
        String method = (String) returnData.get("method");
        Object maxEndDate = returnData.get("maxEndDate");
        Object monthObj = returnData.get("month");
        if (kd.bos.util.StringUtils.isEmpty(method) || maxEndDate == null) {
            return;
        }
        if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
            Date endDate = (Date) maxEndDate;
            Date month = (Date) monthObj;
            Date startTime = (Date) this.getModel().getValue(START_DATE);
            Date endTime = (Date) this.getModel().getValue(END_DATE);
            // interval is the planned duration to keep. For example, start 2 Feb 08:00, end 10:00
            // and a latest pre-task end of 09:00 give a new start of 09:00 and a new end of 11:00.
            // If that end would pass the last date of the month after the plan month, the end is
            // set to that date instead.
            long interval = endTime.getTime() - startTime.getTime();
            if (startTime.before(endDate)) {
                this.getModel().setValue(START_DATE, endDate, currentRowIndex);
                Date lastDateOfNextMonth = FccUtil.getLastDateOfNextMonth(month);
                if (endDate.getTime() + interval > lastDateOfNextMonth.getTime()) {
                    this.getModel().setValue(END_DATE, lastDateOfNextMonth, currentRowIndex);
                } else {
                    this.getModel().setValue(END_DATE, new Date(endDate.getTime() + interval), currentRowIndex);
                }
                this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”的计划开始时间应晚于前置任务的最晚计划结束时间，已自动更新。", "CheckoutFlowDetailFormPlugin_10", "fi-fcc-formplugin"), taskName));
            }
        } else if (CheckoutCycleEnum.DAY_END.getValue().equals(method)) {
            // Day-end values are integers. For example, a latest pre-task end of 80000 with start
            // 3600 and end 10800 gives an interval of 7200; the start becomes 80000, and since
            // 87200 is above 86399 the end is capped at 86399. With end 5000 instead, the interval
            // is 1400 and the end becomes 81400.
            int endDayTime = (int) maxEndDate;
            int startTime = (int) this.getModel().getValue(START_DAYTIME);
            int endTime = (int) this.getModel().getValue(END_DAYTIME);
            int interval = endTime - startTime;
            if (startTime < endDayTime) {
                this.getModel().setValue(START_DAYTIME, endDayTime, currentRowIndex);
                if (endDayTime + interval > 86399) {
                    endDayTime = 86399;
                } else {
                    endDayTime = endDayTime + interval;
                }
                this.getModel().setValue(END_DAYTIME, endDayTime, currentRowIndex);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”的计划开始时间应晚于前置任务的最晚计划结束时间，已自动更新。", "CheckoutFlowDetailFormPlugin_10", "fi-fcc-formplugin"), taskName));
            }
        }
    }

    /**
     * Applies per-row locks based on the row's task and status. A row past NOT_START is fully
     * locked and its parent id is noted. A not-started row has bizbooktype locked by setTypeEnable
     * when its business system has no type. A not-started task-set row also has its pre-tasks and
     * plan times locked. Rows without a task are left alone.
     */
    private void disableVirtualTaskInfo() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObjectCollection taskEntry = model.getEntryEntity(TASK_ENTRY);
        Set<Long> lockedIds = new HashSet<>(taskEntry.size());
        for (int i = 0; i < taskEntry.size(); i++) {
            DynamicObject task = taskEntry.get(i);
            DynamicObject checkoutTask = task.getDynamicObject(TASK_NUMBER);
            if (checkoutTask == null) {
                continue;
            }
            String taskStatus = task.getString("taskstatus");
            // Every row that has a task must have a taskstatus, because equals is called on it.
            if (!taskStatus.equals(TaskStatusEnum.NOT_START.getType())) {
                this.getView().setEnable(Boolean.FALSE, i, "tasknumber", "ebizorg","bizbooktype","eorg","type","executor","starttime", "endtime", "startdaytime", "enddaytime","pretaskstext");
                long pid = task.getLong("pid");
                // The direct parent id is recorded; its own parents are added below.
                lockedIds.add(pid);
            } else {
                setTypeEnable(checkoutTask, i);
                String taskType = checkoutTask.getString("tasktype");
                if (TaskTypeEnum.TASK_SET.getType().equals(taskType)) {
                    view.setEnable(Boolean.FALSE, i, PRE_TASKS_TEXT, START_DATE, END_DATE, START_DAYTIME, END_DAYTIME);
                    // For a task set, setTypeEnable may already have disabled bizbooktype; this
                    // check then sets it by whether the row's type is empty, overriding that
                    // result.
                    if (kd.bos.util.StringUtils.isEmpty(task.getString(TYPE))) {
                        this.getView().setEnable(Boolean.FALSE, i, BIZBOOKTYPE);
                    } else {
                        this.getView().setEnable(Boolean.TRUE, i, BIZBOOKTYPE);
                    }
                }
            }
        }
        // parents of started tasks are locked as well, up to the top-level row
        Map<Long, Long> pids = taskEntry.stream().collect(Collectors.toMap(task -> task.getLong("id"), task -> task.getLong("pid")));
        for (Long id : new ArrayList<>(lockedIds)) {
            Long pid = pids.get(id);
            while (pid != null && pid != 0L && lockedIds.add(pid)) {
                pid = pids.get(pid);
            }
        }
        for (DynamicObject task : taskEntry) {
            if (lockedIds.contains(task.getLong("id"))) {
                this.getView().setEnable(Boolean.FALSE, task.getInt("seq") - 1, "tasknumber", "ebizorg","bizbooktype","eorg","type","executor", "starttime", "endtime", "startdaytime", "enddaytime","pretaskstext");
            }
        }
    }

    private void setTypeEnable(DynamicObject checkoutTask, int i) {
        // Locks bizbooktype when the task has no business system or when the cached
        // business-system record has an empty type. It never enables the cell, so an earlier lock
        // stays in place.
        DynamicObject bizsystem = checkoutTask.getDynamicObject("bizsystem");
        if (bizsystem != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(bizsystem.getPkValue(), FCC_BIZSYSTEM);
            if (dynamicObject != null) {
                Object type = dynamicObject.get("type");
                if (ObjectUtils.isEmpty(type)) {
                    this.getView().setEnable(Boolean.FALSE, i, BIZBOOKTYPE);
                }
            }
        } else {
            this.getView().setEnable(Boolean.FALSE, i, BIZBOOKTYPE);
        }
    }

    /**
     * Turns the tasks picked in the list into rows. If the current row already holds a task set,
     * that row and its whole subtree are removed and each pick is recreated as a new row with its
     * members filled recursively. Otherwise the current row takes the first pick, later picks get
     * inserted rows, and any picked task set gets its members. The tree is then expanded at the
     * created rows.
     */
    private void buildCurAndSubTask(ListSelectedRowCollection returnData) {
        List<Object> virtualTaskIds = returnData.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        if (virtualTaskIds.isEmpty()) {
            return;
        }
        int[] expandRows = new int[virtualTaskIds.size()];
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(TASK_ENTRY);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
        DynamicObject task = entryEntity.get(currentRowIndex);
        long pid = task.getLong("pid");
        DynamicObject currentTask = task.getDynamicObject(TASK_NUMBER);
        // Maps row id to seq, so for a child row seq is its parent's one-based position; toMap
        // requires row ids to be unique.
        Map<Long, Integer> idAndRowIndex = entryEntity.stream().collect(Collectors.toMap(taskEntry -> taskEntry.getLong("id"), taskEntry -> taskEntry.getInt("seq")));
        // For example, a top-level current row at index 3 gives seq 4, and createVirtualTask
        // appends a row. A child row whose parent has seq 2 passes index 1, so new rows are
        // inserted under that parent.
        int seq = pid == 0L ? currentRowIndex + 1 : idAndRowIndex.get(pid);
        if (currentTask != null && TaskTypeEnum.TASK_SET.getType().equals(currentTask.getString("tasktype"))) {
            // The grouping is taken before anything is deleted, so deleteCurAndSubTaskCycle works
            // from the seq values recorded at this point.
            Map<Long, List<DynamicObject>> taskAndSubTasks = entryEntity.stream().collect(Collectors.groupingBy(entry -> entry.getLong("pid")));
            deleteCurAndSubTaskCycle(currentRowIndex, taskAndSubTasks,true);
            for (int i = 0; i < virtualTaskIds.size(); i++) {
                Object virtualTaskId = virtualTaskIds.get(i);
                int virtualTaskRow = createVirtualTask(virtualTaskId, pid, seq - 1);
                createSubTasksCycle(virtualTaskRow, virtualTaskId);
                expandRows[i] = virtualTaskRow;
            }
            TreeEntryGrid treeEntryGrid = this.getView().getControl(TASK_ENTRY);
            treeEntryGrid.expand(expandRows);
        }
        else {
            QFilter qFilter = new QFilter("id", "in", virtualTaskIds);
            // Loads the picked tasks in one cache read keyed by id; the lookup below expects every
            // picked id to be found.
            Map<Object, DynamicObject> taskMap = BusinessDataServiceHelper.loadFromCache(FCC_CHECKOUT_TASK, "id,bizsystem.id,tasktype,startdate,enddate,starttime,endtime", new QFilter[]{qFilter}, "number");
            int newEntryRow = currentRowIndex;
            for (int i = 0; i < virtualTaskIds.size(); i++) {
                if(i>0){
                    // The first pick reuses the current row; every later pick gets a new top-level
                    // row, or a row inserted under the parent at seq - 1.
                    newEntryRow = pid == 0L ? this.getModel().createNewEntryRow(TASK_ENTRY) : this.getModel().insertEntryRow(TASK_ENTRY, seq - 1);
                    getModel().updateCache();
                }
                Object virtualTaskId = virtualTaskIds.get(i);
                DynamicObject checkoutTask = taskMap.get(virtualTaskId);
                setSubTask(newEntryRow, checkoutTask);
                if(checkoutTask.getString("tasktype").equals(TaskTypeEnum.TASK_SET.getType())){
                    createSubTasksCycle(newEntryRow,virtualTaskId);
                }
            }
            // Only the first slot is filled on this path; the other slots keep 0.
            expandRows[0] = currentRowIndex;
        }
        TreeEntryGrid treeEntryGrid = this.getView().getControl(TASK_ENTRY);
        treeEntryGrid.expand(expandRows);
    }

    /**
     * Inserts a row under parentRowIndex for every enabled task whose virtualtask is the given
     * task, as seen from the flow's org. It recurses into members that are task sets themselves,
     * so nested sets expand to any depth. Each row receives only its task id through setSubTask.
     */
    private void createSubTasksCycle(int parentRowIndex, Object virtualTaskId) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        QFilter qFilter = new QFilter("virtualtask", "=", virtualTaskId);
        qFilter.and("enable", "=", "1");
        DynamicObjectCollection subTasks = BaseDataServiceHelper.queryBaseData(FCC_CHECKOUT_TASK, org.getLong("id"), qFilter, "id,name,tasktype");
        if (subTasks.isEmpty()) {
            return;
        }
        for (DynamicObject subTask : subTasks) {
            // The index returned for the inserted row becomes the parent for deeper members, so a
            // member set's children nest under it.
            int i = this.getModel().insertEntryRow(TASK_ENTRY, parentRowIndex);
            getModel().updateCache();
            logger.info("createSubTasks() 创建子任务："+subTask.getString("name")+";行号："+i+";父任务行号："+parentRowIndex+";entrysize()"+this.getModel().getEntryEntity(TASK_ENTRY).size());
            setSubTask(i, subTask);
            String taskType = subTask.getString("tasktype");
            if(TaskTypeEnum.TASK_SET.getType().equals(taskType)){
                createSubTasksCycle(i,subTask.getLong("id"));
            }
        }
    }

    /**
     * Handles a task typed into the cell instead of picked from the list, which is marked by the
     * flag set in beforeF7Select. The flag is removed; only a task set is handled: the current row
     * and its subtree are deleted, and a fresh row for the set is created with its members. It
     * returns true so that propertyChanged skips the ordinary field filling.
     */
    private boolean buildCurAndSubTaskForLookUp(long taskId) {
        String sourceMethod = this.getPageCache().get("sourceMethod");
        if (!kd.bos.util.StringUtils.isEmpty(sourceMethod) && "getLookUpList".equals(sourceMethod)) {
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex(TASK_ENTRY);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
            DynamicObject task = entryEntity.get(currentRowIndex);
            long pid = task.getLong("pid");
            DynamicObject checkoutTask = task.getDynamicObject(TASK_NUMBER);
            this.getPageCache().remove("sourceMethod");
            // For a task that is not a set, false lets propertyChanged fill the row normally.
            if (!TaskTypeEnum.TASK_SET.getType().equals(checkoutTask.getString("tasktype"))) {
                return false;
            }
            Map<Long, List<DynamicObject>> taskAndSubTasks = entryEntity.stream().collect(Collectors.groupingBy(entry -> entry.getLong("pid")));
            Map<Long, Integer> idAndRowIndex = entryEntity.stream().collect(Collectors.toMap(taskEntry -> taskEntry.getLong("id"), taskEntry -> taskEntry.getInt("seq")));
            deleteCurAndSubTaskCycle(currentRowIndex, taskAndSubTasks,true);
            // Here a top-level row uses currentRowIndex itself as seq, and createVirtualTask
            // ignores the index for top-level rows because it appends.
            int seq = pid == 0L ? currentRowIndex : idAndRowIndex.get(pid);
            int virtualTaskRow = createVirtualTask(taskId, pid, seq - 1);
            createSubTasksCycle(virtualTaskRow, taskId);
            TreeEntryGrid treeEntryGrid = this.getView().getControl(TASK_ENTRY);
            treeEntryGrid.expand(virtualTaskRow);
            return true;
        }
        return false;
    }

    /**
     * Recursive delete driven by a pid-to-rows map built before any deletion. Children are handled
     * from last to first, so rows with higher indexes go first. A child task set recurses with
     * deleteSelf true to remove its subtree and itself, and other children are deleted directly.
     * deleteSelf false clears the subtree but keeps the row at currentRowIndex.
     */
    private void deleteCurAndSubTaskCycle(int currentRowIndex, Map<Long, List<DynamicObject>> map,boolean deleteSelf) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
        if (entryEntity.isEmpty()) {
            return;
        }
        DynamicObject curTask = entryEntity.get(currentRowIndex);
        long id = curTask.getLong("id");
        List<DynamicObject> subTasks = map.get(id);
        if (subTasks != null && !subTasks.isEmpty()) {
            for (int i = subTasks.size() - 1; i >= 0; i--) {
                DynamicObject task = subTasks.get(i);
                // seq comes from the map's row, so it is the position the row had before this
                // delete began.
                int seq = task.getInt("seq");
                DynamicObject checkoutTask = task.getDynamicObject(TASK_NUMBER);
                if (checkoutTask==null) {
                    // A child without a task has no tasktype to inspect, so it is deleted without
                    // recursion.
                    this.getModel().deleteEntryRow(TASK_ENTRY, seq - 1);
                }else{
                    String taskType = checkoutTask.getString("tasktype");
                    if (taskType.equals(TaskTypeEnum.TASK_SET.getType())) {
                        deleteCurAndSubTaskCycle(seq - 1, map,true);
                    } else {
                        this.getModel().deleteEntryRow(TASK_ENTRY, seq - 1);
                    }
                    this.getModel().updateCache();
                }
            }
        }
        if(deleteSelf){
            this.getModel().deleteEntryRow(TASK_ENTRY, currentRowIndex);
            this.getModel().updateCache();
        }
    }

    /**
     * Adds the row for a task set: appended at the end when there is no parent, otherwise inserted
     * at currentRowIndex. The row then gets its task from the cache. It returns the new index,
     * which callers use as the parent for member rows, and the row stays empty if the task is not
     * found.
     */
    private int createVirtualTask(Object virtualTaskId, long pid, int currentRowIndex) {
        int newEntryRow;
        if (pid == 0L) {
            newEntryRow = this.getModel().createNewEntryRow(TASK_ENTRY);
        } else {
            newEntryRow = this.getModel().insertEntryRow(TASK_ENTRY, currentRowIndex);
        }
        getModel().updateCache();
        DynamicObject task = BusinessDataServiceHelper.loadSingleFromCache(virtualTaskId, FCC_CHECKOUT_TASK);
        if (task != null) {
            logger.info("createVirtualTask() 创建任务集："+task.getString("name")+";行号："+newEntryRow+";entrysize()"+this.getModel().getEntryEntity(TASK_ENTRY).size());
            setVirtualTask(newEntryRow, task);
        }
        return newEntryRow;
    }

    /**
     * Writes only the task id; the other row fields come from the tasknumber branch of
     * propertyChanged.
     */
    private void setSubTask(int newEntryRow, DynamicObject subTask) {
        this.getModel().setValue(TASK_NUMBER, subTask.getLong("id"), newEntryRow);
    }



    /**
     * Fills the row's planned times from the task's day and time offsets, treating negative times
     * as 0. Task-set rows and forms without a plan get nothing. Month-end plans turn the day and
     * time into dates through getPlanDate; any other method stores the raw offsets in the day-time
     * fields.
     */
    private void setPlanDate(DynamicObject subTask, int newEntryRow) {
        int startday = subTask.getInt("startdate");
        int endday = subTask.getInt("enddate");
        // starttime and endtime are cast straight to int, so the task must carry non-null integer
        // values for them.
        int starttime = (int) subTask.get("starttime");
        int endtime = (int) subTask.get("endtime");
        if (starttime < 0) {
            starttime = 0;
        }
        if (endtime < 0) {
            endtime = 0;
        }

        DynamicObject plan = (DynamicObject) this.getModel().getValue("plan");
        if (plan == null) {
            return;
        }
        String method = plan.getString("method");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
        DynamicObject dynamicObject = entryEntity.get(newEntryRow);
        DynamicObject checkoutTask = dynamicObject.getDynamicObject(TASK_NUMBER);
        String taskType = checkoutTask.getString("tasktype");
        if (TaskTypeEnum.TASK_SET.getType().equals(taskType)) {
            return;
        }
        if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
            Date month = plan.getDate("month");
            Date startDate = getPlanDate(startday, starttime, month);
            this.getModel().setValue(START_DATE, startDate, newEntryRow);
            Date endDate = getPlanDate(endday, endtime, month);
            this.getModel().setValue(END_DATE, endDate, newEntryRow);
        } else {
            this.getModel().setValue(START_DAYTIME, starttime, newEntryRow);
            this.getModel().setValue(END_DAYTIME, endtime, newEntryRow);
        }
    }

    /**
     * Counts from the month after the plan month: it adds one month, then day - 1 days, then time
     * * 1000 milliseconds. For example, month 1 January 00:00 with day 3 and time 3600 gives 3
     * February 01:00. A negative time adds nothing.
     */
    private Date getPlanDate(int day, int time, Date month) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(month);
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DATE, day - 1);
        Date monthAndDay = calendar.getTime();
        long dateTime = 0;
        if (time >= 0) {
            dateTime = monthAndDay.getTime() + time * 1000L;
        } else {
            dateTime = monthAndDay.getTime();
        }
        return new Date(dateTime);
    }

    private void setVirtualTask(int newEntryRow, DynamicObject entry) {
        this.getModel().setValue(TASK_NUMBER, entry.getLong("id"), newEntryRow);
    }

    /**
     * Looks up checkout members of the given org whose business system matches the task's
     * bizsystem and takes the member of the first row as executor, clearing the executor when no
     * row is found. The try block closes the data set.
     */
    private void setExecutor(DynamicObject org, DynamicObject task, int newEntryRow) {
        String selectFields = "org.id,fcc_checkout_members.businesssystem.id,fcc_checkout_members.member.id";
        QFilter qFilter = new QFilter("org.id", "=", org.getPkValue());
        qFilter.and("fcc_checkout_members.businesssystem.id", "=", task.getLong("bizsystem.id"));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), FCC_CHECKOUT_MEMBER, selectFields, new QFilter[]{qFilter}, "")) {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                this.getModel().setValue(EXECUTOR, row.getLong("fcc_checkout_members.member.id"), newEntryRow);
            } else {
                this.getModel().setValue(EXECUTOR, null, newEntryRow);
            }
        }
    }

    /**
     * Copies the task's execution group into the row and fills planexecutiontor from that group's
     * user setup for the flow's org. The main duty user is added first and also stored in
     * maindutytor, and every other user follows. Any missing link stops the method early and keeps
     * what is already set: no group, no user setup, no row for this org, or no users.
     */
    private void setExecutionTor(DynamicObject org, DynamicObject task, int newEntryRow) {
        DynamicObject checkoutGroup = task.getDynamicObject("checkout_execu_group");
        if (checkoutGroup == null) {
            return;
        }
        this.getModel().setValue("executiongroup", checkoutGroup, newEntryRow);
        Object checkoutGroupId = checkoutGroup.getPkValue();
        QFilter userQFilter = new QFilter("checkoutexecugroup", "in", checkoutGroupId);
        // Only one setup record is read for the group; it is matched to the org through its
        // account_org_entity rows.
        DynamicObject checkoutUser = BusinessDataServiceHelper.loadSingle("fcc_checkout_execu_user", "checkoutexecugroup,account_org_entity,accountorg,execu_user_entity,user,mainduty", new QFilter[]{userQFilter});
        if (checkoutUser == null) {
            return;
        }


        String orgId=org.getPkValue().toString();
        DynamicObjectCollection orgs = checkoutUser.getDynamicObjectCollection("account_org_entity");
        // Org rows are compared by primary key text, and rows without an org are skipped.
        Optional<DynamicObject> first = orgs.stream()
                .filter(o->o.getDynamicObject("accountorg")!=null)
                .filter(o -> kd.bos.dataentity.utils.StringUtils.equals(
                        orgId,
                        o.getDynamicObject("accountorg").getPkValue().toString()))
                .findFirst();
        if (!first.isPresent()) {
            return;
        }
        DynamicObject orgRowEntity=first.get();
        DynamicObjectCollection execuUserEntity = orgRowEntity.getDynamicObjectCollection("execu_user_entity");
        if(execuUserEntity.size()==0){
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
        DynamicObject taskEntry = entryEntity.get(newEntryRow);
        if (taskEntry != null) {
            DynamicObjectCollection planExecutionTors = taskEntry.getDynamicObjectCollection(PLAN_EXECUTION_TOR);
            // The main user is added first, so setMainDutyTor, which reads the first entry, sees
            // the same user.
            Optional<DynamicObject> mainObj = execuUserEntity.stream().filter(o -> o.getBoolean("mainduty")).findFirst();
            if (mainObj.isPresent()) {
                DynamicObject mainUser = mainObj.get();
                DynamicObject planExecutionTor = planExecutionTors.addNew();
                planExecutionTor.set("fbasedataid", mainUser.getDynamicObject("user"));
                taskEntry.set("maindutytor", mainUser.getDynamicObject("user"));
            }
            for(DynamicObject execuUserRow:execuUserEntity){
                boolean mainDuty = execuUserRow.getBoolean("mainduty");
                if (mainDuty) {
                    continue;
                }
                DynamicObject planExecutionTor = planExecutionTors.addNew();
                planExecutionTor.set("fbasedataid",execuUserRow.getDynamicObject("user"));
            }
            // The collection was edited directly rather than through setValue, so the entry cache
            // and the row's view are refreshed explicitly.
            this.getModel().updateEntryCache(entryEntity);
            this.getView().updateView(TASK_ENTRY,newEntryRow);
        }
    }


    /**
     * Sets ebizorg from the relation row's toorg, or falls back to the flow's org when
     * getBizOrgColl found no relation.
     */
    private void setEorg(DynamicObject bizOrgColl, int newEntryRow) {
        if (bizOrgColl != null) {
            this.getModel().setValue(EBIZORG, bizOrgColl.getLong("toorg"), newEntryRow);
        } else {
            this.getModel().setValue(EBIZORG, this.getModel().getValue("org"), newEntryRow);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Takes over several toolbar items before the platform runs them: new row, delete, copy,
        // save or confirm, and sort by date.
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if ("tb_new".equals(itemKey)) {
            EntryGrid entryGrid = this.getControl(TASK_ENTRY);
            int[] selectRows = entryGrid.getSelectRows();
            // With one selected row, tb_new inserts a child under that row, which is allowed only
            // for task sets. With no row selected, tb_new runs unchanged.
            if (selectRows.length > 1) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量增行，请重新选择数据。", "CheckoutFlowDetailFormPlugin_3", "fi-fcc-formplugin"));
                return;
            } else if (selectRows.length == 1) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
                DynamicObject task = entryEntity.get(selectRows[0]);
                DynamicObject checkoutTask = task.getDynamicObject(TASK_NUMBER);
                if(checkoutTask==null){
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写任务。", "CheckoutFlowDetailFormPlugin_11", "fi-fcc-formplugin"));
                    return;
                }
                if (!TaskTypeEnum.TASK_SET.getType().equals(checkoutTask.getString("tasktype"))) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("程序任务/手工任务不支持新增子任务，请重新选择数据。", "CheckoutFlowDetailFormPlugin_8", "fi-fcc-formplugin"));
                    return;
                }
                // The platform action is cancelled, and the child row is inserted here at the
                // selected row's index.
                evt.setCancel(true);
                int seq = task.getInt("seq");
                this.getModel().insertEntryRow(TASK_ENTRY, seq - 1);
                this.getModel().updateCache();
            }
        } else if ("tb_del".equals(itemKey)) {
            // Deletion is done entirely here, so the platform delete never runs.
            evt.setCancel(true);
            EntryGrid entryGrid = this.getControl(TASK_ENTRY);
            int[] selectRows = entryGrid.getSelectRows();
            if(selectRows.length==0){
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CheckoutFlowDetailFormPlugin_4", "fi-fcc-formplugin"));
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
            List<Integer> rows;
            // When several rows are selected, rows whose ancestor is also selected are dropped,
            // because deleting the ancestor already covers them.
            if (selectRows.length > 1) {
                rows = validDelTasks(entryEntity, selectRows);
            } else {
                rows = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
            }

            // The children per pid are recorded before any row is removed, and rows are processed
            // from the highest index down.
            Map<Long, List<DynamicObject>> taskAndSubTasks = entryEntity.stream().collect(Collectors.groupingBy(entry -> entry.getLong("pid")));
            for (int i = rows.size() - 1; i >= 0; i--) {
                int selectRow = rows.get(i);
                DynamicObject dynamicObject = entryEntity.get(selectRow);
                long id = dynamicObject.getLong("id");
                DynamicObject checkoutTask = dynamicObject.getDynamicObject(TASK_NUMBER);
                if (checkoutTask == null) {
                    this.getModel().deleteEntryRow(TASK_ENTRY, selectRow);
                    this.getModel().updateCache();
                } else {
                    String taskType = checkoutTask.getString("tasktype");
                    if (taskType.equals(TaskTypeEnum.TASK_SET.getType())) {
                        // A child whose taskstatus is not "a" counts as executed, and such a child
                        // blocks its own deletion with the executed-task tip.
                        List<DynamicObject> executedSubTasks = entryEntity.stream().filter(task -> task.getLong("pid") == id && !"a".equals(task.getString("taskstatus"))).collect(Collectors.toList());
                        if (executedSubTasks.size() > 0) {
                            // When any child has run, only the children that have not run are
                            // removed, each with its subtree, and the set row stays.
                            List<DynamicObject> subTasks = taskAndSubTasks.get(id);
                            if (subTasks.size() > 0) {
                                for (int j = subTasks.size() - 1; j >= 0; j--) {
                                    DynamicObject subTask = subTasks.get(j);
                                    String taskstatus = subTask.getString("taskstatus");
                                    if (!"a".equals(taskstatus)) {
                                        DynamicObject task = subTask.getDynamicObject(TASK_NUMBER);
                                        if (task != null) {
                                            this.getView().showTipNotification(String.format(ResManager.loadKDString("结账任务“%1$s”已执行，不允许删除。", "CheckoutFlowDetailFormPlugin_6", "fi-fcc-formplugin"), task.getString("name")));
                                        }
                                    } else {
                                        deleteCurAndSubTaskCycle(subTask.getInt("seq") - 1, taskAndSubTasks, true);
                                        this.getModel().updateCache();
                                    }
                                }
                            }
                        } else {
                            // With no executed child, the subtree is cleared, then the set row
                            // itself is removed, together with any parent left without children.
                            deleteCurAndSubTaskCycle(selectRow, taskAndSubTasks, false);
                            deleteCurAndParentCycle(selectRow, taskAndSubTasks);
                        }
                    } else {
                        String taskstatus = dynamicObject.getString("taskstatus");
                        if (!"a".equals(taskstatus)) {
                            DynamicObject task = dynamicObject.getDynamicObject(TASK_NUMBER);
                            if (task != null) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("结账任务“%1$s”已执行，不允许删除。", "CheckoutFlowDetailFormPlugin_6", "fi-fcc-formplugin"), task.getString("name")));
                            }
                        } else {
                            // An ordinary task that has not run is deleted, along with any parents
                            // it leaves empty.
                            deleteCurAndParentCycle(selectRow, taskAndSubTasks);
                        }
                    }
                }
            }
        } else if (COPY_ENTRY.equals(itemKey)) {
            // Copying is limited to top-level rows. Each selected row is appended with its subtree
            // as a new top-level row, and the per-row locks are then applied to the new rows.
            EntryGrid entryGrid = this.getControl(TASK_ENTRY);
            int[] selectRows = entryGrid.getSelectRows();
            if(selectRows.length==0){
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CheckoutFlowDetailFormPlugin_4", "fi-fcc-formplugin"));
                return;
            }
            DynamicObjectCollection taskentry = this.getModel().getEntryEntity(TASK_ENTRY);
            for (int selectRow : selectRows) {
                DynamicObject dynamicObject = taskentry.get(selectRow);
                long pid = dynamicObject.getLong("pid");
                if (pid != 0L) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("只有一级任务才能复制。", "CheckoutFlowDetailFormPlugin_1", "fi-fcc-formplugin"));
                    return;
                }
            }
            for (int selectRow : selectRows) {
                DynamicObject dynamicObject = taskentry.get(selectRow);
                copyFirstEntry(dynamicObject, taskentry);
            }

            disableVirtualTaskInfo();
        } else if ("bar_save".equals(itemKey) || "confirm".equals(itemKey)) {
            // drop empty rows and task sets left without sub tasks
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
            // Walks from the bottom. A task set without child rows is removed with any parents it
            // empties, and i is kept within the shorter entry. An empty top-level row goes with its
            // whole subtree. An empty child row goes, and when it had no siblings, the row just
            // above it, its parent, goes too and is skipped by i--.
            Map<Long, List<DynamicObject>> taskMap = entryEntity.stream().collect(Collectors.groupingBy(task -> task.getLong("pid")));
            for (int i = entryEntity.size() - 1; i >= 0; i--) {
                DynamicObject task = entryEntity.get(i);
                DynamicObject checkoutTask = task.getDynamicObject(TASK_NUMBER);
                long pid = task.getLong("pid");
                long id = task.getLong("id");
                int seq = task.getInt("seq");
                if (checkoutTask != null) {
                    if (TaskTypeEnum.TASK_SET.getType().equals(checkoutTask.getString("tasktype")) && taskMap.get(id) == null) {
                        deleteCurAndParentCycle(seq - 1, taskMap);
                        i = Math.min(i, entryEntity.size());
                    }
                } else {
                    if (pid == 0L) {
                        deleteCurAndSubTaskCycle(seq - 1, entryEntity.stream().collect(Collectors.groupingBy(entry -> entry.getLong("pid"))), true);
                    } else {
                        List<DynamicObject> otherSubTask = entryEntity.stream().filter(entry -> entry.getLong("pid") == pid && entry.getLong("id") != id).collect(Collectors.toList());
                        this.getModel().deleteEntryRow(TASK_ENTRY,seq-1);
                        if (otherSubTask.size() == 0) {
                            this.getModel().deleteEntryRow(TASK_ENTRY,seq-2);
                            i--;
                        }
                    }
                }
            }
        }else if("tb_sortbydate".equals(itemKey)) {
            // taskSortByDate is invoked twice in a row; the same method also runs before the
            // sortbydate operation.
            this.taskSortByDate();
            this.taskSortByDate();
        }
    }

    // bubble sort of sibling tasks by planned start time, then end time
    private void taskSortByDate() {
        // Compares adjacent rows and swaps them only when both have tasks with the same
        // virtualtask. This orders siblings of a set, or top-level tasks with virtualtask 0, while
        // rows of different groups never cross. The keys are start and then end: dates for
        // month-end plans, day-time integers for day-end plans, with a missing date counted as 0.
        // A plan must be present.
        DynamicObjectCollection taskEntry = this.getModel().getEntryEntity(TASK_ENTRY);
        DynamicObject plan = (DynamicObject)this.getModel().getValue("plan");
        String method = plan.getString("method");
        if (taskEntry.isEmpty()) {
            return;
        }
        int n = taskEntry.size();
        for (int i = 0; i < n - 1; i++) {
            for (int j = 0; j < n - i - 1; j++) {
                DynamicObject task = taskEntry.get(j).getDynamicObject(TASK_NUMBER);
                DynamicObject task1 = taskEntry.get(j + 1).getDynamicObject(TASK_NUMBER);
                if (null != task && null != task1) {
                    // virtualtask ids are compared with equals, so both tasks need that value
                    // loaded.
                    Long virtualId = task.getLong(FCCField.id_("virtualtask"));
                    Long virtualId1 = task1.getLong(FCCField.id_("virtualtask"));
                    if (virtualId.equals(virtualId1)) {
                        long startTime = 0;
                        long endTime = 0;
                        long startTime1 = 0;
                        long endTime1 = 0;
                        if (method.equals(CheckoutCycleEnum.MONTH_END.getValue())) {
                            Date startDate = taskEntry.get(j).getDate(START_DATE);
                            Date endDate = taskEntry.get(j).getDate(END_DATE);
                            Date startDate1 = taskEntry.get(j + 1).getDate(START_DATE);
                            Date endDate1 = taskEntry.get(j + 1).getDate(END_DATE);
                            if (startDate != null) {
                                startTime = startDate.getTime();
                            }
                            if (endDate != null) {
                                endTime = endDate.getTime();
                            }
                            if (startDate1 != null) {
                                startTime1 = startDate1.getTime();
                            }
                            if (endDate1 != null) {
                                endTime1 = endDate1.getTime();
                            }
                        } else if (method.equals(CheckoutCycleEnum.DAY_END.getValue())) {
                            startTime = taskEntry.get(j).getInt(START_DAYTIME);
                            endTime = taskEntry.get(j).getInt(END_DAYTIME);
                            startTime1 = taskEntry.get(j + 1).getInt(START_DAYTIME);
                            endTime1 = taskEntry.get(j + 1).getInt(END_DAYTIME);
                        }
                        // For example, starts of 9:00 and 8:00 swap; equal starts with ends of
                        // 11:00 and 10:00 swap; equal starts and equal ends stay as they are.
                        if (startTime > startTime1 || (startTime == startTime1 && endTime > endTime1)) {
                            DynamicObject temp = taskEntry.get(j);
                            taskEntry.set(j, taskEntry.get(j + 1));
                            taskEntry.set(j + 1, temp);
                            // A swap updates the collection and also asks the model to move row j
                            // down, after which the whole entry view is refreshed at the end.
                            this.getModel().moveEntryRowDown(TASK_ENTRY,j);
                        }
                    }
                }
            }
        }
        this.getView().updateView(TASK_ENTRY);
    }

    /**
     * Returns the selected row indexes in ascending order, minus every row that has a selected
     * ancestor. For example, selecting a set at row 2 and its child at row 3 returns only 2. toMap
     * requires unique row ids.
     */
    private List<Integer> validDelTasks(DynamicObjectCollection entryEntity, int[] selectRows) {
        Map<Long, Integer> selectedRowById = new HashMap<>(10);
        Map<Long, DynamicObject> taskMap = entryEntity.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o));
        for (int selectRow : selectRows) {
            DynamicObject task = entryEntity.get(selectRow);
            long id = task.getLong("id");
            selectedRowById.put(id, selectRow);
        }
        for (int i = selectRows.length - 1; i >= 0; i--) {
            DynamicObject task = entryEntity.get(selectRows[i]);
            long id = task.getLong("id");
            removeIfAncestorSelected(id, id, selectedRowById, taskMap);
        }
        return selectedRowById.values().stream().sorted().collect(Collectors.toList());
    }

    // removes a selected row when one of its ancestors is selected too
    private void removeIfAncestorSelected(long rowId, long id, Map<Long, Integer> selectedRowById, Map<Long, DynamicObject> taskMap) {
        // Walks up from id through pid links while rowId stays the row under test, and stops at a
        // top-level row; taskMap must contain every ancestor.
        DynamicObject task = taskMap.get(id);
        long pid = task.getLong("pid");
        if (pid == 0L) {
            return;
        }
        if (selectedRowById.containsKey(pid)) {
            selectedRowById.remove(rowId);
        } else {
            removeIfAncestorSelected(rowId, pid, selectedRowById, taskMap);
        }
    }

    /**
     * Deletes the row, then, if its parent had no other child in the map, deletes the row at
     * selectRow - 1, taken to be that parent, and repeats upward. For example, a lone child at row
     * 5 under a parent at row 4 that is itself the only child of row 3 removes rows 5, 4 and 3.
     */
    private void deleteCurAndParentCycle(int selectRow,  Map<Long, List<DynamicObject>> taskAndSubTasks) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
        if (entryEntity.isEmpty()) {
            return;
        }
        DynamicObject curTask = entryEntity.get(selectRow);
        long id = curTask.getLong("id");
        long pid = curTask.getLong("pid");
        this.getModel().deleteEntryRow(TASK_ENTRY,selectRow);
        this.getModel().updateCache();
        if (pid != 0L) {
            List<DynamicObject> siblings = taskAndSubTasks.get(pid);
            List<DynamicObject> otherSubTask = siblings.stream().filter(entry -> entry.getLong("id") != id).collect(Collectors.toList());
            if (otherSubTask.isEmpty()) {
                deleteCurAndParentCycle(selectRow-1,taskAndSubTasks);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    /**
     * Appends a new top-level row, copies the fields into it, then rebuilds each child under it
     * through copySubEntry, which recurses with the same pid map built from the original rows.
     */
    public void copyFirstEntry(DynamicObject dynamicObject, DynamicObjectCollection taskentry) {
        long id = dynamicObject.getLong("id");
        Map<Long, List<DynamicObject>> taskMap = taskentry.stream().collect(Collectors.groupingBy(task -> task.getLong("pid")));
        List<DynamicObject> subTaskEntry = taskMap.get(id);
        int index = this.getModel().createNewEntryRow(TASK_ENTRY);
        this.getModel().updateCache();
        setCopyEntry(dynamicObject, index);
        if (subTaskEntry != null && subTaskEntry.size() > 0) {
            for (DynamicObject entry : subTaskEntry) {
                copySubEntry(index,entry,taskMap);
            }
        }
        this.getModel().updateCache();
    }
    /**
     * Inserts a row under parentIndex, copies the task's fields into it, and repeats for that
     * task's own children, looked up by the original row id.
     */
    public void copySubEntry(int parentIndex,DynamicObject task, Map<Long, List<DynamicObject>> taskMap) {
        int newEntryRow = this.getModel().insertEntryRow(TASK_ENTRY,parentIndex);
        this.getModel().updateCache();
        setCopyEntry(task, newEntryRow);
        List<DynamicObject> subTasks = taskMap.get(task.getLong("id"));
        if(subTasks!=null&&subTasks.size()>0){
            for (DynamicObject dynamicObject : subTasks) {
                copySubEntry(newEntryRow,dynamicObject,taskMap);
            }
        }
    }

    /**
     * tasknumber is written first: its change event fills the default org, type, executor and plan
     * times and clears the pre-task text, and the values set after it replace those defaults with
     * the copied ones. Pre-task text and planexecutiontor are not copied here.
     */
    public void setCopyEntry(DynamicObject dynamicObject,int index) {
        this.getModel().setValue("tasknumber", dynamicObject.get("tasknumber"), index);
        this.getModel().setValue("eorg", dynamicObject.get("eorg"), index);
        this.getModel().setValue("ebizorg", dynamicObject.get("ebizorg"), index);
        this.getModel().setValue("bizbooktype", dynamicObject.get("bizbooktype"), index);
        this.getModel().setValue("type", dynamicObject.get("type"), index);
        this.getModel().setValue("executor", dynamicObject.get("executor"), index);
        this.getModel().setValue("starttime", dynamicObject.get("starttime"), index);
        this.getModel().setValue("endtime", dynamicObject.get("endtime"), index);
        this.getModel().setValue("startdaytime", dynamicObject.get("startdaytime"), index);
        this.getModel().setValue("enddaytime", dynamicObject.get("enddaytime"), index);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // confirm, canconfirm and save all first check that the plan has not been released;
        // sortbydate sorts the rows before the operation runs.
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if("confirm".equals(operateKey)){
            checkPlanStatus(args);
        } else if ("canconfirm".equals(operateKey)) {
            checkPlanStatus(args);
        } else if ("save".equals(operateKey)) {
            checkPlanStatus(args);
        } else if ("sortbydate".equals(operateKey)) {
            this.taskSortByDate();
        }
    }

    /**
     * Reloads the plan from the cache instead of using the copy held by the model, so a plan
     * released meanwhile is caught; status B cancels the operation with the released tip. A plan
     * must be on the form.
     */
    private void checkPlanStatus(BeforeDoOperationEventArgs args) {
        DynamicObject plan = (DynamicObject) this.getModel().getValue("plan");
        DynamicObject currPlan = BusinessDataServiceHelper.loadSingleFromCache(plan.getPkValue(),FCC_CHECKOUT_PLAN);
        if("B".equals(currPlan.getString("planstatus"))){
            this.getView().showTipNotification(ResManager.loadKDString("计划已发布，请刷新后重试。", "CheckoutFlowDetailFormPlugin_9", "fi-fcc-formplugin"));
            args.setCancel(true);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // New, copied and moved rows need the per-row locks applied again.
        if ("newentry".equals(operateKey) || COPY_ENTRY.equals(operateKey)) {
            disableVirtualTaskInfo();
        } else if ("confirm".equals(operateKey) || "canconfirm".equals(operateKey)) {
            OperationResult operationResult = args.getOperationResult();
            // On success the flow is refreshed. The parent view is refreshed with the org and the
            // operation key as variables, its treeviewap is redrawn, and the collected actions are
            // sent to it.
            if (operationResult.isSuccess()) {
                this.getView().invokeOperation("refresh");
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("currOrg", org.getPkValue().toString());
                operateOption.setVariableValue(operateKey, operateKey);
                this.getView().getParentView().invokeOperation("refresh", operateOption);
                IFormView parentView = this.getView().getParentView();
                parentView.updateView("treeviewap");
                this.getView().sendFormAction(parentView);
            }
        } else if ("save".equals(operateKey)) {
            OperationResult operationResult = args.getOperationResult();
            if (operationResult.isSuccess()) {
                // A successful save reloads the flow so that the stored values and status are
                // shown.
                this.getView().invokeOperation("refresh");
            }
        } else if("moveentryup".equals(operateKey)||"moveentrydown".equals(operateKey)||"sortbydate".equals(operateKey)) {
            disableVirtualTaskInfo();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        logger.info("propertyChanged(): rowIndex:"+rowIndex+";entrysize():"+this.getModel().getEntryEntity(TASK_ENTRY).size());
        if (TASK_NUMBER.equals(name)) {
            DynamicObject newTask = (DynamicObject) newValue;
            // Clearing the task leaves the other row fields as they are.
            if(newTask==null){
                return;
            }
            if(this.buildCurAndSubTaskForLookUp(newTask.getLong("id"))){
                disableVirtualTaskInfo();
                return;
            }
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            long orgId = org.getLong("id");
            // The flow's org must be set, because its id is read without a check.
            DynamicObject bizOrgColl = getBizOrgColl(orgId);
            setEorg(bizOrgColl, rowIndex);
            setType(newTask,rowIndex);
            setExecutor(org, newTask, rowIndex);
            setExecutionTor(org,newTask,rowIndex);
            setPlanDate(newTask, rowIndex);
            this.getModel().setValue("pretaskstext", null, rowIndex);
        } else if (EBIZORG.equals(name)) {
            setSubTaskField(EBIZORG, rowIndex,newValue);
        } else if (BIZBOOKTYPE.equals(name)) {
            setSubTaskField(BIZBOOKTYPE, rowIndex,newValue);
        } else if (EXECUTOR.equals(name)) {
            setSubTaskField(EXECUTOR,rowIndex,newValue);
        }else if(PLAN_EXECUTION_TOR.equals(name)){
            setMainDutyTor(rowIndex);
        }
    }

    /**
     * Takes the first user in planexecutiontor, reloads it as a full bos_user record and stores it
     * in maindutytor directly on the row, then refreshes the entry cache and the row. An empty
     * list or an empty first entry leaves maindutytor unchanged.
     */
    private void setMainDutyTor(int rowIndex) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
        if(entryEntity.size()==0){
            return;
        }
        DynamicObject taskEntity = entryEntity.get(rowIndex);
        DynamicObjectCollection planExecutionTor = taskEntity.getDynamicObjectCollection(PLAN_EXECUTION_TOR);
        if(planExecutionTor.size()>0){
            DynamicObject userEntity = planExecutionTor.get(0);
            DynamicObject user = userEntity.getDynamicObject("fbasedataid");
            if(user!=null){
                user = BusinessDataServiceHelper.loadSingle(user.getPkValue(), "bos_user");
                taskEntity.set(MAIN_DUTY_TOR,user);
                this.getModel().updateEntryCache(entryEntity);
                this.getView().updateView(TASK_ENTRY,rowIndex);
            }
        }
    }

    /**
     * Copies the type of the task's business system into the row and locks bizbooktype when that
     * type is empty or the task has no business system.
     */
    private void setType(DynamicObject newTask,int rowIndex) {
        DynamicObject bizsystem = newTask.getDynamicObject("bizsystem");
        if(bizsystem!=null){
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(bizsystem.getPkValue(), FCC_BIZSYSTEM);
            if(dynamicObject!=null){
                Object type = dynamicObject.get("type");
                this.getModel().setValue("type",type,rowIndex);
                if(ObjectUtils.isEmpty(type)){
                    this.getView().setEnable(Boolean.FALSE, rowIndex, BIZBOOKTYPE);
                }
            }
        }else{
            this.getView().setEnable(Boolean.FALSE, rowIndex, BIZBOOKTYPE);
        }
    }

    /**
     * Copies a changed field from a task-set row to its direct child rows, found by pid. Rows
     * without a task, or holding an ordinary task, copy nothing.
     */
    public void setSubTaskField(String field, int rowIndex, Object newValue) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
        logger.info("setSubTaskField(): entryEntity size："+entryEntity.size()+";rowIndex:"+rowIndex);
        DynamicObject dynamicObject = entryEntity.get(rowIndex);

        DynamicObject checkoutTask = dynamicObject.getDynamicObject(TASK_NUMBER);
        if(checkoutTask==null){
            return;
        }
        String taskType = checkoutTask.getString("tasktype");
        if (TaskTypeEnum.TASK_SET.getType().equals(taskType)) {
            for (DynamicObject task : entryEntity) {
                if (task.getLong("pid") == dynamicObject.getLong("id")){
                    this.getModel().setValue(field, newValue, task.getInt("seq") - 1);
                }
            }
        }

    }


    /**
     * Queries org relations that start from the given org and whose relation-type totype is "10",
     * returning the first one, or null when there are none; setEorg reads its toorg.
     */
    public DynamicObject getBizOrgColl(long bizOrgID) {
        QFilter typeFilter = new QFilter("typerelation.totype", "=", "10");
        QFilter fromOrgFilter = new QFilter("fromorg", "=", bizOrgID);
        DynamicObjectCollection bizOrgColl = QueryServiceHelper.query("bos_org_orgrelation",
                "fromorg,toorg,id", new QFilter[] {fromOrgFilter, typeFilter});
        if(bizOrgColl.isEmpty()) {
            return null;
        }
        return bizOrgColl.get(0);
    }

    @Override
    public void click(EventObject evt) {
        // The pre-tasks cell opens the pre-tasks modal for a child row that holds a task, while
        // top-level rows and empty rows do nothing. The expand and collapse labels act on the
        // selected rows, or on the whole tree when nothing is selected.
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (PRE_TASKS_TEXT.equals(key)) {
            IDataModel model = this.getModel();
            int currentRowIndex = model.getEntryCurrentRowIndex(TASK_ENTRY);
            // flowId links the pre-task record to this flow, and taskId, the row's own id, links
            // it to the row.
            Long flowId = (Long) model.getValue("id");
            DynamicObjectCollection entryEntity = model.getEntryEntity(TASK_ENTRY);
            DynamicObject task = entryEntity.get(currentRowIndex);
            if(task.getLong("pid") == 0L ){
                return;
            }
            if(task.getDynamicObject(TASK_NUMBER)==null){
                return;
            }
            Object taskId = task.getPkValue();
            openPreTasksForm(taskId, flowId);
        }

        TreeEntryGrid grid = this.getView().getControl(TASK_ENTRY);
        int[] rows = grid.getSelectRows();
        if("expand".equals(control.getKey())){
            if(rows.length ==0 ){
                grid.setCollapse(false);

            }else{
                grid.expand(rows);
            }
        }
        if("collapse".equals(control.getKey())){
            if(rows.length ==0 ){
                grid.setCollapse(true);
            }else{
                grid.collapse(rows);
            }

        }
    }

    /**
     * Opens the pre-tasks form modally in view status and returns to closedCallBack under
     * PRE_TASKS_TEXT. An existing record for this flow and row is opened by its id; otherwise
     * flowId and taskId are passed so a new record can be made. Every other row holding an
     * ordinary task is sent as a candidate, together with the plan method.
     */
    private void openPreTasksForm(Object taskId, Long flowId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(FCC_CHECKOUT_PRETASKS);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setBillStatus(BillOperationStatus.VIEW);
        showParameter.setCloseCallBack(new CloseCallBack(this, PRE_TASKS_TEXT));

        QFilter qFilter = new QFilter("flowid", "=", flowId);
        qFilter.and("taskrowid", "=", taskId);
        DynamicObject preTask = QueryServiceHelper.queryOne(FCC_CHECKOUT_PRETASKS, "id", new QFilter[]{qFilter});
        boolean edit = false;
        if (preTask != null) {
            showParameter.setPkId(preTask.get("id").toString());
            edit = true;
        }
        if (!edit) {
            showParameter.setCustomParam("flowId", flowId);
            showParameter.setCustomParam("taskId", taskId);
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);

        List<Map<String, Object>> entries = new ArrayList<>(16);
        for (DynamicObject task : entryEntity) {
            Map<String, Object> map = new HashMap<>(8);
            DynamicObject checkoutTask = task.getDynamicObject(TASK_NUMBER);
            // A row with no task chosen yet is not offered.
            if (checkoutTask == null) {
                continue;
            }
            String taskType = checkoutTask.getString("tasktype");
            // Task sets and the row itself are not offered as pre-tasks.
            if (!taskType.equals(TaskTypeEnum.TASK_SET.getType()) && !task.getPkValue().equals(taskId)) {
                map.put(TASK_NUMBER, task.getLong(FCCField.id_("tasknumber")));
                map.put(EBIZORG, task.getLong(FCCField.id_("ebizorg")));
                map.put(TYPE, task.getString(TYPE));
                map.put(START_DATE, task.getDate(START_DATE));
                map.put(END_DATE, task.getDate(END_DATE));
                map.put(START_DAYTIME, task.getInt(START_DAYTIME));
                map.put(END_DAYTIME, task.getInt(END_DAYTIME));
                map.put(BIZBOOKTYPE, task.getLong(FCCField.id_("bizbooktype")));
                map.put("othertaskid", task.getLong("id"));
                entries.add(map);
            }
        }
        // The candidate list is passed under the taskentry key, each entry carrying ids, type,
        // planned times and bizbooktype.
        showParameter.setCustomParam(TASK_ENTRY, entries);
        DynamicObject plan = (DynamicObject) getModel().getValue("plan");
        if (plan != null) {
            showParameter.setCustomParam("method", plan.getString("method"));
        }
        this.getView().showForm(showParameter);
    }
}
