/*
 * Provides static helpers for the checkout workbench forms. They find the checkout plan for the
 * chosen day or month and load released flow-detail task entries for the selected organizations.
 * They rebuild those entries into a paged tree entry, roll child status, delay and actual times up
 * into their task-set rows, and write counts, progress and per-business-system cards onto labels
 * and a card entry. Most methods read model fields (checkmethod, date, month, checkoutplan,
 * currentpage, pagesize) and page-cache keys (allNodeIds, showDetail*, tab, filterBizSystem,
 * focusNodeId, leafOrgIds) that must already be set. loadAllEntryRows drives the main path: load,
 * optional filter, pretask lookup, showTask, then refreshDelayStatus; other helpers write status
 * counters to the "fi" database and send message-center notices.
 */
package kd.fi.fcc.formplugin.util;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.RadioEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.bd.util.ContextUtil;
import kd.fi.fcc.business.helper.CheckOutTaskHelper;
import kd.fi.fcc.common.cache.CacheKeyPrefix;
import kd.fi.fcc.common.cache.FccLocalCacheKey;
import kd.fi.fcc.common.cache.FccMemCache60Sec;
import kd.fi.fcc.common.constant.FCCField;
import kd.fi.fcc.common.enums.CheckOutNumStatusEnum;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.CheckoutPlanStatusEnum;
import kd.fi.fcc.common.enums.DelayStatusEnum;
import kd.fi.fcc.common.enums.OrgPermissionEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;

/**
 * 工作台中的工具类
 */
public class WorkBenchFormUtils {
    /**
     * Shared logger; setProcessDetail, showBizSystemStats and loadAllEntryRows write trace values
     * through it, such as the computed total time and the cached node id string.
     */
    private static Log logger = LogFactory.getLog(WorkBenchFormUtils.class);
    /** 结账计划 */
    private static final String CHECKOUTPLAN = "checkoutplan";
    /** 任务分录 */
    private static final String TASK_ENTRY = "treeentryentity";
    /** 标签-结账计划名称 */
    private static final String LAB_CHECKPLANNAME = "label_checkplanname";
    /** 标签-结账计划编号 */
    private static final String LAB_CHECKPLANNUM = "label_checkplannum";
    /** 标签-当前选中的树形组织 */
    private static final String LAB_ORG = "label_org";
    /** 标签-当前组织的状态 */
    private static final String LAB_STATUS = "label_status";
    /** 标签-当前组织的总用时 */
    private static final String LAB_TOTALTIME = "label_totalTime";
    /** 标签-当前组织结账流程的完成进度 */
    private static final String LAB_PROCESS = "label_process";
    /** 进度条 */
    private static final String PROCESS_BARAP = "progressbarap";
    /** 未开始标签 */
    private static final String LAB_NOT_START = "label_notstart_data";
    /** 进行中标签 */
    private static final String LAB_DOING = "label_doing_data";
    /** 已完成标签 */
    private static final String LAB_DONE = "label_done_data";
    /** 失败标签 */
    private static final String LAB_FAILED = "label_failed_data";
    /** 已延期标签 */
    private static final String LAB_DELAY = "label_delay_data";
    /** 警告标签 */
    private static final String LAB_WARN = "label_warn_data";
    /** 标签数组 */
    private static final String[] LAB_ARRAY = new String[]{LAB_NOT_START, LAB_DOING, LAB_DONE, LAB_FAILED, LAB_DELAY, LAB_WARN};
    /** 任务状态 */
    private static final String TASKSTATUS = "taskstatus";
    /** 是否延期 */
    private static final String ISDELAY = "isdelay";
    /** 任务类型 */
    private static final String TASKTYPE = "tasknumber.tasktype";
    /** 计划结束时间 */
    private static final String PLANENDTIME = "endtime";
    /** 计划结束时间 */
    private static final String PLANDAYENDTIME = "enddaytime";
    /** 实际开始时间 */
    private static final String TRUESTARTTIME = "truestarttime";
    /** 实际结束时间 */
    private static final String TRUEENDTIME = "trueendtime";
    /** 核算方式 */
    private static final String CHECK_METHOD = "checkmethod";
    /** 查询日期 */
    private static final String DATE_SEARCH = "date";
    /** 日结 */
    private static final String DAY_CHECK = "day_check";
    /** 月结 */
    private static final String MONTH_CHECK = "month_check";
    /** 任务集类型 */
    private static final String TASKSET = "1";
    /**个人工作台*/
    private static final String PERSON_WORKBENCH = "fcc_workbench_person";
    /** 业务系统基础资料 */
    private static final String BIZSYSTEM = "bizsystem";
    /** 业务系统卡片分录 */
    private static final String CARD_ENTRY = "cardentry";

    /**
     * 通过查询时间获得指定日期范围内的结账计划
     *
     * @param view
     * @return
     */
    public static DynamicObject getCheckPlan(IFormView view) {
        // Both filters stay null unless checkmethod equals day_check or month_check, so only those
        // two methods add a cycle filter and a date or month window to the query.
        QFilter qFilter1 = null;
        QFilter qFilter2 = null;
        // Plan status is limited to the three codes B, D and E; getNumCheckPlan uses the same set,
        // so the two lookups agree on which plans count.
        QFilter qFilter3 = new QFilter("planstatus", "in", new String[]{"B", "D", "E"});
        String checkMethod = (String) view.getModel().getValue(CHECK_METHOD);
        // In day mode a plan matches when the chosen date lies inside its startdate to enddate
        // range, with both ends included.
        if (DAY_CHECK.equals(checkMethod)) {
            Date date = (Date) view.getModel().getValue(DATE_SEARCH);
            // With no date chosen the method returns null instead of querying with a partial
            // filter set.
            if (null == date) {
                return null;
            }
            qFilter1 = new QFilter("method", "=", CheckoutCycleEnum.DAY_END.getValue());
            qFilter2 = new QFilter("startdate", "<=", date).and(new QFilter("enddate", ">=", date));
        } else if (MONTH_CHECK.equals(checkMethod)) {
            // Month mode reads the separate "month" field of the model, not the "date" field used
            // in day mode.
            Date month = (Date) view.getModel().getValue("month");
            if (null == month) {
                return null;
            }
            // 将Date转换为LocalDate
            LocalDate localDate = month.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            // 将日部分设置为1
            if (localDate.getDayOfMonth() != 1) {
                LocalDate firstDayOfMonth = localDate.withDayOfMonth(1);
                // 将LocalDate转换回Date
                month = Date.from(firstDayOfMonth.atStartOfDay(ZoneId.systemDefault()).toInstant());
            }
            qFilter1 = new QFilter("method", "=", CheckoutCycleEnum.MONTH_END.getValue());
            // The <= and >= pair on the same field acts as an equality test on the normalized
            // month.
            qFilter2 = new QFilter("month", "<=", month).and(new QFilter("month", ">=", month));
        }
        // Only id, number, name, status, planstatus and method are loaded, so callers of this
        // result can read just those fields.
        return BusinessDataServiceHelper.loadSingleFromCache(
                "fcc_checkout_plan", "id,number,name,status,planstatus,method", new QFilter[]{qFilter1, qFilter2, qFilter3});
    }

    /**
     * 获得月结或者日结的日期查询范围
     *
     * @param view
     * @param monthControl
     * @param dateControl
     */
    public static void setDateRange(IFormView view, String monthControl, String dateControl) {
        // getDateRange gives two entries for each cycle. Either lower bound, and the month upper
        // bound, can be null when no plan qualifies; in day mode the upper bound is the current
        // time.
        List<Date> monthRange = getDateRange(CheckoutCycleEnum.MONTH_END.getValue());
        List<Date> dayRange = getDateRange(CheckoutCycleEnum.DAY_END.getValue());
        DateEdit monthEdit = view.getControl(monthControl);
        // A null bound leaves that side of the picker as it was instead of clearing it.
        if (null != monthRange.get(0)) {
            monthEdit.setMinDate(monthRange.get(0));
        }
        if (null != monthRange.get(1)) {
            monthEdit.setMaxDate(monthRange.get(1));
        }

        // The day picker is bounded the same way, from the earliest plan start date up to the
        // current time.
        DateEdit dayEdit = view.getControl(dateControl);
        if (null != dayRange.get(0)) {
            dayEdit.setMinDate(dayRange.get(0));
        }
        if (null != dayRange.get(1)) {
            dayEdit.setMaxDate(dayRange.get(1));
        }
    }

    /**
     * 计算任务分录中各个状态的总数
     *
     * @param model
     * @param view
     */
    public static void showStatusTotal(IDataModel model, IFormView view) {
        // Counts over the model's current tree entry rows; the three-argument form does the work.
        DynamicObjectCollection taskEntry = model.getEntryEntity(TASK_ENTRY);
        showStatusTotal(model, view, taskEntry);
    }
    /**
     * 计算任务分录中各个状态的总数
     *
     * @param model
     * @param view
     * @param taskEntry 任务分录
     */
    public static void showStatusTotal(IDataModel model, IFormView view, Collection<DynamicObject> taskEntry) {
        // Only leaf tasks are counted; task-set rows and rows without a task are skipped, so these
        // counters and the derived total describe real tasks only.
        int notStart = 0;
        int doing = 0;
        int done = 0;
        int failed = 0;
        int warn = 0;
        int normal = 0;
        int delay = 0;
        // Sets keep distinct timestamps only, which is enough because later steps take just their
        // min or max.
        Set<Date> planEndTimes = new HashSet<>(10);
        Set<Date> trueStartTimes = new HashSet<>(10);
        Set<Date> trueEndTimes = new HashSet<>(10);
        // With no rows all six count labels show "0" and the time sets stay empty; plan labels and
        // the org header below are still refreshed.
        if (null == taskEntry || taskEntry.isEmpty()) {
            setAllLabelZero(view);
        } else {
            // Properties are resolved once from the first row's type and then read with
            // getValueFast for every row, so all rows must share that type.
            DynamicObject firstRow = taskEntry.iterator().next();
            DynamicObjectType taskDynamicObjectType = firstRow.getDynamicObjectType();
            DynamicProperty taskStatusProperty = taskDynamicObjectType.getProperty(TASKSTATUS);
            DynamicProperty isdelayProperty = taskDynamicObjectType.getProperty(ISDELAY);
            DynamicProperty trueStartTimeProperty = taskDynamicObjectType.getProperty(TRUESTARTTIME);
            DynamicProperty trueEndTimeProperty = taskDynamicObjectType.getProperty(TRUEENDTIME);
            DynamicProperty planDayEndTimeProperty = taskDynamicObjectType.getProperty(PLANDAYENDTIME);
            DynamicProperty planEndTimeProperty = taskDynamicObjectType.getProperty(PLANENDTIME);
            // 获取任务 基础属性
            DynamicProperty taskNumberProp = taskDynamicObjectType.getProperty("tasknumber");
            //获取任务类型属性
            DynamicProperty taskTypeProp = ((BasedataProp) taskNumberProp).getDynamicComplexPropertyType().getProperty("tasktype");

            // The check method decides which planned-end field feeds planEndTimes: enddaytime in
            // day mode, endtime otherwise.
            Object checkMethod = model.getValue(CHECK_METHOD);
            Label label_not_start = view.getControl(LAB_NOT_START);
            Label label_doing = view.getControl(LAB_DOING);
            Label label_done = view.getControl(LAB_DONE);
            Label label_failed = view.getControl(LAB_FAILED);
            Label label_delay = view.getControl(LAB_DELAY);
            Label label_warn = view.getControl(LAB_WARN);
            for (DynamicObject task : taskEntry) {
                //获取当前 任务ID
                DynamicObject checkoutTask = (DynamicObject) taskNumberProp.getValueFast(task);
                // A row with no linked task is skipped before anything is counted or collected.
                if (checkoutTask == null) continue;
                String taskType = (String) taskTypeProp.getValueFast(checkoutTask);
                //跳过 任务集类型
                if (TASKSET.equals(taskType)) {
                    continue;
                }

                String taskstatus = (String) taskStatusProperty.getValueFast(task);
                String isdelay = (String) isdelayProperty.getValueFast(task);
                Date trueEndTime = (Date) trueEndTimeProperty.getValueFast(task);
                Date trueStartTime = (Date) trueStartTimeProperty.getValueFast(task);
                if (null != trueStartTime) {
                    trueStartTimes.add(trueStartTime);
                }
                if (null != trueEndTime) {
                    trueEndTimes.add(trueEndTime);
                }

                // A null planned end is not collected; if no row has one, a fallback time is used
                // further down.
                if (DAY_CHECK.equals(checkMethod)) {
                    Date planEndTime = (Date) planDayEndTimeProperty.getValueFast(task);
                    if (null != planEndTime) {
                        planEndTimes.add(planEndTime);
                    }
                } else {
                    Date planEndTime = (Date) planEndTimeProperty.getValueFast(task);
                    if (null != planEndTime) {
                        planEndTimes.add(planEndTime);
                    }
                }

                // Status codes "a" to "e" each feed one counter; any other code is counted nowhere
                // and so also drops out of the total computed below.
                switch (taskstatus) {
                    case "a":
                        notStart++;
                        break;
                    case "b":
                        doing++;
                        break;
                    case "c":
                        done++;
                        break;
                    case "d":
                        failed++;
                        break;
                    case "e":
                        warn++;
                        break;
                    default:
                        break;
                }
                // Only the "b" count reaches a label; it is shown as the delay count.
                switch (isdelay) {
                    case "a":
                        normal++;
                        break;
                    case "b":
                        delay++;
                        break;
                    default:
                        break;
                }
            }
            // The six count labels are written here only in the non-empty branch; the empty branch
            // zeroed them earlier.
            label_not_start.setText(String.valueOf(notStart));
            label_doing.setText(String.valueOf(doing));
            label_done.setText(String.valueOf(done));
            label_failed.setText(String.valueOf(failed));
            label_delay.setText(String.valueOf(delay));
            label_warn.setText(String.valueOf(warn));
        }

        // Plan name and number come from the model's checkoutplan and are blank when it is null,
        // whatever the task rows contain.
        Label label_checkplanname = view.getControl(LAB_CHECKPLANNAME);
        Label label_checkplannum = view.getControl(LAB_CHECKPLANNUM);
        DynamicObject checkPlan = (DynamicObject) model.getValue(CHECKOUTPLAN);
        label_checkplanname.setText(checkPlan == null ? "" : checkPlan.getString("name"));
        label_checkplannum.setText(checkPlan == null ? "" : checkPlan.getString("number"));
        Label label_org = view.getControl(LAB_ORG);
        Label label_status = view.getControl(LAB_STATUS);
        Label label_totalTime = view.getControl(LAB_TOTALTIME);
        Label label_process = view.getControl(LAB_PROCESS);
        ProgressBar process_barap = view.getControl(PROCESS_BARAP);
        // The header shows the focused node of the "treeviewap" tree; its text is cut at the first
        // underscore, so "North_5" becomes "North".
        TreeView orgTree = view.getControl("treeviewap");
        Map<String, Object> focusNodeMap = orgTree.getTreeState().getFocusNode();
        if (null != focusNodeMap && !focusNodeMap.isEmpty()) {
            String orgname = (String) focusNodeMap.get("text");
            if (orgname.contains("_")) {
                int index = orgname.indexOf("_");
                // 截取第一个 _ 符号之前的内容
                orgname = orgname.substring(0, index);
            }
            // Status and progress are cleared and the bar hidden first; one status branch below
            // sets them again when there are tasks.
            label_status.setText("");
            label_process.setText("");
            view.setVisible(false, PROCESS_BARAP);
            label_org.setText(orgname);
            // The total covers the five status counters only. When it is zero the total time shows
            // 0h and the method stops with the status left blank.
            int total = notStart + doing + done + failed + warn;
            if (total == 0) {
                label_org.setText(orgname);
                label_totalTime.setText(String.format(ResManager.loadKDString("%sh", "WorkBenchFormUtils_6", "fi-fcc-formplugin"), 0));
                return;
            }
            // Delay is judged against the latest planned end; when no row had one, today's local
            // midnight is used instead.
            Date latestPlanEndDate;
            if (!planEndTimes.isEmpty()) {
                latestPlanEndDate = Collections.max(planEndTimes);
            } else {
                // 获取当前时间
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                latestPlanEndDate = c.getTime();
            }

            // The comparison end defaults to now. Only when every counted task is done and some
            // actual end exists is the latest actual end used, so an unfinished org compares the
            // current time with its latest planned end.
            Date latestTrueEndDate = new Date();
            if (done == total && trueEndTimes.size() > 0) {
                latestTrueEndDate = Collections.max(trueEndTimes);
            }
            // Earliest actual start of any counted task; it stays null when none has started, and
            // then the total time stays 0.
            Date firstTrueStartDate = null;
            if (trueStartTimes.size() > 0) {
                firstTrueStartDate = Collections.min(trueStartTimes);
            }
            // Delayed when the comparison end is later than the latest planned end; for example a
            // planned end of 10:00 with all tasks done and the last finished at 11:00 is delayed.
            boolean isDelay = latestTrueEndDate.compareTo(latestPlanEndDate) > 0;
            // Percentage of done tasks, rounded to the nearest whole number; 2 of 3 gives 66.67
            // and shows 67.
            double taskpercent = ((double) done / total) * 100;
            int roundedTaskPercent = (int) Math.round(taskpercent);
            long totalTime = 0;
            // Hours are elapsed milliseconds divided by 3,600,000 with integer division, so 90
            // minutes shows as 1.
            if (firstTrueStartDate != null) {
                // 计算接收到的当前组织 的 总用时 (lastTrueEndTime-firstTrueStartTime) h
                totalTime = (latestTrueEndDate.getTime() - firstTrueStartDate.getTime()) / (1000 * 60 * 60);
            }
            // The count is formatted with grouping separators, so 1234 becomes "1,234", then
            // placed into the localized "%sh" template.
            label_totalTime.setText(String.format(ResManager.loadKDString("%sh", "WorkBenchFormUtils_6", "fi-fcc-formplugin"), String.format("%,d", totalTime)));
            // Branches are tried in this order. The not-started branch comes first, and since done
            // never exceeds total, one of the remaining four always matches.
            if (!isDelay && notStart == total) {
                label_status.setText(ResManager.loadKDString("未开始", "WorkBenchFormUtils_0", "fi-fcc-formplugin"));
                label_process.setText(done + "/" + total);
                view.setVisible(true, PROCESS_BARAP);
                process_barap.setPercent(roundedTaskPercent);
                setLabelStyle("#212121", view);
            } else if (!isDelay && done == total) {
                label_status.setText(ResManager.loadKDString("已结账", "WorkBenchFormUtils_1", "fi-fcc-formplugin"));
                label_process.setText(done + "/" + total);
                view.setVisible(true, PROCESS_BARAP);
                process_barap.setPercent(roundedTaskPercent);
                setLabelStyle("#1BA854", view);
            } else if (!isDelay && done < total) {
                label_status.setText(ResManager.loadKDString("进行中", "WorkBenchFormUtils_2", "fi-fcc-formplugin"));
                label_process.setText(done + "/" + total);
                view.setVisible(true, PROCESS_BARAP);
                process_barap.setPercent(roundedTaskPercent);
                setLabelStyle("#276FF5", view);
            } else if (isDelay && done == total) {
                label_status.setText(ResManager.loadKDString("延期完成", "WorkBenchFormUtils_3", "fi-fcc-formplugin"));
                label_process.setText(done + "/" + total);
                view.setVisible(true, PROCESS_BARAP);
                process_barap.setPercent(roundedTaskPercent);
                setLabelStyle("#FF991C", view);
            } else if (isDelay && done < total) {
                label_status.setText(ResManager.loadKDString("已延期", "WorkBenchFormUtils_4", "fi-fcc-formplugin"));
                label_process.setText(done + "/" + total);
                view.setVisible(true, PROCESS_BARAP);
                process_barap.setPercent(roundedTaskPercent);
                setLabelStyle("#FF991C", view);
            }
        } else {
            // With no focused node the org, status and progress are cleared and the bar hidden;
            // the total-time label keeps its previous text.
            label_status.setText("");
            label_process.setText("");
            label_org.setText("");
            view.setVisible(false, PROCESS_BARAP);
        }
    }

