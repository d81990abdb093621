package kd.fi.fcc.formplugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.host.FormHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.fcc.common.enums.CheckOutNumStatusEnum;
import kd.fi.fcc.formplugin.FormTestBase;

/**
 * The public helpers of WorkBenchFormUtils that other plug-ins call, on the workbench
 * opened through the host where they need a view or model. Workbench rows at open (Group focused):
 * 0 Shanghai set 01, 1 entry 02 (done), 2 set 03, 3 entry 04 (doing), 4 entry 05 (not started),
 * 5 Beijing set 06, 6 entry 07 (done).
 */
public class WorkBenchFormUtilsTest extends FormTestBase {

    private static final DBRoute FI = DBRoute.of("fi");

    /** Status, actual start and actual end of an entry as stored. */
    private static Object[] stored(long entryId) {
        try (DataSet ds = DB.queryDataSet("test", FI, "SELECT ftaskstatus, ftruestarttime, ftrueendtime"
                + " FROM t_fcc_checkflow_det_entry WHERE fentryid = ?", new Object[]{entryId})) {
            Row row = ds.next();
            return new Object[]{row.get(0), row.get(1), row.get(2)};
        }
    }

    private static void store(long entryId, String status, String start, String end) {
        DB.update(FI, "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = ?, ftruestarttime = ?, ftrueendtime = ?"
                + " WHERE fentryid = ?", new Object[]{status, start == null ? null : date(start), end == null ? null : date(end), entryId});
    }

    private static long count(String sql, long flowId) {
        try (DataSet ds = DB.queryDataSet("test", FI, sql, new Object[]{flowId})) {
            return ((Number) ds.next().get(0)).longValue();
        }
    }

    private static long time(Object date) {
        return ((Date) date).getTime();
    }

    // the four cases of updateTaskDetail on a workbench row (database and form row); deleteEndTime
    @Test
    public void updateTaskDetailWritesDatabaseAndFormRow() {
        FormHost host = open("fcc_workbench", null);
        IFormView view = host.getView();
        DynamicObjectCollection rows = rows(host, "treeentryentity");
        long before = System.currentTimeMillis();

        // not done, never started: start now, end cleared
        WorkBenchFormUtils.updateTaskDetail(ROW + 5, "b", null, view, 4);
        Object[] db = stored(ROW + 5);
        assertEquals("b", db[0]);
        assertTrue(time(db[1]) >= before);
        assertNull(db[2]);
        assertEquals("b", rows.get(4).getString("taskstatus"));
        assertEquals(time(db[1]), time(rows.get(4).getDate("truestarttime")));

        // done, already started: end now, stored start kept
        Date start = rows.get(3).getDate("truestarttime");
        WorkBenchFormUtils.updateTaskDetail(ROW + 4, "c", start, view, 3);
        db = stored(ROW + 4);
        assertEquals("c", db[0]);
        assertEquals(date("2025-12-02 09:00:00").getTime(), time(db[1]));
        assertTrue(time(db[2]) >= before);
        assertEquals(time(db[2]), time(rows.get(3).getDate("trueendtime")));
        assertEquals(start, rows.get(3).getDate("truestarttime"));

        // reopened (not done, started): the given start is kept, end cleared
        WorkBenchFormUtils.updateTaskDetail(ROW + 2, "b", rows.get(1).getDate("truestarttime"), view, 1);
        db = stored(ROW + 2);
        assertEquals("b", db[0]);
        assertEquals(date("2025-12-01 01:00:00").getTime(), time(db[1]));
        assertNull(db[2]);
        assertNull(rows.get(1).getDate("trueendtime"));

        // done, never started: start and end both now, the same instant
        WorkBenchFormUtils.updateTaskDetail(ROW + 7, "c", null, view, 6);
        db = stored(ROW + 7);
        assertTrue(time(db[1]) >= before);
        assertEquals(time(db[1]), time(db[2]));
        assertEquals(time(db[2]), time(rows.get(6).getDate("trueendtime")));
        assertEquals(time(db[1]), time(rows.get(6).getDate("truestarttime")));

        WorkBenchFormUtils.deleteEndTime(ROW + 7);
        db = stored(ROW + 7);
        assertEquals("c", db[0]);
        assertTrue(db[1] != null && db[2] == null);
    }