    /**
     * 设置当前树形组织选中时的文本颜色
     *
     * @param color
     * @param view
     */
    private static void setLabelStyle(String color, IFormView view) {
        // Sends an "fc" property for the status label only, whichever caller asks; the color
        // string is passed through as given.
        Map<String, Object> map = new HashMap<>();
        map.put("fc", color);
        view.updateControlMetadata(LAB_STATUS, map);
    }

    /**
     * 校验指定任务明细项是否延期
     *
     * @param dynamicObject
     * @param date
     * @param checkMethod
     * @return
     */
    public static boolean checkIsDelay(DynamicObject dynamicObject, Date date, String checkMethod) {
        // The reference time is now, except for a done task with an actual end, which is compared
        // by that end. A finished task is judged by when it ended and an open one by the current
        // time.
        Date trueEndtime = (Date) dynamicObject.getDynamicObjectType().getProperty(TRUEENDTIME).getValueFast(dynamicObject);
        Date currentDate = new Date();
        String taskstatus = (String) dynamicObject.getDynamicObjectType().getProperty(TASKSTATUS).getValueFast(dynamicObject);
        if (taskstatus.equals(TaskStatusEnum.DONE.getType()) && trueEndtime != null) {
            currentDate = trueEndtime;
        }
        // In day mode enddaytime holds seconds after midnight, applied to the given date; 64800
        // becomes 18:00:00 on that date. A negative value means no planned time and gives false.
        if (DAY_CHECK.equals(checkMethod)) {
            int planDayEndTimeSeconds = dynamicObject.getInt(PLANDAYENDTIME);
            if (planDayEndTimeSeconds >= 0) {
                Date planDayEndTime = toDayTime(date, planDayEndTimeSeconds);
                // Delayed only when the planned moment is strictly before the reference time;
                // ending exactly on time is not a delay.
                return planDayEndTime.before(currentDate);
            } else {
                return false;
            }
        } else {
            // Month mode compares the endtime field directly; a null endtime falls through to
            // false.
            Date planEndTime = (Date) dynamicObject.getDynamicObjectType().getProperty(PLANENDTIME).getValueFast(dynamicObject);
            if (null != planEndTime) {
                return planEndTime.before(currentDate);
            }
        }
        return false;
    }

    /**
     * 获取当前任务集的状态
     *
     * @param childStatus 子级状态集合
     * @return 当前任务集的状态
     */
    public static String getTaskSetStatus(List<String> childStatus) {
        String status = TaskStatusEnum.DOING.getType();
        // Null or empty input gives "" rather than a status, and refreshDelayStatus then writes
        // that blank onto the task set.
        if (null == childStatus || childStatus.isEmpty()) {
            return "";
        }
        // Null entries are ignored, so a list holding only nulls counts as all not started,
        // because allMatch is true on an empty stream. Any mix, such as done plus not started,
        // gives DOING.
        if (childStatus.stream().filter(Objects::nonNull).allMatch(element -> element.equals(TaskStatusEnum.NOT_START.getType()))) {
            return TaskStatusEnum.NOT_START.getType();
        } else if (childStatus.stream().filter(Objects::nonNull).allMatch(element -> element.equals(TaskStatusEnum.DONE.getType()))) {
            return TaskStatusEnum.DONE.getType();
        }
        return status;
    }

    /**
     * 从任务计划详情里面获取 key是任务集id,value是子级id的Set集合
     *
     * @param checkoutFlowDetails 任务计划详情数组
     * @return key是任务集id,value是子级id的Set集合的Map
     */
    public static Map<Long, Set<Long>> getPToSFromDetails(DynamicObject[] checkoutFlowDetails) {
        // Builds parent id to child ids across all entries of all details. Top-level rows have pid
        // 0 and never become keys.
        Map<Long, Set<Long>> parentToChilds = new HashMap<>(checkoutFlowDetails.length);
        // Guards the later read of element 0; an empty array gives an empty map.
        if (checkoutFlowDetails.length == 0) return parentToChilds;
        // The pid and id properties are resolved from the first detail's entry type and reused for
        // every detail.
        DynamicProperty taskentryProp = checkoutFlowDetails[0].getDynamicObjectType().getProperty("taskentry");
        DynamicProperty pidProp = ((TreeEntryProp) taskentryProp).getDynamicCollectionItemPropertyType().getProperty("pid");
        DynamicProperty idProp = ((TreeEntryProp) taskentryProp).getDynamicCollectionItemPropertyType().getProperty("id");
        for (DynamicObject checkoutFlowDetail : checkoutFlowDetails) {
            DynamicObjectCollection checkDetails = checkoutFlowDetail.getDynamicObjectCollection("taskentry");
            for (DynamicObject node : checkDetails) {
                Long pid = (Long) pidProp.getValueFast(node);
                Long id = (Long) idProp.getValueFast(node);
                // Rows (5, pid 0), (6, pid 5) and (7, pid 5) give {5: {6, 7}}; a repeated id
                // collapses inside the set.
                if (pid != 0L) {
                    parentToChilds.computeIfAbsent(pid, k -> new HashSet<>()).add(id);
                }
            }
        }
        return parentToChilds;
    }
    /**
     * 个人工作台 从任务计划详情里面获取 key是任务集id,value是子级id的Set集合
     *
     * @param checkoutFlowDetails 任务计划详情数组
     * @return key是任务集id,value是子级id的Set集合的Map
     */
    public static Map<Long, Set<Long>> getPPToSFromDetails(DynamicObject[] checkoutFlowDetails,String currentUserId) {
        // Personal variant: a child is kept only when the current user is its executor or one of
        // its planexecutiontor users, or when it is itself a task set. Sets are kept so deeper
        // assigned tasks stay reachable; showTask later drops sets with no leaf.
        Map<Long, Set<Long>> parentToChilds = new HashMap<>(checkoutFlowDetails.length);
        for (DynamicObject checkoutFlowDetail : checkoutFlowDetails) {
            DynamicObjectCollection checkDetails = checkoutFlowDetail.getDynamicObjectCollection("taskentry");
            for (DynamicObject node : checkDetails) {
                Long pid = node.getLong("pid");
                Long id = node.getLong("id");
                String taskType = node.getString(TASKTYPE);
                // User ids are compared as strings, so currentUserId must be the decimal string
                // form of the id.
                List<String> executorIds = new ArrayList<>(16);
                //获取主责人
                DynamicObject taskUser = node.getDynamicObject("executor");
                if(taskUser !=null){
                    executorIds.add(taskUser.getPkValue().toString());
                }
                // 获取经办人集合
                DynamicObjectCollection planExecutionTors = node.getDynamicObjectCollection("planexecutiontor");
                for (DynamicObject planExecutionTor : planExecutionTors) {
                    taskUser = planExecutionTor.getDynamicObject("fbasedataid");
                    if(taskUser !=null){
                        executorIds.add(taskUser.getPkValue().toString());
                    }
                }
                //只放入包含子级的对应任务集
                if (pid != 0 && (executorIds.contains(currentUserId) || TASKSET.equals(taskType))) {
                    parentToChilds.computeIfAbsent(pid, k -> new HashSet<>()).add(id);
                }
            }
        }
        return parentToChilds;
    }
    /**
     * 从任务计划详情里面获取所有的叶子节点
     *
     * @param checkoutFlowDetails 任务计划详情数组
     * @return 叶子节点id的Set集合
     */
    public static Set<Long> getAllLeafTaskId(DynamicObject[] checkoutFlowDetails) {
        // A leaf here is any row whose task exists and is not of the TASK_SET type; rows without a
        // task are left out.
        Set<Long> childTaskIds = new HashSet<>(checkoutFlowDetails.length);
        // An empty array returns at once so element 0 is not read.
        if (checkoutFlowDetails.length == 0) {
            return childTaskIds;
        }
        DynamicProperty taskentryProp = checkoutFlowDetails[0].getDynamicObjectType().getProperty("taskentry");
        // 获取任务 基础属性
        DynamicProperty taskNumberProp = ((TreeEntryProp) taskentryProp).getDynamicCollectionItemPropertyType().getProperty("tasknumber");
        //获取任务类型属性
        DynamicProperty taskTypeProp = ((BasedataProp) taskNumberProp).getDynamicComplexPropertyType().getProperty("tasktype");
        for (DynamicObject checkoutFlowDetail : checkoutFlowDetails) {
            DynamicObjectCollection checkDetails = checkoutFlowDetail.getDynamicObjectCollection("taskentry");
            for (DynamicObject node : checkDetails) {
                Long id = node.getLong("id");
                // 不是任务集就是叶子节点
                DynamicObject task = (DynamicObject) taskNumberProp.getValueFast(node);
                // Rows whose task reference is null are neither leaves nor sets and are ignored.
                if (task != null) {
                    String taskType = (String) taskTypeProp.getValueFast(task);
                    if (!TaskTypeEnum.TASK_SET.getType().equals(taskType)) {
                        childTaskIds.add(id);
                    }
                }
            }
        }
        return childTaskIds;
    }

    /**
     * 查找离父级最近的叶子任务集合
     *
     * @param leafTaskIds   叶子任务集合
     * @param id            父级id
     * @param childMap      父级id到子级id集合的映射
     * @param allLeafTaskIds 所有叶子
     * @return 如果任务集合由叶子就返回true,否则返回false
     */
    public static Boolean hasLeafTask(List<Long> leafTaskIds, Long id, Map<Long, Set<Long>> childMap, Set<Long> allLeafTaskIds) {
        //清除以先的数据
        leafTaskIds.clear();
        // The caller's list is cleared before filling, so one buffer can be reused across calls as
        // showTask does; the result is true when at least one leaf lies anywhere below id.
        findLeafByPid(id, childMap, leafTaskIds, allLeafTaskIds);
        return leafTaskIds.size() > 0;
    }

    /**
     * 通过递归查询出当前节点下所有的叶子
     *
     * @param id                父级
     * @param childMap          所有子级的集合
     * @param leafTaskIds       返回的叶子节点集合
     * @param allLeafTaskIds    所有叶子任务
     */
    private static void findLeafByPid(Long id, Map<Long, Set<Long>> childMap, List<Long> leafTaskIds, Set<Long> allLeafTaskIds) {
        // Depth-first walk. A child that is itself a key of childMap is recursed into but never
        // added; one that is not a key and is in allLeafTaskIds is added. The parent links must
        // form a tree, since a cycle would recurse without end.
        Set<Long> children = childMap.get(id);
        if (children == null || children.isEmpty()) {
            return;
        }
        // Deeper leaves are collected before this level's leaves; with {1: {2, 3}, 2: {4}} and
        // leaves {3, 4}, starting at 1 yields [4, 3].
        for (Long child : children) {
            findLeafByPid(child, childMap, leafTaskIds, allLeafTaskIds);
        }
        // A child with an empty child set is a key too, so it is not added here even when it is a
        // leaf.
        for (Long child : children) {
            if (!childMap.containsKey(child) && allLeafTaskIds.contains(child)) {
                leafTaskIds.add(child);
            }
        }
    }

    /**
     * 获取 任务计划详情查询字段
     *
     * @return fields
     */
    public static List<String> getFields() {
        // Fields loaded for fcc_checkout_flow_detail. setCheckFields copies each one by its last
        // segment into the tree row, so a field added here needs a property of the same name on
        // the tree entry type.
        List<String> fields = new ArrayList<>(17);
        fields.add("id");
        fields.add("org");
        // 任务id
        fields.add("taskentry.id");
        // 父级id
        fields.add("taskentry.pid");
        // 任务编号
        fields.add("taskentry.tasknumber");
        // 任务核算组织
        fields.add("taskentry.eorg");
        // 任务核算场景
        fields.add("taskentry.ebizorg");
        // 任务类型
        fields.add("taskentry.type");
        // 业务账簿类型
        fields.add("taskentry.bizbooktype");
        // 任务的主责任人
        fields.add("taskentry.executor");
        // 当前任务的执行人
        fields.add("taskentry.planexecutiontor");
        // 计划开始时间
        fields.add("taskentry.starttime");
        // 计划结束时间
        fields.add("taskentry.endtime");
        // 计划执行时间（开始）
        fields.add("taskentry.startdaytime");
        // 计划执行时间（结束）
        fields.add("taskentry.enddaytime");
        // 当前任务详情的任务状态
        fields.add("taskentry.taskstatus");
        // 是否延期
        fields.add("taskentry.isdelay");
        // 实际开始时间
        fields.add("taskentry.truestarttime");
        // 实际结束时间
        fields.add("taskentry.trueendtime");
        // 结账说明
        fields.add("taskentry.checkoutexplain");
        // 附件
        fields.add("taskentry.attachment");
        return fields;
    }

    /**
     * 获得所有叶子节点的组织及其任务状态
     *
     * @return
     */
    public static Map<String, String> getAllLeafOrgToStatus(DynamicObject checkPlan, List<Long> leafOrgIds, String openFormName, IFormView view) {
        // A missing plan or an empty org list gives an empty map without a query.
        if (checkPlan == null || leafOrgIds.isEmpty()) {
            return new HashMap<>();
        }
        QFilter qFilter1 = new QFilter("org", "in", leafOrgIds);
        QFilter qFilter2 = new QFilter("plan", "=", checkPlan.getLong("id"));
        QFilter qFilter3 = new QFilter("flowstatus", "=", CheckoutFlowStatusEnum.release.getType());
        // Task sets are excluded, so each org is judged by its leaf tasks only.
        QFilter qFilter4 = new QFilter("taskentry.tasknumber.tasktype", "!=", TASKSET);
        // 当前登录人是经办人，或是主责任人且没有经办人
        QFilter qFilter5 = new QFilter("taskentry.planexecutiontor.fbasedataid_id", "=", UserServiceHelper.getCurrentUserId()).or(
                new QFilter("taskentry.executor.id", "=", UserServiceHelper.getCurrentUserId()).and(
                new QFilter("taskentry.planexecutiontor.fbasedataid_id", "=", 0L)));
        // This flowdate filter is added only in day mode, below.
        QFilter qFilter6 = new QFilter("flowdate", "=", view.getModel().getValue(DATE_SEARCH));
        List<QFilter> filters = new ArrayList<>(6);
        filters.add(qFilter1);
        filters.add(qFilter2);
        filters.add(qFilter3);
        filters.add(qFilter4);
        String checkMethod = (String) view.getModel().getValue(CHECK_METHOD);
        // The current-user filter applies only when the caller passes the personal workbench form
        // name.
        if (PERSON_WORKBENCH.equals(openFormName)) {
            filters.add(qFilter5);
        }
        if (DAY_CHECK.equals(checkMethod)) {
            filters.add(qFilter6);
        }
        // The query returns flattened rows, one per matching task entry, carrying the header org
        // next to the entry fields that getTreeText and checkHasDelay read.
        DynamicObjectCollection checkFlows = QueryServiceHelper.query(
                "fcc_checkout_flow_detail", "org,taskentry.executor,taskentry.endtime,taskentry.trueendtime,taskentry.taskstatus,taskentry.enddaytime", filters.toArray(new QFilter[0]));
        // Rows are grouped by org value; the map key below is its toString form.
        Map<Object, List<DynamicObject>> groupByOrg = checkFlows.stream().collect(Collectors.groupingBy(map -> map.get("org")));
        //进行统计 这条分支是否已延期、已完成等
        Map<String, String> leafOrgToStatus = new HashMap<>(groupByOrg.size());
        for (Map.Entry<Object, List<DynamicObject>> entry : groupByOrg.entrySet()) {
            List<DynamicObject> checkoutFlowDetails = entry.getValue();
            // Each org's rows are reduced to one localized status text by getTreeText.
            leafOrgToStatus.put(entry.getKey().toString(), WorkBenchFormUtils.getTreeText(checkoutFlowDetails, view));
        }
        return leafOrgToStatus;
    }


    /**
     * 获得所有叶子节点的组织
     *
     * @param planId
     * @return
     */
    public static List<Long> getAllLeafOrgId(Long planId) {
        // Results are cached for 60 seconds under plan id, user id and method name, so one user
        // sees the same leaf list for that span even if permissions change.
        long userid = ContextUtil.getUserId();
        FccLocalCacheKey cacheKey = FccLocalCacheKey.getCacheKey(CacheKeyPrefix.CHECKOUT_PLAN, planId,userid,"WorkBenchFormUtils.getAllLeafOrgId");
        // On a cache hit the stored list is returned as it is, without recomputing.
        List<Long> leafOrgIds = (List<Long>) FccMemCache60Sec.get(cacheKey);
        if (leafOrgIds != null) {
            return leafOrgIds;
        }
        leafOrgIds = new ArrayList<>(50);
        // Permission is checked for view rights on fcc_checkout_flow_detail in the "fcc"
        // application.
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(userid, "fcc", "fcc_checkout_flow_detail", OrgPermissionEnum.VIEW.getValue());
        QFilter qFilter = null;
        Set<Long> visibleOrgIds = new HashSet<>();
        //判断用户是否具有全部组织权限
        if (!permOrgs.hasAllOrgPerm()) {
            // 用户具有计划组织的权限
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            //组织视图方案id
            long orgViewSchemaId = CheckOutViewUtil.getView(planId);
            //获取有权限组织及其所有上级组织
            Map<Long, List<Long>> allSuperiorOrgs = WorkBenchTreeUtils.getAllSuperiorOrgs(orgViewSchemaId, hasPermOrgs);
            // Without all-org permission the filter holds each permitted org plus all its
            // superiors in the plan's org view, so the tree keeps the path down to permitted
            // leaves. With full permission qFilter stays null and the whole view is used.
            if (!allSuperiorOrgs.isEmpty()) {
                for (Map.Entry<Long, List<Long>> entry : allSuperiorOrgs.entrySet()) {
                    Long key = entry.getKey();
                    List<Long> value = entry.getValue();
                    visibleOrgIds.add(key);
                    visibleOrgIds.addAll(value);
                }
            } else {
                //没有上级组织时直接使用有权限的组织
                visibleOrgIds.addAll(hasPermOrgs);
            }
            // The org filter is applied only in the limited-permission case.
            qFilter = new QFilter("org", "in", visibleOrgIds);
        }
        //获取计划视图下的组织
        Map<String, Map<String, String>> orgTreeMap = CheckOutViewUtil.getAllOrgByViewId(planId, qFilter, false);
        // Only entries flagged isleaf "1" are kept, and their string keys are parsed to Long.
        leafOrgIds = orgTreeMap.entrySet().stream()
                .filter(entry -> "1".equals(entry.getValue().get("isleaf")))
                .map(entry -> Long.parseLong(entry.getKey()))
                .collect(Collectors.toList());
        // The computed list is cached before return, so the next call within the window skips the
        // permission and view lookups.
        FccMemCache60Sec.put(cacheKey,leafOrgIds);
        return leafOrgIds;
    }

    /**
     * 更新指定行的任务是否完成
     *
     * @param taskId
     * @param taskStatus
     * @param trueStartTime
     * @param view
     */
    public static void updateTaskDetail(Long taskId, String taskStatus, Date trueStartTime, IFormView view, int selectRow) {
        // One timestamp serves every write, so a task done in one step gets identical start and
        // end.
        Date date = new Date();
        // Four cases. Done and never started: start = end = now. Done and started: only end = now.
        // Not done and never started: start = now and end cleared. Not done and started: start
        // kept and end cleared. Each writes the database through CheckOutTaskHelper, then mirrors
        // the values into model row selectRow.
        if (TaskStatusEnum.DONE.getType().equals(taskStatus)) {
            if (null == trueStartTime) {
                CheckOutTaskHelper.writeTaskFlowStatusAndTwoDate(taskId, taskStatus, date, date);
                view.getModel().setValue(TASKSTATUS, taskStatus, selectRow);
                view.getModel().setValue(TRUESTARTTIME, date, selectRow);
                view.getModel().setValue(TRUEENDTIME, date, selectRow);
            } else {
                // Only the end time is written here; the null start argument leaves the stored
                // start unchanged.
                CheckOutTaskHelper.writeTaskFlowStatus(taskId, taskStatus, null, date);
                view.getModel().setValue(TASKSTATUS, taskStatus, selectRow);
                view.getModel().setValue(TRUEENDTIME, date, selectRow);
            }
        } else {
            if (null == trueStartTime) {
                CheckOutTaskHelper.writeTaskFlowStatusAndTwoDate(taskId, taskStatus, date, null);
                view.getModel().setValue(TASKSTATUS, taskStatus, selectRow);
                view.getModel().setValue(TRUESTARTTIME, date, selectRow);
                view.getModel().setValue(TRUEENDTIME, null, selectRow);
            } else {
                // The existing start is passed back so the combined writer keeps it while clearing
                // the end.
                CheckOutTaskHelper.writeTaskFlowStatusAndTwoDate(taskId, taskStatus, trueStartTime, null);
                view.getModel().setValue(TASKSTATUS, taskStatus, selectRow);
                view.getModel().setValue(TRUEENDTIME, null, selectRow);
            }
        }
    }

    /**
     * 收集任务状态更新参数，并同步更新实体中的字段
     *
     * @param taskId
     * @param taskStatus
     * @param trueStartTime
     * @param entryDyo
     * @param taskStatusProperty
     * @param trueStartTimeProperty
     * @param trueEndTimeProperty
     * @param paramsA
     * @param paramsB
     */
    public static void updateTaskDetail(Long taskId, String taskStatus, Date trueStartTime, DynamicObject entryDyo, DynamicProperty taskStatusProperty,
                                        DynamicProperty trueStartTimeProperty, DynamicProperty trueEndTimeProperty, List<Object[]> paramsA, List<Object[]> paramsB) {
        // Batch form: nothing is written to the database. Rows are added to paramsA as [status,
        // end, user, id] or to paramsB as [status, start, end, user, id], so the caller's SQL must
        // bind in those orders. The entry object is updated to match.
        Date date = new Date();
        long currUserId = RequestContext.get().getCurrUserId();
        if (TaskStatusEnum.DONE.getType().equals(taskStatus)) {
            if (null == trueStartTime) {
                // Done and never started: start and end both get the same now.
                paramsB.add(new Object[]{taskStatus, date, date, currUserId,taskId});
                taskStatusProperty.setValueFast(entryDyo, taskStatus);
                trueStartTimeProperty.setValueFast(entryDyo, date);
                trueEndTimeProperty.setValueFast(entryDyo, date);
            } else {
                // Done and already started: only the end time is sent, through the shorter paramsA
                // shape.
                paramsA.add(new Object[]{taskStatus, date,currUserId, taskId});
                taskStatusProperty.setValueFast(entryDyo, taskStatus);
                trueEndTimeProperty.setValueFast(entryDyo, date);
            }
        } else {
            if (null == trueStartTime) {
                // Not done and never started: start becomes now and end is cleared.
                paramsB.add(new Object[]{taskStatus, date, null, currUserId,taskId});
                taskStatusProperty.setValueFast(entryDyo, taskStatus);
                trueStartTimeProperty.setValueFast(entryDyo, date);
                trueEndTimeProperty.setValueFast(entryDyo, null);
            } else {
                // A new Date copy of the existing start is queued, so the batch keeps the original
                // start while the end is cleared.
                paramsB.add(new Object[]{taskStatus, new Date(trueStartTime.getTime()), null, currUserId,taskId});
                taskStatusProperty.setValueFast(entryDyo, taskStatus);
                trueEndTimeProperty.setValueFast(entryDyo, null);
            }
        }
    }

    /**
     * 清除任务对应的实际完成时间
     *
     * @param taskId
     */
    public static void deleteEndTime(Long taskId) {
        // Clears the stored actual end for one entry straight through SQL on the "fi" route; the
        // model and any cached objects are not touched.
        String sql = "UPDATE t_fcc_checkflow_det_entry SET ftrueendtime = ? WHERE fentryid=?;";
        DB.update(DBRoute.of("fi"), sql, new Object[]{null, taskId});
    }

    /**
     * 根据任务状态过滤 个人工作台
     *
     * @param checkoutFlows    需要过滤的任务
     * @param filterStatus     过滤的状态
     * @param notDoneStatus    是否过滤掉已完成的任务
     * @param view
     * @return
     */
    public static DynamicObject[] filterByTaskStatus(DynamicObject[] checkoutFlows, String filterStatus, Boolean notDoneStatus, IFormView view) {
        // Removes entries in place from each detail's taskentry collection and returns the same
        // array. Task sets are kept. When notDoneStatus is true, done tasks are removed first;
        // "DELAY" keeps only tasks checkIsDelay reports as late, and any other value keeps only
        // tasks whose taskstatus equals it.
        String checkMethod = (String) view.getModel().getValue(CHECK_METHOD);
        Date date = (Date) view.getModel().getValue(DATE_SEARCH);
        for (DynamicObject checkoutFlow : checkoutFlows) {
            DynamicObjectCollection checkDetails = checkoutFlow.getDynamicObjectCollection("taskentry");
            Iterator<DynamicObject> iterator = checkDetails.iterator();
            while (iterator.hasNext()) {
                DynamicObject checkDetail = iterator.next();
                String status = checkDetail.getString(TASKSTATUS);
                String taskType = checkDetail.getString(TASKTYPE);
                // Sets are skipped so parents stay in place for the tree build; showTask later
                // drops sets left with no leaf.
                if (TASKSET.equals(taskType)) {
                    continue;
                } else if (notDoneStatus && TaskStatusEnum.DONE.getType().equals(status)) {
                    iterator.remove();
                } else if ("DELAY".equals(filterStatus)) {
                    //任务延期
                    if (!checkIsDelay(checkDetail, date, checkMethod)) {
                        iterator.remove();
                    }
                } else if (!"DELAY".equals(filterStatus)) {
                    //校验状态
                    if (!filterStatus.equals(status)) {
                        iterator.remove();
                    }
                }
            }
            // The trimmed collection is written back to the detail.
            checkoutFlow.set("taskentry", checkDetails);
        }
        return checkoutFlows;
    }
    /**
     * 根据业务系统过滤 结账专家
     *
     * @param checkoutFlows    需要过滤的任务
     * @param paramStr         业务系统id
     */
    public static void filterByTaskStatus(DynamicObject[] checkoutFlows, String paramStr) {
        // Keeps only entries whose task's bizsystem id, as a decimal string, equals paramStr; with
        // paramStr "42" a task of system 7 is removed. Task sets are not exempt here, and every
        // entry must have a task.
        for (DynamicObject checkoutFlow : checkoutFlows) {
            DynamicObjectCollection checkDetails = checkoutFlow.getDynamicObjectCollection("taskentry");
            Iterator<DynamicObject> iterator = checkDetails.iterator();
            while (iterator.hasNext()) {
                DynamicObject checkDetail = iterator.next();
                DynamicObject task = checkDetail.getDynamicObject("tasknumber");
                long bizSystemId = task.getLong(FCCField.id_(BIZSYSTEM));
                if(!paramStr.equals(Long.toString(bizSystemId))){
                    iterator.remove();
                }
            }
            checkoutFlow.set("taskentry", checkDetails);
        }
    }

    /**
     * 设置标签的背景颜色 表示选中某一个
     *
     * @param labKey
     * @param filterStatus
     * @param view
     */
    public static void setLabFilterBackColor(String labKey, String filterStatus, IFormView view) {
        //设置选中的背景颜色
        Map<String, Object> fieldMap = new HashMap<>(1);
        // "bc" is sent as the background property: the grey value marks the selected label and the
        // white value the rest.
        fieldMap.put("bc", "#e5e5e5");
        //设置非选中的背景颜色
        Map<String, Object> normalMap = new HashMap<>(1);
        normalMap.put("bc", "#ffffff");
        //全部设置标签的背景颜色
        setLabNormalBackColor(view);
        // Every label is reset first. An empty filterStatus leaves them all unselected; otherwise
        // labKey is highlighted.
        if (StringUtils.isEmpty(filterStatus)) {
            for (String labkey : LAB_ARRAY) {
                view.updateControlMetadata(labkey, normalMap);
            }
        } else {
            view.updateControlMetadata(labKey, fieldMap);
        }
    }

    /**
     * 全部标签设置为非选中的背景颜色
     *
     * @param view
     */
    public static void setLabNormalBackColor(IFormView view) {
        //设置非选中的背景颜色
        Map<String, Object> normalMap = new HashMap<>(1);
        // Puts every label in LAB_ARRAY back to the unselected background.
        normalMap.put("bc", "#ffffff");
        for (String labkey : LAB_ARRAY) {
            view.updateControlMetadata(labkey, normalMap);
        }
    }

    /**
     * 获取对应方案的起始日期范围(按照方案  查询开帐期间)
     *
     * @param checkMethod
     * @return
     */
    public static List<Date> getDateRange(String checkMethod) {
        // Month plans give [earliest month, latest month]; day plans give [earliest start date,
        // now]; any other method gives an empty list, which setDateRange would fail to index.
        List<Date> rangeList = new ArrayList<>(2);
        // Plans with release, close or part-release status define the selectable range.
        QFilter qFilter1 = new QFilter("planstatus", "in", new String[]{
                CheckoutPlanStatusEnum.RELEASE.getType(), CheckoutPlanStatusEnum.CLOSE.getType(), CheckoutPlanStatusEnum.PARTRELEASE.getType()});
        QFilter qFilter2 = new QFilter("method", "=", checkMethod);
        if (CheckoutCycleEnum.MONTH_END.getValue().equals(checkMethod)) {
            // The first and last values are taken as earliest and latest, which relies on the
            // returned map keeping the "month" order of the query.
            Map<Object, DynamicObject> monthMap =
                    BusinessDataServiceHelper.loadFromCache("fcc_checkout_plan", "id,month", new QFilter[]{qFilter1, qFilter2}, "month");
            List<DynamicObject> months = new ArrayList<>(monthMap.values());
            rangeList.add(months.size() > 0 ? months.get(0).getDate("month") : null);
            rangeList.add(months.size() > 0 ? months.get(months.size() - 1).getDate("month") : null);
        } else if (CheckoutCycleEnum.DAY_END.getValue().equals(checkMethod)) {
            Map<Object, DynamicObject> startdateMap =
                    BusinessDataServiceHelper.loadFromCache("fcc_checkout_plan", "id,startdate", new QFilter[]{qFilter1, qFilter2}, "startdate");
            List<DynamicObject> startdates = new ArrayList<>(startdateMap.values());
            rangeList.add(startdates.size() > 0 ? startdates.get(0).getDate("startdate") : null);
            // Day mode has no plan-based upper bound; the current time is used.
            rangeList.add(new Date());
        }
        return rangeList;
    }

    /**
     * 清空所有的标签
     *
     * @param view
     */
    private static void setAllLabelZero(IFormView view) {
        // Used when there are no task rows, so each count label shows "0" instead of a stale
        // number.
        Label label_not_start = view.getControl(LAB_NOT_START);
        label_not_start.setText("0");
        Label label_doing = view.getControl(LAB_DOING);
        label_doing.setText("0");
        Label label_done = view.getControl(LAB_DONE);
        label_done.setText("0");
        Label label_failed = view.getControl(LAB_FAILED);
        label_failed.setText("0");
        Label label_delay = view.getControl(LAB_DELAY);
        label_delay.setText("0");
        Label label_warn = view.getControl(LAB_WARN);
        label_warn.setText("0");
    }