    // the batch form queues [status, end, user, id] (done, started) or [status, start, end, user, id]
    @Test
    public void batchUpdateTaskDetailQueuesParametersAndUpdatesTheRow() {
        FormHost host = open("fcc_workbench", null);
        DynamicObjectCollection rows = rows(host, "treeentryentity");
        DynamicObjectType type = rows.get(0).getDynamicObjectType();
        List<Object[]> endOnly = new ArrayList<>();
        List<Object[]> both = new ArrayList<>();
        DynamicObject doing = rows.get(3);
        Date start = doing.getDate("truestarttime");

        WorkBenchFormUtils.updateTaskDetail(ROW + 4, "c", start, doing, type.getProperty("taskstatus"),
                type.getProperty("truestarttime"), type.getProperty("trueendtime"), endOnly, both);
        assertEquals(Arrays.asList("c", doing.getDate("trueendtime"), ADMIN, ROW + 4), Arrays.asList(endOnly.get(0)));
        assertTrue(both.isEmpty());
        assertEquals("c", doing.getString("taskstatus"));
        assertEquals(start, doing.getDate("truestarttime"));

        DynamicObject done = rows.get(1);
        WorkBenchFormUtils.updateTaskDetail(ROW + 2, "d", done.getDate("truestarttime"), done, type.getProperty("taskstatus"),
                type.getProperty("truestarttime"), type.getProperty("trueendtime"), endOnly, both);
        assertEquals(Arrays.asList("d", date("2025-12-01 01:00:00"), null, ADMIN, ROW + 2), Arrays.asList(both.get(0)));
        assertNull(done.getDate("trueendtime"));
        // nothing is written to the database
        assertEquals("c", stored(ROW + 2)[0]);
        assertEquals("b", stored(ROW + 4)[0]);
    }

    // after another plug-in changed a task, refreshBizData recounts the focused node and refreshes the tree
    @Test
    public void refreshBizDataRecountsAndRefreshesTheTree() {
        FormHost host = open("fcc_workbench", null);
        host.node("Beijing");
        assertEquals("1", shown(host, "label.label_done_data"));
        store(ROW + 7, "b", "2025-12-01 01:00:00", null);

        WorkBenchFormUtils.refreshBizData(host.getView());
        assertEquals("0", shown(host, "label.label_done_data"));
        assertEquals("1", shown(host, "label.label_doing_data"));
        assertTrue(shown(host, "tree.treeviewap[3]").contains("Beijing_已延期"));
        assertTrue(shown(host, "tree.treeviewap[2]").contains("Shanghai_已延期"));
        assertTrue(shown(host, "tree.treeviewap.focus").startsWith("Beijing"));

        // with a status label active the totals still count every task
        host = open("fcc_workbench", null);
        String done = shown(host, "label.label_done_data");
        host.click("label_doing_data", -1);
        WorkBenchFormUtils.refreshBizData(host.getView());
        assertEquals(done, shown(host, "label.label_done_data"));
    }

    // on the business-application tab with a card chosen, refreshBizData rebuilds that card
    @Test
    public void refreshBizDataRebuildsTheChosenCard() {
        FormHost host = open("fcc_workbench", null);
        host.click("flexpanelap17", -1);
        DynamicObject card = rows(host, "cardentry").get(0);
        assertEquals("General ledger", card.getString("bizsystemname"));
        assertEquals("2 / 3", card.getString("num"));
        host.card(0);
        // Shanghai's last open tasks finish in time: GL is 3 of 3 done, 9 + 3 + 11 hours
        store(ROW + 4, "c", "2025-12-02 09:00:00", "2025-12-02 12:00:00");
        store(ROW + 5, "c", "2025-12-02 10:00:00", "2025-12-02 20:00:00");

        WorkBenchFormUtils.refreshBizData(host.getView());
        card = rows(host, "cardentry").get(0);
        assertEquals("3 / 3", card.getString("num"));
        assertEquals("23h", card.getString("time"));
        assertEquals("已完成", card.getString("status"));
        assertEquals("0", card.getString("delaynum"));
        assertTrue(shown(host, "tree.treeviewap[2]").contains("Shanghai_已完成"));

        // a day plan: the planned end 02:00 is taken on the chosen date, so an end at 03:00 is late
        host.set("checkmethod", "day_check", -1);
        host.set("date", date("2025-12-10"), -1);
        host.card(0);
        store(ROW + 12, "c", "2025-12-10 01:00:00", "2025-12-10 03:00:00");
        WorkBenchFormUtils.refreshBizData(host.getView());
        card = rows(host, "cardentry").get(0);
        assertEquals("1 / 1", card.getString("num"));
        assertEquals("延期完成", card.getString("status"));
        assertEquals("1", card.getString("delaynum"));
        assertEquals("1/1", shown(host, "label.label_process"));
    }

    // loadAllEntryRows applies the cached status filter (sets without a kept leaf drop out);
    // filterFlowDetails gives all entries of the nodes, on the personal workbench not other executors' ones
    @Test
    public void loadAllEntryRowsAndFilterFlowDetails() {
        FormHost host = open("fcc_workbench", null);
        host.click("label_done_data", -1);
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : WorkBenchFormUtils.loadAllEntryRows(host.getView())) {
            ids.add(row.getLong("eid"));
        }
        assertEquals(Arrays.asList(ROW + 1, ROW + 2, ROW + 6, ROW + 7), ids);
        assertEquals(7, WorkBenchFormUtils.filterFlowDetails(host.getView()).size());

        Set<Long> mine = new HashSet<>();
        for (DynamicObject row : WorkBenchFormUtils.filterFlowDetails(open("fcc_workbench_person", null).getView())) {
            mine.add(row.getLong("id"));
        }
        assertTrue(mine.contains(ROW + 2));
        assertFalse(mine.contains(ROW + 5) || mine.contains(ROW + 7));
    }

    // updateCheckFlowSuccessNum adds to and subtracts from the header and per-system counts
    @Test
    public void updateCheckFlowSuccessNumAddsAndSubtracts() {
        FormHost host = open("fcc_workbench", null);
        String head = "SELECT fsuccessnum FROM t_fcc_checkflow_detail WHERE fid = ?";
        String gl = "SELECT fsuccessnum FROM t_fcc_checkflow_det_num WHERE fid = ? AND fbizsystemtype = " + GL;
        long sh = count(head, FLOW_SH);
        long bj = count(head, FLOW_BJ);
        long shGl = count(gl, FLOW_SH);
        long bjGl = count(gl, FLOW_BJ);
        // rows 3 (GL) and 4 (AP) of Shanghai, row 6 (GL) of Beijing
        Set<Integer> done = new HashSet<>(Arrays.asList(3, 4, 6));

        WorkBenchFormUtils.updateCheckFlowSuccessNum(done, true, CheckOutNumStatusEnum.SUCCESS, host.getModel());
        assertEquals(sh + 2, count(head, FLOW_SH));
        assertEquals(bj + 1, count(head, FLOW_BJ));
        assertEquals(shGl + 1, count(gl, FLOW_SH));
        assertEquals(bjGl + 1, count(gl, FLOW_BJ));

        WorkBenchFormUtils.updateCheckFlowSuccessNum(done, false, CheckOutNumStatusEnum.SUCCESS, host.getModel());
        assertEquals(sh, count(head, FLOW_SH));
        assertEquals(bjGl, count(gl, FLOW_BJ));
    }

    // hasPretaskContains finds the done dependents of a task, from the form rows or the database
    @Test
    public void hasPretaskContainsFindsDoneDependents() {
        FormHost host = open("fcc_workbench", null);
        Map<String, List<Long>> pretasks = JSON.parseObject(host.pageCache().get("taskToPretasks"),
                new TypeReference<Map<String, List<Long>>>() { });
        Map<String, Integer> taskRows = JSON.parseObject(host.pageCache().get("taskSetRow"),
                new TypeReference<Map<String, Integer>>() { });
        Set<Long> current = Collections.singleton(ROW + 2);
        Map<String, Long> notice = new HashMap<>();
        notice.put("fexecutorid", LI);
        notice.put("feorgid", BEIJING);
        notice.put("pretaskid", T1);
        // Beijing's done row 07 waits for row 02; Shanghai's row 05 does too but is not done
        Map<Long, List<Map<String, Long>>> expected = Collections.singletonMap(T1, Collections.singletonList(notice));

        assertEquals(expected, WorkBenchFormUtils.hasPretaskContains(current, pretasks, taskRows, host.getModel()));
        assertEquals(expected, WorkBenchFormUtils.hasPretaskContains(current, pretasks,
                Collections.<String, Integer>emptyMap(), host.getModel()));
        assertTrue(WorkBenchFormUtils.hasPretaskContains(Collections.singleton(ROW + 4), pretasks, taskRows, host.getModel()).isEmpty());

        // a dependent listed on a later page is read from the database
        host.set("pagesize", "1", -1);
        taskRows = JSON.parseObject(host.pageCache().get("taskSetRow"), new TypeReference<Map<String, Integer>>() { });
        assertEquals(expected, WorkBenchFormUtils.hasPretaskContains(current, pretasks, taskRows, host.getModel()));
    }

    // the completion and reset notices go to the executor through the message centre and the event
    @Test
    public void pretaskNoticesAreSentToTheExecutor() {
        WorkBenchFormUtils.sendCompleteMessageWithBusiness("Nov close", T2, ZHANG, SHANGHAI);
        WorkBenchFormUtils.sendRefreshMessageWithBusiness("Nov close", T1, LI, BEIJING, Collections.singleton(T1));
        assertEquals(2, MessageCenterServiceHelper.sent.size());
        MessageInfo complete = MessageCenterServiceHelper.sent.get(0);
        assertEquals(Collections.singletonList(ZHANG), complete.getUserIds());
        assertEquals(Long.valueOf(ADMIN), complete.getSenderId());
        assertEquals("结账计划“Nov close”核算组织“Shanghai”，您负责的结账任务“Close payables”的前置任务已完成，请您尽快处理。",
                complete.getMessageContent().getLocaleValue());
        MessageInfo reset = MessageCenterServiceHelper.sent.get(1);
        assertEquals(Collections.singletonList(LI), reset.getUserIds());
        assertEquals("结账计划“Nov close”核算组织“Beijing”，您负责的结账任务“Post vouchers”的前置任务“Post vouchers”状态已被“admin”重置，请及时关注。",
                reset.getMessageContent().getLocaleValue());
        assertEquals(2, EventServiceHelper.triggered.size());
        assertEquals("fcc_message_info", EventServiceHelper.triggered.get(1)[0]);
        assertTrue(EventServiceHelper.triggered.get(1)[1].contains("messageInfo"));

        // an org that cannot be loaded sends nothing
        WorkBenchFormUtils.sendCompleteMessageWithBusiness("Nov close", T2, ZHANG, 1L);
        assertEquals(2, MessageCenterServiceHelper.sent.size());
    }

    // look-ups by entry id: statuses, not-done ids, task name, pre-tasks and their statuses
    @Test
    public void taskLookUpsByEntryId() {
        List<String> statuses = WorkBenchFormUtils.getTaskStatus(new HashSet<>(Arrays.asList(ROW + 2, ROW + 4, ROW + 5)));
        Collections.sort(statuses);
        assertEquals(Arrays.asList("a", "b", "c"), statuses);
        assertTrue(WorkBenchFormUtils.getTaskStatus(Collections.<Long>emptySet()).isEmpty());
        List<Long> notDone = WorkBenchFormUtils.getNotDoneTaskIds(Arrays.asList(ROW + 2, ROW + 4, ROW + 5, ROW + 7));
        Collections.sort(notDone);
        assertEquals(Arrays.asList(ROW + 4, ROW + 5), notDone);
        assertEquals("Transfer P&L", WorkBenchFormUtils.getTaskName(ROW + 4));
        assertEquals("", WorkBenchFormUtils.getTaskName(ROW + 99));
        assertEquals("", WorkBenchFormUtils.getTaskName(null));

        DynamicObject[] flows = BusinessDataServiceHelper.load("fcc_checkout_flow_detail", "id,taskentry.id",
                new QFilter[]{new QFilter("id", "in", Arrays.asList(FLOW_SH, FLOW_BJ))});
        Map<Long, Set<Long>> pretasks = WorkBenchFormUtils.getPretasks(flows);
        Map<Long, Set<Long>> expected = new HashMap<>();
        expected.put(ROW + 5, Collections.singleton(ROW + 2));
        expected.put(ROW + 7, Collections.singleton(ROW + 2));
        assertEquals(expected, pretasks);

        pretasks.put(ROW + 4, new HashSet<>(Arrays.asList(ROW + 5, ROW + 99)));
        Map<Long, List<String>> status = WorkBenchFormUtils.getPretaskStatus(pretasks);
        assertEquals(Collections.singletonList("c"), status.get(ROW + 7));
        assertEquals(2, status.get(ROW + 4).size());
        assertTrue(status.get(ROW + 4).contains("a") && status.get(ROW + 4).contains(null));
        assertFalse(status.containsKey(ROW + 2));
    }
}