    /**
     * 返回树形展示的文本
     *
     * @param checkoutFlowDetails
     * @return
     */
    public static String getTreeText(List<DynamicObject> checkoutFlowDetails, IFormView view) {
        // Works on the flattened query rows of one org. isDone is true when every status equals
        // DONE.
        String text = "";
        boolean isDelay = false;
        boolean isDone = false;
        List<String> statusList = new ArrayList<>(checkoutFlowDetails.size());
        for (DynamicObject checkoutFlowDetail : checkoutFlowDetails) {
            statusList.add(checkoutFlowDetail.getString("taskentry.taskstatus"));
        }
        // Counting DONE and comparing with the list size gives all-done; 3 done of 3 sets isDone.
        long count = statusList.stream().filter(c -> c.equals(TaskStatusEnum.DONE.getType())).count();
        if (count == statusList.size()) {
            isDone = true;
        }
        int delayTaskNum = 0;
        Set<Date> planEndTime = new HashSet<>(checkoutFlowDetails.size());
        Set<Date> trueEndTime = new HashSet<>(checkoutFlowDetails.size());
        // checkHasDelay supplies each row's planned end and actual end; the planned ends decide
        // the comparison below.
        for (DynamicObject checkoutFlowDetail : checkoutFlowDetails) {
            Map<String, Object> dateMessage = checkHasDelay(checkoutFlowDetail, view);
            if (null != dateMessage.get("isDelay") && (Boolean) dateMessage.get("isDelay")) {
                delayTaskNum++;
            }
            if (null != dateMessage.get("planEndTime")) {
                planEndTime.add((Date) dateMessage.get("planEndTime"));
            }
            if (null != dateMessage.get("trueEndtime")) {
                trueEndTime.add((Date) dateMessage.get("trueEndtime"));
            }
        }
        // At least one row needs a planned end, since Collections.max has no result for an empty
        // set.
        Date latestPlanEndDate = Collections.max(planEndTime);
        // As in showStatusTotal, now is compared unless everything is done, in which case the
        // latest actual end is compared.
        Date latestTrueEndDate = new Date();
        if (isDone && trueEndTime.size() > 0) {
            latestTrueEndDate = Collections.max(trueEndTime);
        }
        isDelay = latestTrueEndDate.compareTo(latestPlanEndDate) > 0;

        // Order: not started without delay; then done or in progress without delay; then delayed
        // done; then delayed unfinished. For example, all done with the last end before the latest
        // planned end gives the WorkBenchFormUtils_5 text.
        if (!isDelay && statusList.stream().allMatch(element -> element.equals(TaskStatusEnum.NOT_START.getType()))) {
            text = ResManager.loadKDString("未开始", "WorkBenchFormUtils_0", "fi-fcc-formplugin");
        } else if (!isDelay) {
            if (isDone) {
                text = ResManager.loadKDString("已完成", "WorkBenchFormUtils_5", "fi-fcc-formplugin");
            } else {
                text = ResManager.loadKDString("进行中", "WorkBenchFormUtils_2", "fi-fcc-formplugin");
            }
        } else if (isDone) {
            text = ResManager.loadKDString("延期完成", "WorkBenchFormUtils_3", "fi-fcc-formplugin");
        } else {
            text = ResManager.loadKDString("已延期", "WorkBenchFormUtils_4", "fi-fcc-formplugin");
        }

        return text;
    }

    /**
     * 校验是否延期
     *
     * @param dynamicObject
     * @param view
     * @return
     */
    public static Map<String, Object> checkHasDelay(DynamicObject dynamicObject, IFormView view) {
        // Same rule as checkIsDelay but for flattened query rows, whose fields carry a
        // "taskentry." prefix, with the date and method read from the view. The result map holds
        // trueEndtime, planEndTime and isDelay.
        Date trueEndtime = dynamicObject.getDate("taskentry." + TRUEENDTIME);
        Date currentDate = new Date();
        DynamicProperty statusProp = dynamicObject.getDynamicObjectType().getProperty("taskentry." + TASKSTATUS);
        // A done task with an actual end is judged by that end; otherwise by now.
        if (statusProp.getValueFast(dynamicObject).equals(TaskStatusEnum.DONE.getType()) && trueEndtime != null) {
            currentDate = trueEndtime;
        }
        Map<String, Object> dateMessage = new HashMap<>();
        dateMessage.put("trueEndtime", trueEndtime);
        String checkMethod = (String) view.getModel().getValue(CHECK_METHOD);
        if (DAY_CHECK.equals(checkMethod)) {
            // In day mode the seconds after midnight are put on the query date; 30600 gives
            // 08:30:00 on that date.
            int planDayEndTimeSeconds = dynamicObject.getInt("taskentry." + PLANDAYENDTIME);
            if (planDayEndTimeSeconds >= 0) {
                Date planDayEndTime = toDayTime((Date) view.getModel().getValue(DATE_SEARCH), planDayEndTimeSeconds);
                dateMessage.put("planEndTime", planDayEndTime);
                dateMessage.put("isDelay", planDayEndTime.before(currentDate));
                return dateMessage;
            } else {
                // A negative seconds value means no planned time: no planned end and not delayed.
                dateMessage.put("planEndTime", null);
                dateMessage.put("isDelay", false);
                return dateMessage;
            }
        } else {
            Date planEndTime = dynamicObject.getDate("taskentry." + PLANENDTIME);
            if (null != planEndTime) {
                dateMessage.put("planEndTime", planEndTime);
                dateMessage.put("isDelay", planEndTime.before(currentDate));
                return dateMessage;
            }
        }
        // Month mode with a null endtime also ends here with no planned end and not delayed.
        dateMessage.put("planEndTime", null);
        dateMessage.put("isDelay", false);
        return dateMessage;
    }

    /**
     * 获取任务对应的前置任务
     *
     * @param checkoutFlowDetails
     * @return
     */
    public static Map<Long, Set<Long>> getPretasks(DynamicObject[] checkoutFlowDetails) {
        // Returns entry id to the set of its pretask entry ids. Only tasks present in the given
        // details are looked up.
        Map<Long, Set<Long>> taskToPretasks = new HashMap<>(checkoutFlowDetails.length);
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Counts every row in the pretask table first; when there are none, the collection and
        // batched lookups below are skipped.
        sqlBuilder.append("select count(1) as count from t_fcc_checkout_pretasks ");
        try (DataSet queryDataSet = DB.queryDataSet("WorkBenchFormUtils.getTaskStatus", DBRoute.of("fi"), sqlBuilder)) {
            int preTaskCount = queryDataSet.count("count", true);
            if (preTaskCount == 0) return taskToPretasks;
        }
        // Ids of every entry, task sets included, are collected as lookup keys.
        List<Long> taskIds = new ArrayList<>(checkoutFlowDetails.length);
        for (DynamicObject checkFlowDetail : checkoutFlowDetails) {
            DynamicObjectCollection checkDetails = checkFlowDetail.getDynamicObjectCollection("taskentry");
            for (DynamicObject checkDetail : checkDetails) {
                taskIds.add(checkDetail.getLong("id"));
            }
        }
        // With no entries there is nothing to look up.
        if (taskIds.isEmpty()) return taskToPretasks;
        //避免in的参数过多导致的查询报错
        int batchSize = 1000;
        // Ids are queried in groups of 1000; 2500 ids run three queries of 1000, 1000 and 500.
        List<List<Long>> batches = splitList(taskIds, batchSize);
        for (List<Long> batch : batches) {
            QFilter batchFilter = new QFilter("taskrowid", "in", batch);
            try (DataSet fccCheckoutPretasks = QueryServiceHelper.queryDataSet("WorkBenchFormUtils.getTaskStatus", "fcc_checkout_pretasks",
                    "taskrowid, entryentity.othertaskid", new QFilter[]{batchFilter}, null)) {
                for (Row row : fccCheckoutPretasks) {
                    // taskrowid is read as a string and parsed to Long. Several rows for one task
                    // merge into its set, and repeated pretask ids collapse.
                    Long taskrowid = Long.valueOf(row.getString(0));
                    Long othertaskid = row.getLong(1);
                    taskToPretasks.computeIfAbsent(taskrowid, k -> new HashSet<>()).add(othertaskid);
                }
            }
        }
        return taskToPretasks;
    }

    /**
     * 分批处理
     *
     * @param list
     * @param size
     * @param <T>
     * @return
     */
    public static <T> List<List<T>> splitList(List<T> list, int size) {
        // Chunks are subList views backed by the input list, so the input must not change in size
        // while they are in use. size must be positive; an empty list gives an empty result.
        List<List<T>> result = new ArrayList<>(Math.min(size, list.size()));
        // The last chunk is shorter when the length is not a multiple of size; 7 items in chunks
        // of 3 give sizes 3, 3, 1.
        for (int i = 0; i < list.size(); i += size) {
            result.add(list.subList(i, Math.min(i + size, list.size())));
        }
        return result;
    }

    /**
     * 根据任务id获取任务状态
     *
     * @param pretasksId
     * @return
     */
    public static List<String> getTaskStatus(Set<Long> pretasksId) {
        // Returns only statuses, one per found row, without their ids and in no set order; an
        // empty or null set returns an empty list without a query.
        List<String> taskStatus = new ArrayList<>(5);
        if (null == pretasksId || pretasksId.isEmpty()) return taskStatus;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("(");
        // Ids are joined into an IN list; {3, 8} becomes "(3,8)" after the trailing comma is
        // removed.
        for (Long id : pretasksId) stringBuilder.append(id).append(",");
        stringBuilder.deleteCharAt(stringBuilder.length() - 1).append(")");
        String sqlInStr = stringBuilder.toString();
        String sql = "SELECT ftaskstatus FROM t_fcc_checkflow_det_entry WHERE fentryid IN " + sqlInStr;
        try (DataSet status = DB.queryDataSet("WorkBenchFormUtils.getTaskStatus", DBRoute.of("fi"), sql)) {
            for (Row data : status) {
                taskStatus.add((String) data.get(0));
            }
        }
        return taskStatus;
    }
    /**
     * 获取前置任务状态
     *
     * @param taskToPretasks 当前任务对应的前置任务
     * @return
     */
    public static Map<Long, List<String>> getPretaskStatus(Map<Long, Set<Long>> taskToPretasks) {
        // Collects all pretask ids across tasks into one set so each status is fetched once.
        Set<Long> pretaskids = new HashSet<>();
        taskToPretasks.values().stream().forEach(e -> pretaskids.addAll(e));
        Map<Long, String> all = getTaskStatusMap(pretaskids);
        Map<Long, List<String>> result = new HashMap<>();
        // Each task gets its pretask statuses in its set's order; an id with no row gives a null
        // entry, which getTaskSetStatus ignores.
        taskToPretasks.entrySet().forEach(e -> {
            List<String> statuses = e.getValue().stream()
                    .map(l -> all.get(l)).collect(Collectors.toList());
            result.put(e.getKey(), statuses);
        });
        return result;
    }
    /**
     * 获取前置任务状态
     *
     * @param   taskids
     * @return
     */
    private static Map<Long, String> getTaskStatusMap(Set<Long> taskids) {
        // Returns entry id to status for the given ids, querying in groups of at most 999.
        Map<Long, String> taskStatus = new HashMap<>(5);
        if (null == taskids || taskids.isEmpty()) return taskStatus;
        List<Object> tids = new ArrayList<>(1000);
        int i =0;
        for (Long id : taskids) {
            i++;
            tids.add(id);
            // A query runs when the counter reaches a multiple of 999 or the last id; 2000 ids run
            // queries of 999, 999 and 2.
            if ((i % 999 != 0) && (i != taskids.size())) continue;
            SqlBuilder sql = new SqlBuilder();
            sql.append("SELECT fentryid,ftaskstatus FROM t_fcc_checkflow_det_entry WHERE ");
            sql.appendIn("fentryid", tids);
            try (DataSet  ds = DB.queryDataSet("WorkBenchFormUtils.getTaskStatus", DBRoute.of("fi"), sql)) {
                for (Row data : ds) taskStatus.put(data.getLong("fentryid"), data.getString("ftaskstatus"));
            }
            // The id buffer is emptied after each query so the next group starts fresh.
            tids.clear();
        }
        return taskStatus;
    }

    /**
     * 根据任务id获取任务状态 返回的是任务状态非已完成的任务
     *
     * @param pretasksId
     * @return
     */
    public static List<Long> getNotDoneTaskIds(List<Long> pretasksId) {
        // Returns the entry ids whose status is not DONE; a null or empty input returns an empty
        // list without a query.
        List<Long> notDoneTaskIds = new ArrayList<>(5);
        if (null == pretasksId || pretasksId.isEmpty()) return notDoneTaskIds;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("(");
        for (Long id : pretasksId) stringBuilder.append(id).append(",");
        stringBuilder.deleteCharAt(stringBuilder.length() - 1).append(")");
        String sqlInStr = stringBuilder.toString();
        String sql = "SELECT ftaskstatus,fentryid FROM t_fcc_checkflow_det_entry WHERE fentryid IN " + sqlInStr;
        try (DataSet status = DB.queryDataSet("WorkBenchFormUtils.getTaskStatus", DBRoute.of("fi"), sql)) {
            for (Row data : status) {
                // The second column is cast to Long, so fentryid must come back as a Long value.
                if (!TaskStatusEnum.DONE.getType().equals(data.get(0))) {
                    notDoneTaskIds.add((Long) data.get(1));
                }
            }
        }
        return notDoneTaskIds;
    }

    /**
     * 根据任务id获取任务名称
     *
     * @param taskId
     * @return
     */
    public static String getTaskName(Long taskId) {
        // Looks up the entry's ftaskid, then returns the name of the first fcc_checkout_task found
        // for it; "" when the id is null or nothing is found.
        if (null == taskId) return "";
        String sql = "SELECT ftaskid FROM t_fcc_checkflow_det_entry WHERE fentryid = " + taskId;
        try (DataSet status = DB.queryDataSet("WorkBenchFormUtils.getTaskStatus", DBRoute.of("fi"), sql)) {
            for (Row data : status) {
                DynamicObject task = BusinessDataServiceHelper.loadSingleFromCache(data.get(0), "fcc_checkout_task");
                if (null != task) return task.getString("name");
            }
        }
        return "";
    }

    /**
     * 任务状态更新后，更新对应的结账表简单汇总数
     *
     * @param successRows 批量操作成功的行
     * @param isDone      是否更新成已完成
     */
    public static void updateCheckFlowSuccessNum(Set<Integer> successRows, boolean isDone, CheckOutNumStatusEnum statusEnum, IDataModel model) {
        // An empty set of rows leaves both counters untouched.
        if (successRows.size() == 0) return;
        // Two tallies are built: rows per flow, and rows per flow per business system.
        Map<Long, Map<Long, Integer>> checkFlowIdTobiz = new HashMap<>(successRows.size());
        List<Long> checkFlowIds = new ArrayList<>(successRows.size());
        for (int row : successRows) {
            Long checkFlowId = (Long) model.getValue("checkoutflowid", row);
            // A flow id of 0 is left out of the per-flow tally but still keyed in the per-system
            // map.
            if (0L != checkFlowId) checkFlowIds.add(checkFlowId);
            DynamicObject taskDt = (DynamicObject) model.getValue("tasknumber", row);
            Long bizsystemId = taskDt.getLong("bizsystem.id");
            // Counts rows per flow and system; rows (flow 10, system 1), (10, 1) and (10, 2) give
            // {10: {1: 2, 2: 1}} and a per-flow count of {10: 3}.
            if (checkFlowIdTobiz.containsKey(checkFlowId)) {
                Map<Long, Integer> bizsystemTotasknum = checkFlowIdTobiz.get(checkFlowId);
                if (bizsystemTotasknum.containsKey(bizsystemId)) {
                    bizsystemTotasknum.put(bizsystemId, bizsystemTotasknum.get(bizsystemId) + 1);
                } else {
                    bizsystemTotasknum.put(bizsystemId, 1);
                }
            } else {
                Map<Long, Integer> bizsystemTotasknum = new HashMap<>(5);
                bizsystemTotasknum.put(bizsystemId, 1);
                checkFlowIdTobiz.put(checkFlowId, bizsystemTotasknum);
            }
        }
        Map<Long, Integer> checkFlowIdGroup = new HashMap<>(checkFlowIds.size());
        for (Long id : checkFlowIds) checkFlowIdGroup.put(id, checkFlowIdGroup.getOrDefault(id, 0) + 1);
        // The keys here must match the ones doDbExecute reads back.
        HashMap<String, Object> paramMap = new HashMap<>(5);
        paramMap.put("mainField", statusEnum.getMainField());
        paramMap.put("entryField", statusEnum.getEntryField());
        paramMap.put("isDone", isDone);
        paramMap.put("checkFlowIdGroup", checkFlowIdGroup);
        paramMap.put("checkFlowIdTobiz", checkFlowIdTobiz);
        doDbExecute(paramMap);
    }

    /**
     * 实际执行数据库操作
     *
     * @param paramMap 结账批量任务状态修改
     */
    private static void doDbExecute(HashMap<String, Object> paramMap) {
        // isDone picks whether counts are added or subtracted. The column names come from the
        // status enum and are joined into the SQL text, so they must be valid columns of both
        // tables.
        String mainField = (String) paramMap.get("mainField");
        String entryField = (String) paramMap.get("entryField");
        Boolean isDone = (Boolean) paramMap.get("isDone");
        Map<Long, Integer> checkFlowIdGroup = (Map<Long, Integer>) paramMap.get("checkFlowIdGroup");
        Map<Long, Map<Long, Integer>> checkFlowIdTobiz = (Map<Long, Map<Long, Integer>>) paramMap.get("checkFlowIdTobiz");
        String sql1 = "";
        // Adds the per-flow count to the header column; for {10: 3} the column of fid 10 grows by
        // 3.
        if (isDone) sql1 = "UPDATE t_fcc_checkflow_detail SET " + mainField + " = " + mainField + " + ? WHERE fid=?;";
        else sql1 = "UPDATE t_fcc_checkflow_detail SET " + mainField + " = " + mainField + " - ? WHERE fid=?;";
        List<Object[]> params1 = new ArrayList<>(checkFlowIdGroup.size());

        for (Map.Entry<Long, Integer> entry : checkFlowIdGroup.entrySet()) {
            Long id = entry.getKey();
            int num = entry.getValue();
            params1.add(new Object[]{num, id});
        }
        // An empty batch is skipped.
        if (params1.size() > 0) {
            DB.executeBatch(DBRoute.of("fi"), sql1, params1);
        }

        String sql2 = "";
        // Adjusts the matching per-system row of each flow by that system's count.
        if (isDone)
            sql2 = "UPDATE t_fcc_checkflow_det_num SET " + entryField + " = " + entryField + " + ? WHERE fid = ? AND fbizsystemtype = ?;";
        else
            sql2 = "UPDATE t_fcc_checkflow_det_num SET " + entryField + " = " + entryField + " - ? WHERE fid = ? AND fbizsystemtype = ?;";
        List<Object[]> params2 = new ArrayList<>(checkFlowIdTobiz.size());
        // One parameter row per flow and system pair, such as [2, 10, 1] for two rows of system 1
        // in flow 10.
        for (Map.Entry<Long, Map<Long, Integer>> entry : checkFlowIdTobiz.entrySet()) {
            Long checkFlowId = entry.getKey();
            Map<Long, Integer> biznumMap = entry.getValue();
            for (Map.Entry<Long, Integer> biznumEntry : biznumMap.entrySet()) {
                Long biznumEntryId = biznumEntry.getKey();
                int num = biznumEntry.getValue();
                params2.add(new Object[]{num, checkFlowId, biznumEntryId});
            }
        }
        if (params2.size() > 0) {
            DB.executeBatch(DBRoute.of("fi"), sql2, params2);
        }
    }

    /**
     * 过滤
     *
     * @param view
     * @return
     */
    public static List<DynamicObject> filterFlowDetails(IFormView view) {
        // Returns raw taskentry rows of the released details for every node in the cached
        // allNodeIds set, or null when there is no plan or no cached node list.
        DynamicObject plan = (DynamicObject) view.getModel().getValue(CHECKOUTPLAN);
        if (null == plan) {
            return null;
        }
        String allNodeIdStr = view.getPageCache().get("allNodeIds");
        if (kd.bos.util.StringUtils.isEmpty(allNodeIdStr)) {
            return null;
        }
        // The cache holds a JSON set of id strings, each parsed to Long.
        Set<String> allNodeIds = SerializationUtils.fromJsonString(allNodeIdStr, Set.class);
        Set<Long> longIds = new HashSet<>(allNodeIds.size());
        for (String str : allNodeIds) {
            longIds.add(Long.parseLong(str));
        }
        String checkMethod = (String) view.getModel().getValue(CHECK_METHOD);
        QFilter flowDateFilter = null;
        // Only day mode limits the details to the chosen flow date.
        if (DAY_CHECK.equals(checkMethod)) {
            Date dayDate = (Date) view.getModel().getValue(DATE_SEARCH);
            flowDateFilter = new QFilter("flowdate", "=", dayDate);
        }
        QFilter personFilter = null;
        //获取当前登录人id
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // On the personal workbench only the executor field is matched, not planexecutiontor
        // users. Entries are checked again below, so the list holds only those whose executor is
        // the current user.
        if (view.getModel().getDataEntityType().getName().equals(PERSON_WORKBENCH)) {
             personFilter = new QFilter("taskentry.executor.id", "=", currentUserId);
        }
        // 获取结账任务执行情况
        DynamicObject[] flowDetails = BusinessDataServiceHelper.load(
                "fcc_checkout_flow_detail",
                String.join(",", getFields()),
                new QFilter[]{
                        new QFilter("org", "in", longIds),
                        new QFilter("plan", "=", plan.getLong("id")),
                        new QFilter("flowstatus", "=", CheckoutFlowStatusEnum.release.getType()),
                        new QFilter("taskentry.tasknumber", "is not null", null),
                        flowDateFilter,
                        personFilter
                });
        // The result is flat rows of the flow-detail entry type, not the tree entry type.
        List<DynamicObject> entries = new ArrayList<>();
        for (DynamicObject flowDetail : flowDetails) {
            DynamicObjectCollection taskEntry = flowDetail.getDynamicObjectCollection("taskentry");
            // Non-personal forms keep every entry of every matching detail.
            if(view.getModel().getDataEntityType().getName().equals(PERSON_WORKBENCH)){
                entries.addAll(taskEntry.stream()
                        .filter(e -> e.getLong("executor.id") == currentUserId)
                        .collect(Collectors.toList()));
            }else{
                entries.addAll(taskEntry);
            }
        }
        return entries;
    }

    /**
     * 结账流程进度.已完成任务数/总任务数、结账用时、结账状态（）、
     *
     * @param view
     * @param model
     * @param checkoutFlowDetails
     */
    public static void setProcessDetail(IFormView view, IDataModel model, List<DynamicObject> checkoutFlowDetails) {
        // Same kind of summary as showStatusTotal, but over the given rows or the model's tree
        // entry, with the planned-end field chosen by the plan's method. Start bounds begin at
        // epoch for the latest-end searches and at now for the earliest-start search.
        int total = 0;
        int done = 0;
        int notStart = 0;
        int nullStartTimeNum = 0;
        String status = "";
        String color = "";
        boolean isAllDone = false;
        boolean isDelay = false;
        Date lastEndTime = new Date(0L);
        Date lastTrueEndTime = new Date(0L);
        Date firstTrueStartTime = new Date();
        Label label_org = view.getControl(LAB_ORG);
        Label label_status = view.getControl(LAB_STATUS);
        Label label_totalTime = view.getControl(LAB_TOTALTIME);
        Label label_process = view.getControl(LAB_PROCESS);
        ProgressBar process_barap = view.getControl(PROCESS_BARAP);
        TreeView orgTree = view.getControl("treeviewap");
        Map<String, Object> focusNodeMap = orgTree.getTreeState().getFocusNode();
        if (null != focusNodeMap && !focusNodeMap.isEmpty()) {
            String orgname = (String) focusNodeMap.get("text");
            if (orgname.contains("_")) {
                int index = orgname.indexOf("_");
                // 截取第一个 _ 符号之前的内容
                orgname = orgname.substring(0, index);
            }
            // Without a plan only the total time is set, to "0h" through a plain format, and the
            // other labels keep their text.
            DynamicObject plan = (DynamicObject) model.getValue(CHECKOUTPLAN);
            if (plan == null) {
                label_totalTime.setText(String.format("%sh", 0));
                return;
            }
            // The plan's method, not the form's radio, picks the planned-end field.
            String method = plan.getString("method");
            List<DynamicObject> entryEntity;
            // A null list means the model's current tree entry rows are used.
            if (checkoutFlowDetails == null) {
                entryEntity = model.getEntryEntity(TASK_ENTRY);
            } else {
                entryEntity = checkoutFlowDetails;
            }
            String taskStatus = null;
            String taskType = null;
            Date endTime = null;
            Date trueEndTime = null;
            Date trueStartTime = null;
            // With no rows the org is shown, status and progress are cleared, the time reads 0h
            // and the bar is hidden.
            if (entryEntity.size() == 0) {
                label_org.setText(orgname);
                label_status.setText("");
                label_process.setText("");
                label_totalTime.setText(String.format(ResManager.loadKDString("%sh", "WorkBenchFormUtils_6", "fi-fcc-formplugin"), 0));
                view.setVisible(false, PROCESS_BARAP);
                return;
            } else {
                for (DynamicObject task : entryEntity) {
                    // The end is reset each pass so a value from the previous task is not reused
                    // when the method matches neither cycle.
                    endTime = null;
                    taskStatus = task.getString(TASKSTATUS);
                    taskType = task.getDynamicObject("tasknumber").getString("tasktype");
                    if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
                        endTime = task.getDate(PLANENDTIME);
                    } else if (CheckoutCycleEnum.DAY_END.getValue().equals(method)) {
                        endTime = getDayTime(PLANDAYENDTIME, task, view);
                    }
                    trueEndTime = task.getDate(TRUEENDTIME);
                    trueStartTime = task.getDate(TRUESTARTTIME);
                    // Task sets are skipped after their fields are read and are not counted.
                    if (TaskTypeEnum.TASK_SET.getType().equals(taskType)) {
                        continue;
                    }
                    // Every counted task needs a planned end, and a done task an actual end,
                    // because after() is called on them. The latest actual end is tracked over
                    // done tasks only.
                    if (taskStatus.equals(TaskStatusEnum.DONE.getType())) {
                        done++;
                        if (trueEndTime.after(lastTrueEndTime)) {
                            lastTrueEndTime = trueEndTime;
                        }
                    } else if (taskStatus.equals(TaskStatusEnum.NOT_START.getType())) {
                        notStart++;
                    }
                    if (endTime.after(lastEndTime)) {
                        lastEndTime = endTime;
                    }
                    if (trueStartTime != null) {
                        if (trueStartTime.before(firstTrueStartTime)) {
                            firstTrueStartTime = trueStartTime;
                        }
                    } else {
                        // Counts tasks with no actual start; if that equals the total, total time
                        // is 0.
                        nullStartTimeNum++;
                    }
                    total++;
                }
                isAllDone = done == total;
                // With nothing done the current time stands in for the latest actual end.
                if (done == 0) {
                    lastTrueEndTime = new Date();
                }
                // With some tasks done, the latest of their actual ends is compared; 2 of 3 done,
                // the last at 09:00, planned end 10:00 gives not delayed, so the task is in
                // progress.
                isDelay = lastTrueEndTime.after(lastEndTime);
                // Order: delayed and all done, all done, delayed, not started, in progress. The
                // unfinished branches then switch the end used for the time to now.
                if (isAllDone && isDelay) {
                    status = ResManager.loadKDString("延期完成", "WorkBenchFormUtils_3", "fi-fcc-formplugin");
                    color = "#FF991C";
                } else if (isAllDone) {
                    status = ResManager.loadKDString("已结账", "WorkBenchFormUtils_1", "fi-fcc-formplugin");
                    color = "#1BA854";
                } else if (isDelay) {
                    status = ResManager.loadKDString("已延期", "WorkBenchFormUtils_4", "fi-fcc-formplugin");
                    color = "#FF991C";
                    //如果 延期但是没完成 实际时间修改为 系统当前时间
                    lastTrueEndTime = new Date();
                } else if (notStart == total) {
                    status = ResManager.loadKDString("未开始", "WorkBenchFormUtils_0", "fi-fcc-formplugin");
                    color = "#212121";
                } else if (notStart < total) {
                    status = ResManager.loadKDString("进行中", "WorkBenchFormUtils_2", "fi-fcc-formplugin");
                    color = "#276FF5";
                    //如果 进行中但是没完成 实际时间修改为 系统当前时间
                    lastTrueEndTime = new Date();
                }
            }
            label_org.setText(orgname);
            label_status.setText(status);
            label_process.setText(done + "/" + total);
            long totalTime = 0;
            // When no counted task has started, the total time stays 0.
            if (nullStartTimeNum == total) {
                firstTrueStartTime = null;
            }
            if (firstTrueStartTime != null) {
                // 计算接收到的当前组织 的 总用时 (lastTrueEndTime-firstTrueStartTime) h
                totalTime = (lastTrueEndTime.getTime() - firstTrueStartTime.getTime()) / (1000 * 60 * 60);
            }
            // Logs the end and start times used and the resulting hour count.
            logger.info("WorkBenchFormUtils.setProcessDetail()  lastTrueEndTime:" + lastTrueEndTime);
            logger.info("WorkBenchFormUtils.setProcessDetail()  firstTrueStartTime:" + firstTrueStartTime);
            logger.info("WorkBenchFormUtils.setProcessDetail()  totalTime:" + totalTime);
            label_totalTime.setText(String.format(ResManager.loadKDString("%sh", "WorkBenchFormUtils_6", "fi-fcc-formplugin"), String.format("%,d", totalTime)));
            // Percentage of done tasks, rounded; 1 of 3 shows 33.
            double taskPercent = (double) done / total * 100;
            int roundedTaskPercent = (int) Math.round(taskPercent);
            // The bar and the chosen color are applied only when an org node is focused.
            process_barap.setPercent(roundedTaskPercent);
            view.setVisible(true, PROCESS_BARAP);
            setLabelStyle(color, view);
        } else {
            // With no focused node everything is cleared, the time reads 0h and the bar is hidden.
            label_status.setText("");
            label_process.setText("");
            label_org.setText("");
            label_totalTime.setText(String.format(ResManager.loadKDString("%sh", "WorkBenchFormUtils_6", "fi-fcc-formplugin"), 0));
            view.setVisible(false, PROCESS_BARAP);
        }
    }

    /**
     * 刷新数据--切换分页
     *
     * @param view
     */
    public static void refreshBizData(IFormView view) {
        // The cached tab decides what is refreshed: null or "flexpanelap9" recounts the task
        // statuses; "flexpanelap23" rebuilds the business-system view.
        String tab = view.getPageCache().get("tab");
        if (tab == null || "flexpanelap9".equals(tab)) {
            // The totals are counted over all rows, whatever status filter the grid shows.
            String filterStatus = view.getPageCache().get("showDetailfilterStatus");
            view.getPageCache().put("showDetailfilterStatus", "");
            List<DynamicObject> allRows = loadAllEntryRows(view);
            view.getPageCache().put("showDetailfilterStatus", filterStatus);
            WorkBenchFormUtils.showStatusTotal(view.getModel(), view, allRows);
        } else if ("flexpanelap23".equals(tab)) {
            String filterBizSystem = view.getPageCache().get("filterBizSystem");
            if (StringUtils.isNotEmpty(filterBizSystem)) {
                // filterBizSystem is a card key such as "bizsystem_2"; the part after the
                // underscore is the card row, and the cache value under the whole key is the
                // system id written by setCardEntry.
                String[] split = filterBizSystem.split("_");
                int i = Integer.parseInt(split[1]);
                String bizSystemIdStr = view.getPageCache().get(filterBizSystem);
                long bizSystemId = Long.parseLong(bizSystemIdStr);
                // Progress covers every node's rows; only the card for the chosen system is then
                // rebuilt from its own rows.
                List<DynamicObject> checkoutFlowDetails = filterFlowDetails(view);
                setProcessDetail(view, view.getModel(), checkoutFlowDetails);
                if (checkoutFlowDetails != null) {
                    checkoutFlowDetails = checkoutFlowDetails.stream()
                            .filter(d -> d.getLong("tasknumber.bizsystem.id") == bizSystemId)
                            .collect(Collectors.toList());
                }
                WorkBenchFormUtils.setCardEntry(view, bizSystemId, checkoutFlowDetails, i);
            } else {
                // With no system chosen all cards and progress are rebuilt; loadAllEntryRows runs
                // twice here, each time reloading and rewriting its cache keys.
                showBizSystemStats(view, loadAllEntryRows(view));
                setProcessDetail(view, view.getModel(), loadAllEntryRows(view));
            }
        }
        // 设置待办任务数量
        WorkBenchFormUtils.setHeadSum(view);
        // The org tree is refreshed from the cached focus node id and a JSON list of leaf org ids.
        String focusNodeID = view.getPageCache().get("focusNodeId");
        String leafOrgIds = view.getPageCache().get("leafOrgIds");
        List<Long> leafOrgIdList = SerializationUtils.fromJsonString(leafOrgIds, List.class);
        // 刷新组织树形
        WorkBenchTreeUtils.refreshOrgTree(view, leafOrgIdList, focusNodeID);
    }

    /**
     * 统计业务系统数量及进度
     * 根据任务计划详情数据--进行归类
     *
     * @param view
     * @param allRows
     */
    public static void showBizSystemStats(IFormView view, List<DynamicObject> allRows) {
        //清除卡片分录所有数据
        view.getModel().deleteEntryData(CARD_ENTRY);
        //清除过滤标识
        view.getPageCache().remove("cardFilterStatus");
        // Both filter keys are removed after the card rows are deleted, so no card or status label
        // stays marked as selected.
        view.getPageCache().remove("filterStatus");
        String allNodeIdStr = view.getPageCache().get("allNodeIds");
        logger.info("【fcc】节点str：" + allNodeIdStr);
        // Without cached node ids the card entry stays empty and the plan labels are not touched.
        if (kd.bos.util.StringUtils.isEmpty(allNodeIdStr)) {
            return;
        }
        DynamicObject checkoutPlan = (DynamicObject) view.getModel().getValue("checkoutplan");
        if(checkoutPlan != null){
            logger.info("【fcc】结账计划：" + SerializationUtils.toJsonString(checkoutPlan.getPkValue()));
        }
        Label label_checkplanname = view.getControl(LAB_CHECKPLANNAME);
        Label label_checkplannum = view.getControl(LAB_CHECKPLANNUM);
        label_checkplanname.setText(checkoutPlan == null ? "" : checkoutPlan.getString("name"));
        label_checkplannum.setText(checkoutPlan == null ? "" : checkoutPlan.getString("number"));
        // Systems keep first-seen order in a list so cards follow row order; the map only groups
        // rows per system.
        List<Long> bizSystemIds = new ArrayList<>(16);
        if (allRows != null && allRows.size() != 0) {
            Map<Long, List<DynamicObject>> bizSystemTasks = new HashMap<>(16);
            // Rows with pid 0 are top-level sets and are skipped; nested sets are still grouped
            // and setCardEntry skips them by type. Every other row must have a task.
            for (DynamicObject dynamicObject : allRows) {
                // 获取父级id
                long pid = dynamicObject.getLong("pid");
                //跳过任务集
                if (pid == 0) continue;
                //获取任务
                DynamicObject task = dynamicObject.getDynamicObject("tasknumber");
                //获取业务系统id
                long bizSystemId = task.getLong(FCCField.id_(BIZSYSTEM));
                if (!bizSystemIds.contains(bizSystemId)) {
                    bizSystemIds.add(bizSystemId);
                }
                if (!bizSystemTasks.containsKey(bizSystemId)) {
                    List<DynamicObject> list = new ArrayList<>(16);
                    list.add(dynamicObject);
                    bizSystemTasks.put(bizSystemId, list);
                } else {
                    List<DynamicObject> list = bizSystemTasks.get(bizSystemId);
                    list.add(dynamicObject);
                }
            }
            for (Long bizSystemId : bizSystemIds) {
                List<DynamicObject> list = bizSystemTasks.get(bizSystemId);
                // Each system gets a new card row, and that row index keys its cache entry.
                int newEntryRow = view.getModel().createNewEntryRow(CARD_ENTRY);
                setCardEntry(view, bizSystemId, list, newEntryRow);
            }
        }
    }

    /**
     * 设置卡片中的业务系统名称、未开始、已完成、延期、已用时等
     *
     * @param view
     * @param bizSystemId
     * @param list        根据任务计划详情数据--进行归类
     * @param row
     */
    public static void setCardEntry(IFormView view, Long bizSystemId, List<DynamicObject> list, int row) {
        // Builds one card: name, status, done over total, hours worked by done tasks and delayed
        // count. It returns early with no plan. The name and cache write happen before the list
        // check, so an empty list leaves the other card fields as they were.
        //当前业务系统 人员所露出来的节点 状态
        int total = 0;
        int done = 0;
        int notStart = 0;
        int delay = 0;
        int workTime = 0;
        String status = "";
        String color = "";
        boolean isAllDone = false;
        boolean isDelay = false;
        Date lastEndTime = new Date(0L);
        Date lastTrueEndTime = new Date(0L);
        Date date = new Date();
        IDataModel model = view.getModel();
        DynamicObject plan = (DynamicObject) view.getModel().getValue(CHECKOUTPLAN);
        if (plan == null) {
            return;
        }
        String method = plan.getString("method");
        //通过业务系统ID 拿到名称
        DynamicObject bizSystem = BusinessDataServiceHelper.loadSingleFromCache(bizSystemId, "fcc_bizsystem");
        String name = bizSystem.getString("name");
        model.setValue("bizsystemname", name, row);
        // Stores "bizsystem_<row>" to system id, which refreshBizData later reads back from the
        // card key.
        view.getPageCache().put(BIZSYSTEM + "_" + row, bizSystemId.toString());
        if (list != null && list.size() > 0) {
            for (DynamicObject task : list) {
                String taskType = task.getDynamicObject("tasknumber").getString("tasktype");
                Date endTime = null;
                // Day plans use enddaytime and month plans endtime, the same mapping as
                // setProcessDetail.
                if (CheckoutCycleEnum.DAY_END.getValue().equals(method)) {
                    endTime = getDayTime(PLANDAYENDTIME, task, view);
                } else if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
                    endTime = task.getDate(PLANENDTIME);
                }
                String taskStatus = task.getString(TASKSTATUS);
                Date trueStartTime = task.getDate(TRUESTARTTIME);
                Date trueEndTime = task.getDate(TRUEENDTIME);
                if (TaskTypeEnum.TASK_SET.getType().equals(taskType)) {
                    continue;
                } else if (taskStatus.equals(TaskStatusEnum.DONE.getType())) {
                    done++;
                    // 累计已完成任务的用时 (trueEndTime-trueStartTime) s
                    workTime += (int) (trueEndTime.getTime() / 1000 - trueStartTime.getTime() / 1000);
                    if (trueEndTime.after(lastTrueEndTime)) {
                        lastTrueEndTime = trueEndTime;
                    }
                } else if (taskStatus.equals(TaskStatusEnum.NOT_START.getType())) {
                    notStart++;
                }
                // Counted per non-set task whatever its status: no actual end with the planned end
                // already past, or an actual end after the planned end; planned 10:00 and finished
                // 10:30 counts.
                if(trueEndTime == null && endTime.before(date)){
                    delay++;
                }else if(trueEndTime != null && trueEndTime.after(endTime)) {
                    delay++;
                }
                if (endTime.after(lastEndTime)) {
                    lastEndTime = endTime;
                }
                total++;
            }
            isAllDone = done == total;
            // With nothing done the current time stands in for the latest actual end, as in
            // setProcessDetail.
            if (done == 0) {
                lastTrueEndTime = new Date();
            }
            isDelay = lastTrueEndTime.after(lastEndTime);
            if (isAllDone && isDelay) {
                status = ResManager.loadKDString("延期完成", "WorkBenchFormUtils_3", "fi-fcc-formplugin");
                // Delayed-but-finished cards use the same color as finished ones.
                color = "#1BA854";
            } else if (isAllDone) {
                status = ResManager.loadKDString("已完成", "WorkBenchFormUtils_5", "fi-fcc-formplugin");
                color = "#1BA854";
            } else if (isDelay) {
                status = ResManager.loadKDString("已延期", "WorkBenchFormUtils_4", "fi-fcc-formplugin");
                color = "#FF991C";
            } else if (notStart == total) {
                status = ResManager.loadKDString("未开始", "WorkBenchFormUtils_0", "fi-fcc-formplugin");
                color = "#212121";
            } else if (notStart < total) {
                status = ResManager.loadKDString("进行中", "WorkBenchFormUtils_2", "fi-fcc-formplugin");
                color = "#276FF5";
            }
            // 秒换算为小时，按 HALF_DOWN 取整
            String paramStr = new BigDecimal(workTime).divide(new BigDecimal(3600), RoundingMode.HALF_DOWN).toPlainString();
            // paramStr keeps the scale 0 of workTime, so 5400 seconds (1.5 h) rounds down to 1 and
            // 5500 seconds rounds up to 2.
            model.setValue("status", status, row);
            model.setValue("num", done + " / " + total, row);
            model.setValue("time", String.format("%sh", paramStr), row);
            model.setValue("delaynum", String.valueOf(delay), row);
            // Cached model values are updated after the four card fields are set.
            model.updateCache();
            // The status color is applied to the row's status and num cells.
            setRowCellStyle(row, color, view);
        }
    }

    /**
     * 卡片分录指定行指定单元格设置文本颜色
     *
     * @param row
     * @param color
     * @param view
     */
    private static void setRowCellStyle(int row, String color, IFormView view) {
        // The same property map is used for both cells, so they share one text color.
        CardEntry cardEntry = view.getControl(CARD_ENTRY);
        Map<String, Object> map_textfield = new HashMap<>(1);
        Map<String, Object> prop_textfield = new HashMap<>(2);
        prop_textfield.put("fc", color);
        map_textfield.put("status", prop_textfield);
        map_textfield.put("num", prop_textfield);
        cardEntry.setCustomProperties(cardEntry.getKey(), row, map_textfield);
    }

    /**
     * 获取时间
     *
     * @param field         时间字段
     * @param checkDetail 当前行任务对象
     * @param view
     * @return
     */
    public static Date getDayTime(String field ,DynamicObject checkDetail , IFormView view) {
        // Puts the field's seconds after midnight onto the query date. A null or negative value
        // gives null, while 0 is accepted and gives midnight. A field that already holds a date
        // is returned as it is.
        if (checkDetail.get(field) instanceof Date) return checkDetail.getDate(field);
        if (null != checkDetail.get(field) && checkDetail.getInt(field) >= 0) {
            return toDayTime((Date) view.getModel().getValue(DATE_SEARCH), checkDetail.getInt(field));
        } else {
            return null;
        }
    }

    /**
     * 将当天秒数设置为指定日期的时分秒
     *
     * @param date         日期
     * @param totalSeconds 当天秒数
     * @return
     */
    private static Date toDayTime(Date date, int totalSeconds) {
        // Seconds are split into hours, minutes and seconds; 45930 gives 12 h, 45 min, 30 s.
        int hours = totalSeconds / 3600;
        // 天级时间 转 时分秒时 -- 实际时分秒是 0:00
        if (24 == hours) hours = 0;
        // A value of 86400 gives hours 24, mapped above to 0, so it becomes 00:00 of that same
        // date.
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        LocalDateTime localDateTime = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        LocalDateTime updatedDateTime = localDateTime.withHour(hours).withMinute(minutes).withSecond(seconds);
        return Date.from(updatedDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 卡片分录指定行指定单元格设置可点击的样式
     *
     * @param row
     * @param view
     */
    public static void setRowCanClickStyle(int row, IFormView view) {
        // Resets one card's name cell to the unselected grey background and dark text.
        CardEntry cardEntry = view.getControl(CARD_ENTRY);
        Map<String, Object> map_textfield = new HashMap<>(1);
        Map<String, Object> prop_textfield = new HashMap<>(2);
        prop_textfield.put("bc", "#F5F5F5");
        prop_textfield.put("fc", "#212121");
        prop_textfield.put("fw", "");
        map_textfield.put("bizsystemname", prop_textfield);
        cardEntry.setCustomProperties(cardEntry.getKey(), row, map_textfield);
    }

    /**
     * Walks every card row: the row equal to row gets the current user's theme color as background
     * with white bold text, and the others are reset to the unselected style.
     */
    public static void setRowCLickStyle(int row, IFormView view) {
        // 获取当前分录的所有行数据
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity(CARD_ENTRY);
        int i = 0;
        for (DynamicObject card : entryEntity) {
            if (i == row) {
                CardEntry cardEntry = view.getControl(CARD_ENTRY);
                Map<String, Object> map_textfield = new HashMap<>(1);
                Map<String, Object> prop_textfield = new HashMap<>(3);
                long currUserId = RequestContext.get().getCurrUserId();
                // 根据当前用户ID获取其主题颜色
                Map<String, Object> themeMap = UserServiceHelper.getUserThemeNumAndVerNew(currUserId);
                String color = (String) themeMap.get("color");
                prop_textfield.put("bc", color);
                prop_textfield.put("fc", "#ffffff");
                prop_textfield.put("fw", "bold");
                map_textfield.put("bizsystemname", prop_textfield);
                cardEntry.setCustomProperties(cardEntry.getKey(), row, map_textfield);
            } else {
                setRowCanClickStyle(i, view);
            }
            i++;
        }
    }


    /**
     * 判断前置任务是否包含
     *
     * @param currentRowIds    当前行id
     * @param taskToPretasksMap
     * @param taskSetRowMap
     * @param model
     * @return
     */
    public static Map<Long, List<Map<String, Long>>> hasPretaskContains(Set<Long> currentRowIds, Map<String, List<Long>> taskToPretasksMap, Map<String, Integer> taskSetRowMap, IDataModel model) {
        // For each current entry id, every task listing it as a pretask is examined. A dependent
        // that is already done adds a notice record with its executor, org and the current task's
        // id, grouped under the dependent's task id.
        Map<Long, List<Map<String, Long>>> preMessageMap = new HashMap<>(currentRowIds.size());
        for (Long currentTaskId : currentRowIds) {
            for (Map.Entry<String, List<Long>> entry : taskToPretasksMap.entrySet()) {
                String taskId = entry.getKey();
                List<Long> pretasks = entry.getValue();
                if (pretasks.contains(currentTaskId)) {
                    String taskStatus = "";
                    Long ftaskid = 0L;
                    long fexecutorid = 0L;
                    Long feorgid = 0L;
                    // taskSetRowMap maps string entry ids to rows of every page; a task shown on
                    // the form's page is read from the model, otherwise from the database by entry
                    // id.
                    if (null != taskSetRowMap.get(taskId) && taskSetRowMap.get(taskId) < model.getEntryEntity(TASK_ENTRY).size()) {
                        int taskRow = taskSetRowMap.get(taskId);
                        taskStatus = (String) model.getValue(TASKSTATUS, taskRow);
                        ftaskid = ((DynamicObject) model.getValue("tasknumber", taskRow)).getLong("id");
                        // A missing executor leaves the executor id at 0.
                        if(model.getValue("executor", taskRow)!=null){
                            fexecutorid = ((DynamicObject) model.getValue("executor", taskRow)).getLong("id");
                        }
                        feorgid = ((DynamicObject) model.getValue("eorg", taskRow)).getLong("id");
                    } else {
                        // Direct lookup for dependents not shown on the form; if several rows came
                        // back, the last would win.
                        String sql = "SELECT ftaskstatus,ftaskid,fexecutorid,feorgid FROM t_fcc_checkflow_det_entry WHERE fentryid = ?";
                        try (
                                DataSet status = DB.queryDataSet("WorkBenchFormUtils.getTaskStatus",
                                        DBRoute.of("fi"), sql,
                                        new Object[]{Long.valueOf(taskId)})) {

                            for (Row data : status) {
                                taskStatus = data.getString(0);
                                ftaskid = data.getLong(1);
                                fexecutorid = data.getLong(2);
                                feorgid = data.getLong(3);
                            }
                        }
                    }
                    //如果依赖当前任务的任务已完成 则记录提醒信息
                    if (TaskStatusEnum.DONE.getType().equals(taskStatus)) {
                        Map<String, Long> idMap = new HashMap<>(3);
                        idMap.put("fexecutorid", fexecutorid);
                        idMap.put("feorgid", feorgid);
                        // The pretask's own task id is likewise read from the model when shown,
                        // otherwise from the database; with no row found the key is left out.
                        if (null != taskSetRowMap.get(String.valueOf(currentTaskId))) {
                            idMap.put("pretaskid", ((DynamicObject) model.getValue("tasknumber", taskSetRowMap.get(String.valueOf(currentTaskId)))).getLong("id"));
                        } else {
                            String sql = "SELECT ftaskid FROM t_fcc_checkflow_det_entry WHERE fentryid = ?";
                            try (
                                    DataSet status = DB.queryDataSet("WorkBenchFormUtils.getTaskStatus",
                                            DBRoute.of("fi"), sql,
                                            new Object[]{currentTaskId})) {

                                for (Row data : status) {
                                    idMap.put("pretaskid", data.getLong(0));
                                }
                            }

                        }
                        // Records are grouped by the dependent's task id, not its entry id, so two
                        // entries of one task collect into the same list.
                        if (preMessageMap.containsKey(ftaskid)) {
                            List<Map<String, Long>> idMapList = preMessageMap.get(ftaskid);
                            idMapList.add(idMap);
                        } else {
                            List<Map<String, Long>> idMapList = new ArrayList<>(10);
                            idMapList.add(idMap);
                            preMessageMap.put(ftaskid, idMapList);
                        }
                    }
                }
            }
        }
        return preMessageMap;
    }

    /**
     * 发送前置任务重置消息
     *
     * @param planName 计划名称
     * @param ftaskid 任务id
     * @param fexecutorid 执行人id
     * @param feorgid 组织id
     * @param pretaskIds 前置任务id
     */
    public static void sendRefreshMessageWithBusiness(String planName, Long ftaskid, Long fexecutorid, Long feorgid,Set<Long> pretaskIds) {
        // Builds a localized reset notice naming the plan, org, task, pretasks and the current
        // user, then sends it to the executor. Nothing is sent when the task or org cannot be
        // loaded.
        String userName = RequestContext.get().getUserName();
        LocaleString tagName = ResManager.getLocaleString("集团智慧月结", "CheckOutPretaskFormPlugin_11", "fi-fcc-formplugin");
        String entityNumber = "fcc_workbench_person";
        LocaleString title = ResManager.getLocaleString("前置任务重置提醒", "FCC-D-804234", "fi-fcc-formplugin");
        DynamicObject taskDt = BusinessDataServiceHelper.loadSingleFromCache(ftaskid, "fcc_checkout_task");
        DynamicObject orgDt = BusinessDataServiceHelper.loadSingleFromCache(feorgid, "bos_org");
        if(null != taskDt && null != orgDt) {
            StringBuilder pretaskNames = new StringBuilder();
            // Pretask names are fetched in one query over all given pretask ids.
            QFilter qFilter = new QFilter("id", "in", pretaskIds);
            try(DataSet ds = QueryServiceHelper.queryDataSet(WorkBenchFormUtils.class.getName(), "fcc_checkout_task",
                    "id,name", qFilter.toArray(), null)) {
                for (Row row : ds) {
                    pretaskNames.append(row.getString("name")).append("、");
                }
            }
            // Names are joined with "、" and the trailing one removed; names A and B become "A、B".
            String pretaskNameStr = StringUtils.isNotEmpty(pretaskNames) ? pretaskNames.deleteCharAt(pretaskNames.length()-1).toString() : "";
            Map<String, String> contentValues = new HashMap<>();
            // Each locale's template is filled in separately, and the results form one
            // LocaleString.
            ResManager.getLocaleString("结账计划“%1$s”核算组织“%2$s”，您负责的结账任务“%3$s”的前置任务“%4$s”状态已被“%5$s”重置，请及时关注。", "FCC-D-804235", "fi-fcc-formplugin").forEach((k, v) -> {
                String content = String.format(v, planName, orgDt.getString("name"),
                        taskDt.getString("name"), pretaskNameStr, userName);
                contentValues.put(k, content);
            });
            ILocaleString localeContent = LocaleString.fromMap(contentValues);
            // The executor is the only receiver.
            Set<Long> receivers = new HashSet<>(16);
            receivers.add(fexecutorid);
            sendMessage(title, localeContent, tagName, entityNumber, receivers);
        }
    }
    /**
     * 发送任务完成通知信息
     *
     * @param planName 计划名称
     * @param ftaskid 任务id
     * @param fexecutorid 执行人id
     * @param feorgid 组织id
     */
    public static void sendCompleteMessageWithBusiness(String planName, Long ftaskid, Long fexecutorid, Long feorgid) {
        // Same build as the reset notice but with the completion template, which has three
        // placeholders: plan, org and task.
        LocaleString tagName = ResManager.getLocaleString("集团智慧月结", "CheckOutPretaskFormPlugin_11", "fi-fcc-formplugin");
        String entityNumber = "fcc_workbench_person";
        LocaleString title = ResManager.getLocaleString("结账任务待办", "FCC-S-523583", "fi-fcc-formplugin");
        DynamicObject taskDt = BusinessDataServiceHelper.loadSingleFromCache(ftaskid, "fcc_checkout_task");
        DynamicObject orgDt = BusinessDataServiceHelper.loadSingleFromCache(feorgid, "bos_org");
        if(null != taskDt && null != orgDt) {
            Map<String, String> contentValues = new HashMap<>();
            ResManager.getLocaleString("结账计划“%1$s”核算组织“%2$s”，您负责的结账任务“%3$s”的前置任务已完成，请您尽快处理。", "FCC-S-523584", "fi-fcc-formplugin").forEach((k, v) -> {
                String content = String.format(v, planName, orgDt.getString("name"),
                        taskDt.getString("name"));
                contentValues.put(k, content);
            });
            ILocaleString localeContent = LocaleString.fromMap(contentValues);
            Set<Long> receivers = new HashSet<>(16);
            receivers.add(fexecutorid);
            sendMessage(title, localeContent, tagName, entityNumber, receivers);
        }
    }
    /**
     * 发送消息通知
     *
     * @param title 消息标题
     * @param content   消息内容
     * @param tag       消息标签Id
     * @param receivers 接收人
     */
    public static void sendMessage(ILocaleString title, ILocaleString content, ILocaleString tag, String entityNumber,Set<Long> receivers) {
        // Builds one message-center message with the receivers as its user list and the current
        // user as sender.
        List<MessageInfo> messageInfos = new ArrayList<>();
        MessageInfo message = new MessageInfo();
        message.setMessageTitle(title);
        message.setMessageContent(content);
        message.setMessageTag(tag);
        message.setUserIds(receivers.stream().collect(Collectors.toList()));
        message.setSenderId(Long.parseLong(RequestContext.get().getUserId()));
        message.setEntityNumber(entityNumber);
        message.setType("message");
        message.setOperation("submit");
        // The same fixed business data id is used for bizDataId and as pkId in the content link.
        message.setBizDataId(1972058526805354496L);
        // The link is the domain context URL plus "/index.html?formId=<entityNumber>&pkId=<id>".
        String clientUrl = UrlService.getDomainContextUrl();
        message.setContentUrl(clientUrl + "/index.html" + "?formId=" + entityNumber + "&pkId=" + 1972058526805354496L);
        StringBuilder notifyType = new StringBuilder();
        // Only the MC channel number is set as the notify type.
        notifyType.append(MessageChannels.MC.getNumber());
        message.setNotifyType(notifyType.toString());
        messageInfos.add(message);
        for (MessageInfo info : messageInfos) {
            // Each message is sent, then republished to the "fcc_message_info" event as
            // {"messageInfo": "<info JSON>"}, so the info is a JSON string nested inside JSON.
            MessageCenterServiceHelper.sendMessage(info);
            Map<String, String> map = new HashMap<>();
            map.put("messageInfo", JSON.toJSONString(info));
            String messageInfo = JSON.toJSONString(map);
            EventServiceHelper.triggerEventSubscribe("fcc_message_info", messageInfo);
        }

    }
    /**
     * 刷新数据--切换日结月结等
     *
     * @param view
     * @return
     */
    public static List<DynamicObject> loadAllEntryRows(IFormView view) {
        List<DynamicObject> allRows = new ArrayList<>();
        // The showDetail* cache keys must be written before this runs; the org ids are a JSON set
        // of strings.
        String orgStr = view.getPageCache().get("showDetailorgIds");
        Set<String> orgIds = SerializationUtils.fromJsonString(orgStr, Set.class);
        String filterStatus = view.getPageCache().get("showDetailfilterStatus");
        String notDoneStatusStr = view.getPageCache().get("showDetailnotDoneStatus");
        // Boolean.valueOf turns only "true", ignoring case, into true, so a missing value means
        // done tasks are not filtered out.
        Boolean notDoneStatus = Boolean.valueOf(notDoneStatusStr);
        DynamicObject plan = (DynamicObject) view.getModel().getValue("checkoutplan");
        // Returns null, not an empty list, when no plan is chosen.
        if (null == plan) {
            logger.info("【fcc】：plan_showDetail------为空");
            return null;
        }
        // Org id strings are parsed to Long for the query.
        Set<Long> longIds = new HashSet<>(orgIds.size());
        for (String str : orgIds) {
            longIds.add(Long.parseLong(str));
        }
        String checkMethod = (String) view.getModel().getValue(CHECK_METHOD);
        QFilter flowDateFilter = null;
        // Only day mode limits the details to the chosen date.
        if (DAY_CHECK.equals(checkMethod)) {
            Date dayDate = (Date) view.getModel().getValue(DATE_SEARCH);
            flowDateFilter = new QFilter("flowdate", "=", dayDate);
        }
        // Task sets are loaded along with tasks; showTask decides which of them are shown.
        DynamicObject[] checkoutFlowDetails = BusinessDataServiceHelper.load("fcc_checkout_flow_detail",
                String.join(",", WorkBenchFormUtils.getFields()), new QFilter[]{
                        new QFilter("org", "in", longIds),
                        new QFilter("plan", "=", plan.getLong("id")),
                        new QFilter("flowstatus", "=", CheckoutFlowStatusEnum.release.getType()),
                        flowDateFilter
                });
        // The form's entity name tells the personal workbench apart from the others.
        String formName = view.getModel().getDataEntityType().getName();
        // Parent maps are built before any filter, so they describe the unfiltered tree; the full
        // map is cached as "parentToChild".
        Map<Long, Set<Long>> parentToChilds = getPToSFromDetails(checkoutFlowDetails);
        view.getPageCache().put("parentToChild", SerializationUtils.toJsonString(parentToChilds));
        Map<Long, Set<Long>> parentToPersonChilds = null;
        if(PERSON_WORKBENCH.equals(formName)) {
            parentToPersonChilds = getPPToSFromDetails(checkoutFlowDetails,
                    String.valueOf(UserServiceHelper.getCurrentUserId()));
        }
        // A filter value starting with "bizsystem" is a card key whose cached value is a system
        // id; any other value is a status filter.
        if (StringUtils.isNotEmpty(filterStatus)) {
            if (filterStatus.startsWith(BIZSYSTEM)) {
                String paramStr = view.getPageCache().get(filterStatus);
                //根据业务系统过滤 结账专家
                filterByTaskStatus(checkoutFlowDetails, paramStr);
            } else {
                //根据任务状态过滤 个人工作台
                filterByTaskStatus(checkoutFlowDetails, filterStatus, notDoneStatus, view);
            }
        }
        //任务集行索引
        Map<Long, Integer> taskSetRow = new HashMap<>(checkoutFlowDetails.length);
        //记录任务的前置任务
        Map<Long, Set<Long>> taskToPretasks = getPretasks(checkoutFlowDetails);
        // Pretasks are looked up after filtering, so only entries still present are queried; the
        // map is cached as JSON.
        view.getPageCache().put("taskToPretasks", SerializationUtils.toJsonString(taskToPretasks));
        //前置任务状态
        Map<Long, List<String>> taskToPretaskStatus = getPretaskStatus(taskToPretasks);
        //记录附件所属行数
        Map<List<Object>, Integer> attachementToRow = new HashMap<>(checkoutFlowDetails.length);
        // Since pageChange is passed as true, showTask adds every row to currentPageDO and skips
        // its page bookkeeping.
        List<DynamicObject> currentPageDO = new ArrayList<>();
        // 判断是否个人工作台
        if(PERSON_WORKBENCH.equals(formName)) {
            // Both forms build rows the same way; task sets are then refreshed with the personal
            // parent map on the personal workbench and the full map otherwise.
            showTask(view, true, checkoutFlowDetails, taskSetRow, attachementToRow, taskToPretaskStatus, allRows, currentPageDO, true);
            refreshDelayStatus(taskSetRow, parentToPersonChilds, allRows);
        }else{
            showTask(view, false, checkoutFlowDetails, taskSetRow, attachementToRow, taskToPretaskStatus, allRows, currentPageDO, true);
            logger.info("【fcc】：展示数据构建结束");
            refreshDelayStatus(taskSetRow, parentToChilds, allRows);
            logger.info("【fcc】：任务集状态计算刷新结束");
        }
        return allRows;
    }

    /**
     * 获取 任务计划详情 展示任务
     *
     * @param view
     * @param isPersonal        是否是个人工作台
     * @param checkoutFlowDetails 查询的任务计划详情
     * @param taskSetRow         记录任务集所在行索引
     * @param attachementToRow 记录附件Id集合及其所在行索引
     * @param taskToPretaskStatus 任务及其前置任务状态
     * @param allRows            返回的所有分录
     * @param currentPageDO       返回的当前页的分录
     * @param pageChange         是否是分页操作    true表示分页操作  false 表示 切换tab
     */
    public static void showTask(IFormView view,boolean isPersonal, DynamicObject[] checkoutFlowDetails,
                                Map<Long, Integer> taskSetRow,
                                Map<List<Object>, Integer> attachementToRow,
                                Map<Long, List<String>> taskToPretaskStatus,
                                List<DynamicObject> allRows, List<DynamicObject> currentPageDO,
                                boolean pageChange) {
        // Builds tree rows in document order. A top-level set with at least one leaf starts a
        // branch, and a child is added only when its parent already has a row, so parents must
        // come before children in taskentry. index becomes each row's seq and list position,
        // recorded in taskSetRow.
        int index = 0;
        // 获取当前登录人id
        String currentUserId = null;
        // 获取任务集子级id
        Map<Long, Set<Long>> parentToChilds;
        // The personal parent map drops branches with nothing assigned to the user, so hasLeafTask
        // hides such sets.
        if(isPersonal) {
            currentUserId = String.valueOf(UserServiceHelper.getCurrentUserId());
            parentToChilds = getPPToSFromDetails(checkoutFlowDetails, currentUserId);
        }else{
            parentToChilds = getPToSFromDetails(checkoutFlowDetails);
        }
        // 所有叶子任务id
        Set<Long> allLeafTaskIds = getAllLeafTaskId(checkoutFlowDetails);
        // Rows use the form's tree entry type so they match treeentryentity.
        DynamicObjectType treeEntryType = view.getModel().getEntryEntity(TASK_ENTRY).getDynamicObjectType();
        DynamicProperty idProp = treeEntryType.getProperty("id");
        DynamicProperty eidProp = treeEntryType.getProperty("eid");
        DynamicProperty seqProp = treeEntryType.getProperty("seq");
        DynamicProperty pidProp = treeEntryType.getProperty("pid");
        DynamicProperty epidProp = treeEntryType.getProperty("epid");
        // 列表总页码数
        int totalPage = 0;
        // 顶层任务集数量
        int level0Count = 0;
        //当前页是否已填满
        boolean currentPageFull = false;
        // 当前页码
        int currentPage = (Integer) view.getModel().getValue("currentpage");
        // Entry ids of the page being filled, cached per page as "pageid<n>".
        Set<Long> pageIds = new HashSet<>();
        String pagesizestr = (String) view.getModel().getValue("pagesize");
        // pagesize is stored as text and must parse as a whole number.
        int pagesize = Integer.parseInt(pagesizestr);
        List<Long> leafTaskIds = new ArrayList<>(16);
        Date date = (Date) view.getModel().getValue(DATE_SEARCH);
        String checkMethod = (String) view.getModel().getValue(CHECK_METHOD);
        // Page cache values are collected here and written together at the end.
        Map<String, String> pageCacheData = new HashMap<>();
        if (checkoutFlowDetails.length > 0) {
            DynamicObjectType dynamicObjectType = checkoutFlowDetails[0].getDynamicObjectType();
            DynamicProperty taskentryProp = dynamicObjectType.getProperty("taskentry");
            DynamicProperty detailIdProp = dynamicObjectType.getProperty("id");
            DynamicObjectType dynamicCollectionItemPropertyType = ((TreeEntryProp) taskentryProp).getDynamicCollectionItemPropertyType();
            // 获取任务 基础属性
            DynamicProperty taskNumberProp = dynamicCollectionItemPropertyType.getProperty("tasknumber");
            //获取任务类型属性
            DynamicProperty taskTypeProp = ((BasedataProp) taskNumberProp).getDynamicComplexPropertyType().getProperty("tasktype");
            DynamicProperty detailEnryIdProp = dynamicCollectionItemPropertyType.getProperty("id");
            DynamicProperty detailEnryPidProp = dynamicCollectionItemPropertyType.getProperty("pid");
            for (DynamicObject checkOutFlowDetail : checkoutFlowDetails) {
                // Each row keeps the id of the flow detail it came from, set by setCheckFields.
                Long checkOutFlowId  = (Long)detailIdProp.getValueFast(checkOutFlowDetail);
                DynamicObjectCollection checkDetails = checkOutFlowDetail.getDynamicObjectCollection("taskentry");

                for (DynamicObject checkDetail : checkDetails) {
                    //任务的执行人
                    List<String> executor = new ArrayList<>(16);
                    if(isPersonal) {
                        //获取主责人
                        DynamicObject taskuser = checkDetail.getDynamicObject("executor");
                        if (taskuser != null) {
                            executor.add(taskuser.getPkValue().toString());
                        }

                        // 获取经办人集合
                        DynamicObjectCollection planExecutionTors = checkDetail.getDynamicObjectCollection("planexecutiontor");
                        for (DynamicObject planExecutionTor : planExecutionTors) {
                            DynamicObject planExecutionUser = planExecutionTor.getDynamicObject("fbasedataid");
                            if (planExecutionUser != null) {
                                executor.add(planExecutionUser.getPkValue().toString());
                            }
                        }
                    }
                    //获取详情中的任务id
                    Long id = (Long) detailEnryIdProp.getValueFast(checkDetail);
                    //获取详情中任务的父级id
                    Long pid = (Long) detailEnryPidProp.getValueFast(checkDetail);
                    // 获取任务
                    DynamicObject task = (DynamicObject) taskNumberProp.getValueFast(checkDetail);
                    // An entry without a task gets no row, and so its children cannot attach.
                    if(task == null) continue;
                    String taskType = (String) taskTypeProp.getValueFast(task);
                    //顶层任务集且含有叶子任务
                    if (TASKSET.equals(taskType) && pid == 0 && hasLeafTask(leafTaskIds, id, parentToChilds, allLeafTaskIds)) {
                        DynamicObject parentEntryObj = new DynamicObject(treeEntryType);
                        idProp.setValueFast(parentEntryObj, id);
                        eidProp.setValueFast(parentEntryObj, id);
                        seqProp.setValueFast(parentEntryObj, index);
                        taskSetRow.put(id, index);
                        //普通流程卡片
                        setCheckFields(checkMethod, date, parentEntryObj, checkDetail, checkOutFlowId, attachementToRow, taskToPretaskStatus, index);
                        if(!pageChange){
                            // Pages are counted by top-level sets: with pagesize 10 the 11th set
                            // closes page 1 and caches its ids. If that was the current page,
                            // collecting stops; while totalPage equals currentPage − 1, rows are
                            // collected.
                            if (++level0Count > 1 && (level0Count - 1) % pagesize == 0) {
                                totalPage++;
                                // 缓存分录ID
                                pageCacheData.put("pageid" + totalPage, SerializationUtils.toJsonString(pageIds));
                                pageIds.clear();
                                if (totalPage == currentPage) {
                                    currentPageFull = true;
                                }
                            }
                            // 计算出当前所在的页数
                            if (!currentPageFull && totalPage == currentPage - 1) {
                                currentPageDO.add(parentEntryObj);
                            }
                        } else {
                            currentPageDO.add(parentEntryObj);
                        }
                        pageIds.add(id);
                        allRows.add(parentEntryObj);
                        index++;
                        //如果子任务的父级在任务集中有 且任务需要被人员看到
                    } else if (taskSetRow.containsKey(pid) && (!isPersonal || executor.contains(currentUserId) || TASKSET.equals(taskType)) && (!TASKSET.equals(taskType) || hasLeafTask(leafTaskIds, id, parentToChilds, allLeafTaskIds))) {
                        DynamicObject entryObj = new DynamicObject(treeEntryType);
                        idProp.setValueFast(entryObj, id);
                        eidProp.setValueFast(entryObj, id);
                        pidProp.setValueFast(entryObj, pid);
                        epidProp.setValueFast(entryObj, pid);
                        seqProp.setValueFast(entryObj, index);
                        //记录任务id以及所在行
                        taskSetRow.put(id, index);
                        //普通流程卡片
                        setCheckFields(checkMethod, date, entryObj, checkDetail, checkOutFlowId, attachementToRow, taskToPretaskStatus, index);
                        // Children follow their set's page, since a page closes only when a new
                        // top-level set starts.
                        if(pageChange || (!currentPageFull && totalPage == currentPage - 1)){
                            currentPageDO.add(entryObj);
                        }
                        pageIds.add(id);
                        allRows.add(entryObj);
                        index++;
                    }
                }
            }
        }

        // The last page is counted and cached only when some rows were collected for the current
        // page.
        if (!pageChange && currentPageDO != null && currentPageDO.size() > 0) {
            totalPage++;
            // 缓存分录ID
            pageCacheData.put("pageid" + totalPage, SerializationUtils.toJsonString(pageIds));
            pageIds.clear();
        }
        if (!pageChange) {
            //存储总页码
            pageCacheData.put("totalpage", String.valueOf(totalPage));
            // The pager is hidden for at most one page and no more than 10 top-level sets;
            // otherwise it shows "/<total>", disables previous on page 1 and next on the last
            // page.
            if (totalPage <= 1 && level0Count <= 10) {
                view.setVisible(false, "flex_page");
            } else {
                view.setVisible(true, "flex_page");
                // 调整第一页 上一页为不可用
                Label totalpageLabel = view.getControl("totalpage");
                totalpageLabel.setText("/" + totalPage);
                view.setEnable(currentPage != 1, "button_lastpage");
                view.setEnable(currentPage != totalPage, "button_nextpage");
            }
        }
        // All page-cache values are written in one call.
        view.getPageCache().put(pageCacheData);
    }

    /**
     * 设置详情中具体的字段信息
     *
     * @param checkMethod          核算方式(日结/月结)
     * @param date                查询的日期
     * @param entryObj            展示的任务对象
     * @param checkDetail         详情对象
     * @param checkOutFlowId          任务流id
     * @param attachementToRow    第几行拥有附件
     * @param taskToPretaskStatus 任务及其前置任务状态
     * @param index               当前行数
     */
    public static void setCheckFields(String checkMethod, Date date,
                                      DynamicObject entryObj, DynamicObject checkDetail, Long checkOutFlowId,
                                      Map<List<Object>, Integer> attachementToRow,
                                      Map<Long, List<String>> taskToPretaskStatus,
                                      int index) {
        // 任务详情查询字段 fields
        List<String> fields = getFields();
        // Copies the getFields list from a flow entry to a tree row, with special cases for task
        // sets, delay, attachments and day times.
        String taskType = checkDetail.getString("tasknumber.tasktype");
        // 保存关联结账任务流id
        entryObj.set("checkoutflowid", checkOutFlowId);
        // The flow detail id and task type are stored directly on the row.
        entryObj.set("tasktype", taskType);
        Long id = checkDetail.getLong("id");
        //前置任务状态设置
        if (!TASKSET.equals(taskType) && taskToPretaskStatus.containsKey(id) && !taskToPretaskStatus.get(id).isEmpty()) {
            // A task's pretasks are rolled up with getTaskSetStatus, so [done, done] gives DONE
            // and [done, not started] gives DOING.
            List<String> taskStatusList = taskToPretaskStatus.get(id);
            entryObj.set("pretaskstatus",getTaskSetStatus(taskStatusList) );
        }
        DataEntityPropertyCollection properties = checkDetail.getDynamicObjectType().getProperties();
        DataEntityPropertyCollection propertiesNew = entryObj.getDynamicObjectType().getProperties();
        for (String field : fields) {
            // id and org are skipped, and the rest are cut to their last segment, so
            // "taskentry.trueendtime" becomes "trueendtime".
            if (!"id".equals(field) && !"org".equals(field) && !"taskentry.seq".equals(field)) {
                field = (field.substring(field.lastIndexOf('.') + 1));
                // 任务集不设置的字段
                if (TASKSET.equals(taskType) && (TASKSTATUS.equals(field) || TRUESTARTTIME.equals(field) || TRUEENDTIME.equals(field))) {
                    // Sets get no status or actual times here; refreshDelayStatus fills them from
                    // their children.
                    continue;
                } else if (ISDELAY.equals(field)) {
                    // A set has no planned end of its own; refreshDelayStatus marks it from its
                    // children.
                    String isDelay = !TASKSET.equals(taskType) && checkIsDelay(checkDetail, date, checkMethod) ? DelayStatusEnum.DELAY.getType() : DelayStatusEnum.NORMAL.getType();
                    entryObj.set(field, isDelay);
                    continue;
                } else if (("executor".equals(field) || "planexecutiontor".equals(field)) && TASKSET.equals(taskType)) {
                    continue;
                }
                else if ("attachment".equals(field)) {
                    //附件信息设置
                    DynamicObjectCollection attachments = checkDetail.getDynamicObjectCollection(field);
                    // Attachments are not copied. The list of their fbasedataId keys is mapped to
                    // this row index for the caller.
                    if (!attachments.isEmpty()) {
                        List<Object> attaIdList = attachments.stream().map(r -> r.getDynamicObject("fbasedataId").getPkValue()).collect(Collectors.toList());
                        attachementToRow.put(attaIdList, index);
                    }
                    continue;
                } else if ("startdaytime".equals(field) || "enddaytime".equals(field)) {
                    Object value = properties.get(field).getValueFast(checkDetail);

                    // Only a positive Integer is converted; 0 or another type leaves the field
                    // unset.
                    if (value instanceof Integer) {
                        int totalSeconds = (int) value;
                        if (totalSeconds > 0) {
                            entryObj.set(field, toDayTime(date, totalSeconds));
                        }
                    }
                } else {
                    // Default copy by name; a null value leaves the row field unset, and the tree
                    // entry type must have a property of that name.
                    IDataEntityProperty dp = properties.get(field);
                    IDataEntityProperty dpnew = propertiesNew.get(field);
                    Object valueFast = dp.getValueFast(checkDetail);
                    if (valueFast != null) {
                        dpnew.setValueFast(entryObj, valueFast);
                    }
                }
            } else {
                continue;
            }
        }
    }

    /**
     * 匹配 父级ID 递归修改 任务集的状态
     *
     * @param taskSetRow       记录任务集id与索引
     * @param parentToChilds    记录父级id &  对应id集合
     * @param allRows          所有的分录
     */
    public static void refreshDelayStatus(Map<Long, Integer> taskSetRow, Map<Long, Set<Long>> parentToChilds, List<DynamicObject> allRows) {
        // Rolls children's delay, status and actual times up into their sets. An empty parent map
        // or empty row list leaves everything unchanged.
        if (parentToChilds.size() == 0 || allRows.size() == 0) return;
        DynamicObject[] rows = allRows.toArray(new DynamicObject[0]);
        DynamicObjectType rowType = rows[0].getDynamicObjectType();
        DynamicProperty taskNumberProp = rowType.getProperty("tasknumber");
        // 延期状态属性
        DynamicProperty delayStatusProp = rowType.getProperty(ISDELAY);
        // 任务集实际开始日期属性
        DynamicProperty trueStartTimeProp = rowType.getProperty(TRUESTARTTIME);
        // 任务集状态属性
        DynamicProperty taskStatusProp = rowType.getProperty(TASKSTATUS);
        // 任务集实际结束日期属性
        DynamicProperty trueEndTimeProp = rowType.getProperty(TRUEENDTIME);
        //父级id 集合
        Set<Long> parentIds = parentToChilds.keySet();
        //记录父级id跟层级的关系
        Map<Long, Integer> idToLevel = new HashMap<>(parentIds.size());
        // Parents without a row are skipped; each rendered parent's depth comes from its task's
        // "level".
        for (Long parentId : parentIds) {
            Integer parentIndex = taskSetRow.get(parentId);
            if (parentIndex == null) {
                continue;
            }
            DynamicObject taskDt = (DynamicObject) taskNumberProp.getValueFast(rows[parentIndex]);
            idToLevel.put(parentId, taskDt.getInt("level"));
        }
        //根据父级层级进行排序后的 父级id 集合
        List<Long> parentIdsByLevel = idToLevel.entrySet().stream()
                .sorted(Map.Entry.<Long, Integer>comparingByValue().reversed())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        //当前父级下 所有的子级状态集合
        List<String> childStatus = new ArrayList<>(parentToChilds.size());
        //当前父级下 所有的子级实际开始时间集合
        List<Date> childStartDates = new ArrayList<>(parentToChilds.size());
        //当前父级下 所有的子级实际结束时间集合
        List<Date> childEndDates = new ArrayList<>(parentToChilds.size());
        // Deeper sets are done first, so a mid-level set's rolled-up values are ready when its own
        // parent reads them; levels 3, 2 and 1 run in that order.
        for (Long parentId : parentIdsByLevel) {
            childStatus.clear();
            childStartDates.clear();
            childEndDates.clear();
            Set<Long> childIds = parentToChilds.get(parentId);
            // Only parents kept in idToLevel are listed here, so each has a row index.
            int parentIndex = taskSetRow.get(parentId);
            for (Long childId : childIds) {
                Integer childIndex = taskSetRow.get(childId);
                // Children without a row, such as filtered-out tasks, are ignored.
                if (childIndex == null) continue;
                String isDelay = (String) delayStatusProp.getValueFast(rows[childIndex]);
                //子级存在延期任务时 任务集标记为延期并退出循环
                if (DelayStatusEnum.DELAY.getType().equals(isDelay)) {
                    // One delayed child marks the set delayed; a set is never reset to normal
                    // here, so it keeps the value setCheckFields gave it otherwise.
                    delayStatusProp.setValueFast(rows[parentIndex], isDelay);
                    break;
                }
            }
            //任务集下子级的状态情况 是否全部已完成或全部未开始
            for (Long childId : childIds) {
                Integer childIndex = taskSetRow.get(childId);
                if (childIndex == null) continue;
                String taskstatus = (String) taskStatusProp.getValueFast(rows[childIndex]);
                Date childStartTime = (Date) trueStartTimeProp.getValueFast(rows[childIndex]);
                Date childEndTime = (Date) trueEndTimeProp.getValueFast(rows[childIndex]);
                // Blank statuses are left out so they do not block an all-done or all-not-started
                // result.
                if (StringUtils.isNotEmpty(taskstatus)) {
                    childStatus.add(taskstatus);
                }
                if (null != childStartTime) {
                    childStartDates.add(childStartTime);
                }
                if (null != childEndTime) {
                    childEndDates.add(childEndTime);
                }
            }
            // The status comes from getTaskSetStatus; a set whose children have no status gets "".
            String status = getTaskSetStatus(childStatus);
            taskStatusProp.setValueFast(rows[parentIndex], status);
            //任务集的实际开始时间 为最小的子级实际开始时间
            if (!childStartDates.isEmpty()) {
                // Earliest child start becomes the set's start.
                Collections.sort(childStartDates);
                trueStartTimeProp.setValueFast(rows[parentIndex], childStartDates.get(0));
            }
            //任务集的实际结束时间 为最大的子级实际结束时间 且子级全部完成
            if (childStatus.stream().allMatch(element -> element.equals(TaskStatusEnum.DONE.getType())) && !childEndDates.isEmpty()) {
                // The set's end is the latest child end, set only when every collected status is
                // DONE.
                Collections.sort(childEndDates);
                trueEndTimeProp.setValueFast(rows[parentIndex], childEndDates.get(childEndDates.size() - 1));
            }
        }
    }

    /**
     * 更新待办任务信息
     *
     * @param view
     */
    public static void setHeadSum(IFormView view) {
        // Runs only on the personal workbench. Each radio caption becomes its cached base caption,
        // two spaces, the localized to-do prefix and the open-task count.
        if (PERSON_WORKBENCH.equalsIgnoreCase(view.getModel().getDataEntityType().getName())) {
            DynamicObject dayCheckPlan = WorkBenchFormUtils.getNumCheckPlan(view, DAY_CHECK);
            Integer dayNum = WorkBenchFormUtils.getMonthAndDateSum(dayCheckPlan, DAY_CHECK);
            RadioEdit radio = view.getControl(DAY_CHECK);
            StringBuilder sb = new StringBuilder();
            sb.append(view.getPageCache().get("day_check_sum")).append("  ").append(ResManager.loadKDString("待办任务：", "WorkbenchTplFormPlugin_5", "fi-fcc-formplugin")).append(dayNum);
            radio.setCaption(new LocaleString(sb.toString()));
            // Month mode repeats the day-mode step with the month plan and the month_check radio.
            DynamicObject monCheckPlan = WorkBenchFormUtils.getNumCheckPlan(view, MONTH_CHECK);
            Integer monNum = WorkBenchFormUtils.getMonthAndDateSum(monCheckPlan, MONTH_CHECK);
            RadioEdit monRadio = view.getControl(MONTH_CHECK);
            sb = new StringBuilder();
            sb.append(view.getPageCache().get("month_check_sum")).append("  ").append(ResManager.loadKDString("待办任务：", "WorkbenchTplFormPlugin_5", "fi-fcc-formplugin")).append(monNum);
            monRadio.setCaption(new LocaleString(sb.toString()));
        }
    }

    /**
     * 获得月结或者日结的日期正在进行中的方案
     *
     * @param view
     * @param dayCheck 日结或月结
     */
    public static DynamicObject getNumCheckPlan(IFormView view, String dayCheck) {
        // Same plan lookup as getCheckPlan, but the mode comes from the argument. The date or
        // month field must be set, as there is no null check.
        QFilter qFilter1 = null;
        QFilter qFilter2 = null;
        QFilter qFilter3 = new QFilter("planstatus", "in", new String[]{"B", "D", "E"});
        if (DAY_CHECK.equals(dayCheck)) {
            Date date = (Date) view.getModel().getValue(DATE_SEARCH);
            qFilter1 = new QFilter("method", "=", CheckoutCycleEnum.DAY_END.getValue());
            qFilter2 = new QFilter("startdate", "<=", date).and(new QFilter("enddate", ">=", date));
        } else if (MONTH_CHECK.equals(dayCheck)) {
            // The month is moved to the 1st at local midnight, like getCheckPlan does.
            Date month = (Date) view.getModel().getValue("month");
            // 将Date转换为LocalDate
            LocalDate localDate = month.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            // 将日部分设置为1
            if (localDate.getDayOfMonth() != 1) {
                LocalDate firstDayOfMonth = localDate.withDayOfMonth(1);
                // 将LocalDate转换回Date
                month = Date.from(firstDayOfMonth.atStartOfDay(ZoneId.systemDefault()).toInstant());
            }
            qFilter1 = new QFilter("method", "=", CheckoutCycleEnum.MONTH_END.getValue());
            qFilter2 = new QFilter("month", "<=", month).and(new QFilter("month", ">=", month));
        }
        return BusinessDataServiceHelper.loadSingleFromCache(
                "fcc_checkout_plan", "id,number,name,status,planstatus,method", new QFilter[]{qFilter1, qFilter2, qFilter3});
    }

    /**
     * 查询 个人工作台待办任务数量
     *
     * @param dayCheckPlan
     * @return
     */
    public static Integer getMonthAndDateSum(DynamicObject dayCheckPlan, String dayCheck) {
        // No plan means no open tasks.
        if (dayCheckPlan == null) {
            return 0;
        }
        long planId = dayCheckPlan.getLong("id");
        int notStartNum = 0, warnNum = 0, doingNum = 0, failedNum = 0;
        List<Object> leafOrgIds = new ArrayList<>(2);
        // Leaf orgs of the plan come from fcc_org_structure.
        QFilter planFilter = new QFilter("plan.id", "=", planId);
        QFilter leafFilter = new QFilter("isleaf", "=", true);
        try (DataSet ds = QueryServiceHelper.queryDataSet(WorkBenchFormUtils.class.getName(), "fcc_org_structure", "org.id", new QFilter[]{planFilter, leafFilter}, null)) {
            for (Row leafOrg : ds) {
                leafOrgIds.add(leafOrg.get("org.id"));
            }
        }
        QFilter taskQFilter = new QFilter("flowstatus", "=", CheckoutFlowStatusEnum.release.getType());
        // With no leaf orgs found the org filter is left off.
        if (!leafOrgIds.isEmpty()) taskQFilter.and("org.id", "in", leafOrgIds);
        taskQFilter.and("taskentry.tasknumber.tasktype", "!=", TASKSET);
        // Day mode counts flows dated today from DateUtils, not the date chosen on the form.
        if (DAY_CHECK.equals(dayCheck)) taskQFilter.and("flowdate", "=", DateUtils.getCurrentDate());
        // Rows are flattened, one per entry per planexecutiontor user, so one task can appear
        // several times.
        try (DataSet taskEntryDs = QueryServiceHelper.queryDataSet("WorkBenchFormUtils.getMonthAndDateSum", "fcc_checkout_flow_detail",
                "flowdate,taskentry.id,taskentry.tasknumber,taskentry.taskstatus,taskentry.isdelay,taskentry.executor,taskentry.planexecutiontor,taskentry.planexecutiontor.fbasedataid",
                new QFilter[]{planFilter, taskQFilter}, "")) {
            Set<Long> tasks = new HashSet<>();
            for (Row row : taskEntryDs) {
                Set<Long> executors = new HashSet<>();
                executors.add(row.getLong("taskentry.executor"));
                executors.add(row.getLong("taskentry.planexecutiontor.fbasedataid"));
                // A row counts when the current user is the executor or that row's
                // planexecutiontor user.
                if (!executors.contains(RequestContext.get().getCurrUserId())) continue;
                long taskId = row.getLong("taskentry.id");
                // Each entry id is counted once, after the user check, so a later row matching the
                // user still counts the task.
                if(tasks.contains(taskId)) continue;
                tasks.add(taskId);
                String taskStatus = row.getString("taskentry.taskstatus");
                // Statuses "a", "b", "d" and "e" count as open and "c" does not; statuses a, b, c
                // and e give 3.
                switch (taskStatus) {
                    case "a":
                        notStartNum++;
                        break;
                    case "b":
                        doingNum++;
                        break;
                    case "d":
                        failedNum++;
                        break;
                    case "e":
                        warnNum++;
                        break;
                    default:
                        break;
                }
            }
        }
        return notStartNum + warnNum + doingNum + failedNum;
    }
}
