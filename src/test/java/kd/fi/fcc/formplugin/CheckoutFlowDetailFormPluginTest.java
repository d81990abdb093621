package kd.fi.fcc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;

/**
 * The checkout flow editor driven through the stand-in host on fcc-data.sql:
 * P4's draft flow of Shanghai (SET1 > T1 not started, T2 started) and new flows of P4.
 */
public class CheckoutFlowDetailFormPluginTest extends FormTestBase {

    private static final String FORM = "fcc_checkout_flow_detail";
    private static final String ENTRY = "taskentry";
    private static final long T4 = 1970000000000000006L;
    private static final long G1 = 1960000000000000001L;
    private static final long BOOK = 1955000000000000001L;
    private static final String TIP_EXECUTED = "tip: 结账任务“Close payables”已执行，不允许删除。";

    private static FormHost draft() {
        return open(FORM, FLOW_DRAFT);
    }

    /** A new flow of P4 for the org, with SET1 picked into its first row. */
    private static FormHost newFlowWithSet1(long org) {
        FormHost host = open(FORM, null, "planId", P4, "orgId", org, "plandate", date("2025-12-31"));
        host.item("tb_new");
        host.f7("tasknumber", 0);
        host.pick("TS01");
        return host;
    }

    private static DynamicObject row(FormHost host, int i) {
        return rows(host, ENTRY).get(i);
    }

    private static List<Long> tasks(FormHost host) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows(host, ENTRY)) {
            ids.add(row.getDynamicObject("tasknumber") == null ? 0L : taskOf(row));
        }
        return ids;
    }

    private static List<String> events(FormHost host, String prefix) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String> e : host.state().entrySet()) {
            if (e.getKey().matches(prefix + "\\d+")) {
                out.add(e.getValue());
            }
        }
        return out;
    }

    /** Ids offered by the open F7 list. */
    private static List<Long> offered(FormHost host) {
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<String, String> e : host.state().entrySet()) {
            if (e.getKey().startsWith("child0.row[")) {
                ids.add(Long.valueOf(e.getValue().split(" ")[0]));
            }
        }
        return ids;
    }

    private static Map<String, Object> preTaskResult(String names, String method, Object maxEnd, Object month) {
        Map<String, Object> data = new HashMap<>();
        data.put("preTaskName", names);
        data.put("method", method);
        data.put("maxEndDate", maxEnd);
        data.put("month", month);
        return data;
    }

    private static void sql(String sql, Object... params) {
        DB.update(DBRoute.of("fi"), sql, params);
    }

    /** Adds a plain ledger task to SET3, which owns none in the data. */
    private static void addSet3Member(long id, String number, String enable) {
        sql("INSERT INTO t_fcc_checkout_task (fid, fnumber, fname, ftasktype, fvirtualtaskid, fbizsystemid, fstartdate,"
                + " fenddate, fstarttime, fendtime, fenable, flevel, fcheckout_execu_groupid) VALUES (?, ?, ?, '2', ?, ?, 1, 1, 0, 0, ?, 2, 0)",
                id, number, number, SET3, GL, enable);
    }

    // a new flow takes plan, org and date from the opener; isleaf opens it read-only without a plan
    @Test
    public void newFlowFromParams() {
        FormHost host = open(FORM, null, "planId", P4, "orgId", SHANGHAI, "plandate", date("2025-12-31"));
        assertEquals(P4, host.getModel().getDataEntity().getLong("plan_id"));
        assertEquals(SHANGHAI, host.getModel().getDataEntity().getLong("org_id"));
        assertEquals(date("2025-12-31"), host.getModel().getValue("flowdate"));
        assertEquals("true", shown(host, "enabled.tb_new"));
        assertEquals("true", shown(host, "visible.confirm"));
        assertEquals("共0条", shown(host, "label.labelap"));

        FormHost leaf = open(FORM, null, "planId", P4, "orgId", SHANGHAI, "isleaf", "isleaf", "plandate", date("2025-12-31"));
        assertEquals("VIEW", shown(leaf, "status"));
        assertNull(leaf.getModel().getValue("plan"));
        assertEquals(SHANGHAI, leaf.getModel().getDataEntity().getLong("org_id"));
        assertEquals("false", shown(leaf, "enabled.tb_new"));
        assertEquals("false", shown(leaf, "visible.bar_save"));
        assertEquals("false", shown(leaf, "visible.labelap"));
        assertNull(shown(leaf, "range.starttime"));
        leaf.item("tb_new");
        assertTrue(rows(leaf, ENTRY).isEmpty());
    }

    // the draft flow: started task and its parent locked, others editable; count, date limits, expanded
    @Test
    public void openDraftLocksStartedTasksAndTheirParent() {
        FormHost host = draft();
        assertEquals("共3条", shown(host, "label.labelap"));
        assertTrue(shown(host, "cells[0].locked").contains("tasknumber"));
        assertTrue(shown(host, "cells[2].locked").contains("tasknumber"));
        assertNull(shown(host, "cells[1].locked"));
        assertEquals("2025-12-01 .. 2026-01-31 23:59:59", shown(host, "range.starttime"));
        assertEquals("2025-12-01 .. 2026-01-31 23:59:59", shown(host, "range.endtime"));
        assertEquals("all expanded", shown(host, "grid.taskentry.tree"));
        assertEquals("true", shown(host, "visible.confirm"));
        assertEquals("false", shown(host, "visible.canconfirm"));
        host.set("executor", LI, 2);
        assertEquals(ZHANG, row(host, 2).getLong("executor_id"));
        host.set("executor", LI, 1);
        assertEquals(LI, row(host, 1).getLong("executor_id"));

        // a task started inside a nested set locks every set above it
        sql("UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = ? WHERE fentryid = ?", "a", ROW + 10);
        sql("INSERT INTO t_fcc_checkflow_det_entry (fentryid, fid, fseq, fpid, ftaskid, ftaskstatus) VALUES (?, ?, 4, ?, ?, 'a'),"
                + " (?, ?, 5, ?, ?, 'b')", ROW + 20, FLOW_DRAFT, ROW + 8, SET2, ROW + 21, FLOW_DRAFT, ROW + 20, T3);
        host = draft();
        assertTrue(shown(host, "cells[3].locked").contains("tasknumber"));
        assertTrue(shown(host, "cells[0].locked").contains("tasknumber"));
    }

    // a released plan locks every button and cell and hides the operations; pre-task names shown;
    // a month-end limit running into the next year, none for a day-end plan
    @Test
    public void releasedPlanLocksAllAndShowsPreTaskNames() {
        FormHost host = open(FORM, FLOW_SH);
        for (String key : new String[]{"tb_new", "tb_del", "copyrow", "tb_sortbydate"}) {
            assertEquals(key, "false", shown(host, "enabled." + key));
        }
        for (String key : new String[]{"confirm", "canconfirm", "bar_save"}) {
            assertEquals(key, "false", shown(host, "visible." + key));
        }
        for (int i = 0; i < 5; i++) {
            assertTrue(shown(host, "cells[" + i + "].locked").contains("planexecutiontor"));
        }
        assertEquals("Post vouchers", row(host, 4).getString("pretaskstext"));
        assertNull(row(host, 1).getString("pretaskstext"));
        assertEquals("2025-11-01 .. 2025-12-31 23:59:59", shown(host, "range.endtime"));
        assertNull(shown(host, "style.flowstatus"));

        assertNull(shown(open(FORM, 1990000000000000004L), "range.starttime"));
    }

    // flow status under an open plan: confirmed shows only unconfirm, released shows neither
    @Test
    public void confirmedOrReleasedFlowIsFrozen() {
        sql("UPDATE t_fcc_checkflow_detail SET fflowstatus = ? WHERE fid = ?", "B", FLOW_DRAFT);
        FormHost host = draft();
        assertEquals("true", shown(host, "visible.canconfirm"));
        assertEquals("false", shown(host, "visible.confirm"));
        assertEquals("false", shown(host, "visible.bar_save"));
        assertEquals("false", shown(host, "enabled.tb_new"));
        assertEquals("false", shown(host, "enabled.flowperson"));
        assertTrue(shown(host, "cells[1].locked").contains("tasknumber"));
        assertEquals("{fc=#1DB363}", shown(host, "style.flowstatus"));

        sql("UPDATE t_fcc_checkflow_detail SET fflowstatus = ? WHERE fid = ?", "C", FLOW_DRAFT);
        host = draft();
        assertEquals("false", shown(host, "visible.canconfirm"));
        assertEquals("false", shown(host, "visible.confirm"));
    }

    // top-level rows offer only sets owning enabled members; a picked set expands to any depth,
    // and picking a set into a set row rebuilds it instead of adding to it
    @Test
    public void topLevelPickOffersSetsWithMembersAndExpandsThem() {
        addSet3Member(1970000000000000008L, "T05", "0");
        FormHost host = open(FORM, null, "planId", P4, "orgId", SHANGHAI, "plandate", date("2025-12-31"));
        host.item("tb_new");
        assertTrue(host.f7("tasknumber", 0).isMultiSelect());
        assertEquals(Collections.singletonList(SET1), offered(host));
        host.pick("TS01");

        assertEquals(Arrays.asList(SET1, T1, T2, SET2, T3), tasks(host));
        long set1Row = row(host, 0).getLong("id");
        assertEquals(0L, row(host, 0).getLong("pid"));
        for (int i = 1; i <= 3; i++) {
            assertEquals(set1Row, row(host, i).getLong("pid"));
        }
        assertEquals(row(host, 3).getLong("id"), row(host, 4).getLong("pid"));
        assertEquals("共5条", shown(host, "label.labelap"));
        assertEquals("[0]", shown(host, "grid.taskentry.expanded"));
        // a not-started set row: plan times and pre-tasks locked, book type open as its type is set
        assertEquals("enddaytime,endtime,pretaskstext,startdaytime,starttime", shown(host, "cells[0].locked"));
        assertEquals("bizbooktype", shown(host, "cells[0].enabled"));

        host.f7("tasknumber", 0);
        host.pick("TS01");
        assertEquals(Arrays.asList(SET1, T1, T2, SET2, T3), tasks(host));
        assertFalse(set1Row == row(host, 0).getLong("id"));
    }

    // several sets picked on an empty top-level row each become a top-level row with their members
    @Test
    public void severalSetsPickedOnATopLevelRowStayTopLevel() {
        addSet3Member(1970000000000000009L, "T06", "1");
        FormHost host = open(FORM, null, "planId", P4, "orgId", SHANGHAI, "plandate", date("2025-12-31"));
        host.item("tb_new");
        host.f7("tasknumber", 0);
        host.pick("TS01", "TS03");
        assertEquals(Arrays.asList(SET1, T1, T2, SET2, T3, SET3, 1970000000000000009L), tasks(host));
        assertEquals(0L, row(host, 5).getLong("pid"));
        assertEquals(row(host, 5).getLong("id"), row(host, 6).getLong("pid"));
    }

    // a child row offers its parent set's members not yet used; a parent row without a task gives a tip
    @Test
    public void childPickOffersUnusedMembersOrTipsWithoutParentTask() {
        FormHost host = draft();
        host.select(ENTRY, 0);
        host.item("tb_new");
        host.f7("tasknumber", 3);
        List<Long> ids = offered(host);
        assertTrue(ids.contains(SET2));
        assertFalse(ids.contains(T1) || ids.contains(T2) || ids.contains(SET1));
        host.pick("TS02");
        assertEquals(Arrays.asList(SET1, T1, T2, SET2, T3), tasks(host));
        assertEquals(row(host, 0).getLong("id"), row(host, 3).getLong("pid"));
        assertEquals(row(host, 3).getLong("id"), row(host, 4).getLong("pid"));

        host.set("tasknumber", null, 3);
        assertNull(host.f7("tasknumber", 4));
        assertTrue(events(host, "event").contains("tip: 请先选择任务集。"));
    }

    // a task set typed into a child cell rebuilds the row under the same parent with its members
    @Test
    public void lookupOfASetRebuildsTheRow() {
        FormHost host = draft();
        host.select(ENTRY, 0);
        host.item("tb_new");
        long typedRow = row(host, 3).getLong("id");
        host.lookup("tasknumber", 3, "TS02");
        assertEquals(Arrays.asList(SET1, T1, T2, SET2, T3), tasks(host));
        assertFalse(typedRow == row(host, 3).getLong("id"));
        assertEquals(row(host, 0).getLong("id"), row(host, 3).getLong("pid"));
        assertEquals(row(host, 3).getLong("id"), row(host, 4).getLong("pid"));
        assertNull(host.pageCache().get("sourceMethod"));
        assertEquals("共5条", shown(host, "label.labelap"));
        // a plain task typed in uses up the flag too: a set picked next gives each member once
        host.set("tasknumber", null, 4);
        host.lookup("tasknumber", 4, "T03");
        host.select(ENTRY);
        host.item("tb_new");
        host.f7("tasknumber", 5);
        host.pick("TS01");
        assertEquals(Arrays.asList(SET1, T1, T2, SET2, T3, SET1, T1, T2, SET2, T3), tasks(host));
        // a lookup that matches nothing leaves no flag behind for the set picked next
        host.item("tb_new");
        host.lookup("tasknumber", 10, "NONE");
        host.f7("tasknumber", 10);
        host.pick("TS01");
        assertEquals(Arrays.asList(SET1, T1, T2, SET2, T3, SET1, T1, T2, SET2, T3, SET1, T1, T2, SET2, T3), tasks(host));
    }

    // a chosen task fills org, type, executor, execution users, main duty and month-end plan times
    // (offsets counted from the month after the plan month, negative times as 0); without an org
    // relation or checkout member the flow's org and no executor
    @Test
    public void chosenTaskFillsTheRow() {
        FormHost host = draft();
        host.select(ENTRY, 0);
        host.item("tb_new");
        host.set("tasknumber", "T01", 3);
        DynamicObject row = row(host, 3);
        assertEquals(SH_ACCT, row.getLong("ebizorg_id"));
        assertEquals("gl", row.getString("type"));
        assertEquals(ZHANG, row.getLong("executor_id"));
        assertEquals(G1, row.getLong("executiongroup_id"));
        DynamicObjectCollection users = row.getDynamicObjectCollection("planexecutiontor");
        assertEquals(2, users.size());
        assertEquals(ZHANG, users.get(0).getDynamicObject("fbasedataid").getLong("id"));
        assertEquals(LI, users.get(1).getDynamicObject("fbasedataid").getLong("id"));
        assertEquals(ZHANG, row.getLong("maindutytor_id"));
        assertEquals(date("2026-01-01 01:00:00"), row.getDate("starttime"));
        assertEquals(date("2026-01-02 02:00:00"), row.getDate("endtime"));

        host.select(ENTRY, 0);
        host.item("tb_new");
        host.set("tasknumber", "T02", 4);
        row = row(host, 4);
        assertEquals(0L, row.getLong("executor_id"));
        assertTrue(row.getDynamicObjectCollection("planexecutiontor").isEmpty());
        assertEquals(date("2026-01-02 00:00:00"), row.getDate("starttime"));
        assertEquals(date("2026-01-03 10:00:00"), row.getDate("endtime"));
        assertEquals("bizbooktype", shown(host, "cells[4].locked"));

        FormHost beijing = newFlowWithSet1(BEIJING);
        assertEquals(BEIJING, row(beijing, 1).getLong("ebizorg_id"));
        assertEquals(0L, row(beijing, 1).getLong("executor_id"));
    }

    // a day-end plan: raw offsets into the day-time fields; the pre-task write-back
    // moves the start and keeps the duration, capped at 86399
    @Test
    public void dayEndPlanTimesAndPreTaskShift() {
        sql("UPDATE t_fcc_checkout_plan SET fmethod = ? WHERE fid = ?", "D", P4);
        FormHost host = newFlowWithSet1(SHANGHAI);
        assertNull(shown(host, "range.starttime"));
        assertEquals(3600, row(host, 1).getInt("startdaytime"));
        assertEquals(7200, row(host, 1).getInt("enddaytime"));
        assertNull(row(host, 1).getDate("starttime"));
        assertEquals(0, row(host, 2).getInt("startdaytime"));
        assertEquals(36000, row(host, 2).getInt("enddaytime"));

        host.click("pretaskstext", 2);
        assertEquals("D", host.getView().getChildren().get(0).getCustomParams().get("method"));
        host.closeChild(preTaskResult("Post vouchers", "D", 80000, null));
        assertEquals("Post vouchers", row(host, 2).getString("pretaskstext"));
        assertEquals(80000, row(host, 2).getInt("startdaytime"));
        assertEquals(86399, row(host, 2).getInt("enddaytime"));
        assertTrue(events(host, "event").contains("tip: “Close payables”的计划开始时间应晚于前置任务的最晚计划结束时间，已自动更新。"));

        host.set("enddaytime", 10000, 1);
        host.click("pretaskstext", 1);
        host.closeChild(preTaskResult("Close payables", "D", 80000, null));
        assertEquals(80000, row(host, 1).getInt("startdaytime"));
        assertEquals(86399, row(host, 1).getInt("enddaytime"));

        int tips = events(host, "event").size();
        host.click("pretaskstext", 1);
        host.closeChild(preTaskResult("Transfer P&L", "D", 70000, null));
        assertEquals("Transfer P&L", row(host, 1).getString("pretaskstext"));
        assertEquals(80000, row(host, 1).getInt("startdaytime"));
        assertFalse(events(host, "event").subList(tips, events(host, "event").size()).stream().anyMatch(e -> e.startsWith("tip")));
    }

    // a set row's org, book type and executor reach its members through nested sets; a plain
    // row keeps its change; new execution users set the main duty user
    @Test
    public void setRowChangesReachChildrenAndUsersSetMainDuty() {
        FormHost host = newFlowWithSet1(SHANGHAI);
        host.set("ebizorg", BEIJING, 0);
        host.set("bizbooktype", BOOK, 0);
        for (int i = 1; i < 5; i++) {
            assertEquals(BEIJING, row(host, i).getLong("ebizorg_id"));
            assertEquals(BOOK, row(host, i).getLong("bizbooktype_id"));
        }
        host.set("executor", LI, 3);
        assertEquals(LI, row(host, 4).getLong("executor_id"));
        assertEquals(ZHANG, row(host, 1).getLong("executor_id"));
        host.set("executor", ADMIN, 1);
        assertEquals(LI, row(host, 4).getLong("executor_id"));
        assertEquals(ZHANG, row(host, 0).getLong("executor_id"));

        host.set("planexecutiontor", "li,admin", 1);
        assertEquals(LI, row(host, 1).getLong("maindutytor_id"));
    }

    // new row: tips for several rows, a row without task, a plain task; a child under one set;
    // without selection the new-entry operation appends a row
    @Test
    public void newRowRules() {
        FormHost host = draft();
        host.select(ENTRY, 0, 1);
        host.item("tb_new");
        host.select(ENTRY, 1);
        host.item("tb_new");
        assertEquals(3, rows(host, ENTRY).size());
        host.select(ENTRY);
        host.item("tb_new");
        assertEquals(0L, row(host, 3).getLong("pid"));
        host.select(ENTRY, 3);
        host.item("tb_new");
        assertEquals(4, rows(host, ENTRY).size());
        List<String> events = events(host, "event");
        assertEquals(Arrays.asList("tip: 不支持批量增行，请重新选择数据。", "tip: 程序任务/手工任务不支持新增子任务，请重新选择数据。",
                "operation newentry", "tip: 请先填写任务。"), events);

        host.select(ENTRY, 0);
        host.item("tb_new");
        assertEquals(5, rows(host, ENTRY).size());
        assertEquals(row(host, 0).getLong("id"), row(host, 3).getLong("pid"));
        assertNull(row(host, 3).getDynamicObject("tasknumber"));
        assertEquals(0L, row(host, 4).getLong("pid"));
        assertEquals(events.size(), events(host, "event").size());
    }

    // delete: tip without selection; executed tasks refused; a set with an executed child keeps it;
    // a lone child takes its emptied parent; a set goes with its subtree, selected descendants skipped
    @Test
    public void deleteRules() {
        FormHost host = draft();
        host.item("tb_del");
        assertTrue(events(host, "event").contains("tip: 请选择要执行的数据。"));
        host.select(ENTRY, 2);
        host.item("tb_del");
        assertEquals(3, rows(host, ENTRY).size());
        assertTrue(events(host, "event").contains(TIP_EXECUTED));
        host.select(ENTRY, 0);
        host.item("tb_new");
        host.f7("tasknumber", 3);
        host.pick("TS02");
        host.select(ENTRY, 0);
        host.item("tb_del");
        assertEquals(Arrays.asList(SET1, T2), tasks(host));

        host = newFlowWithSet1(SHANGHAI);
        host.select(ENTRY, 4);
        host.item("tb_del");
        assertEquals(Arrays.asList(SET1, T1, T2), tasks(host));
        host.select(ENTRY, 0, 1);
        host.item("tb_del");
        assertTrue(rows(host, ENTRY).isEmpty());
        assertEquals("共0条", shown(host, "label.labelap"));
    }

    // copy: tips without selection and for child rows; a top-level row is appended with its subtree
    // as new, not started rows
    @Test
    public void copyTopLevelRowWithSubtree() {
        FormHost host = draft();
        host.item("copyrow");
        host.select(ENTRY, 1);
        host.item("copyrow");
        assertEquals(Arrays.asList("tip: 请选择要执行的数据。", "tip: 只有一级任务才能复制。"), events(host, "event"));
        host.select(ENTRY, 0);
        host.item("copyrow");
        assertEquals(Arrays.asList(SET1, T1, T2, SET1, T1, T2), tasks(host));
        long copy = row(host, 3).getLong("id");
        assertEquals(0L, row(host, 3).getLong("pid"));
        assertEquals(copy, row(host, 4).getLong("pid"));
        assertEquals(copy, row(host, 5).getLong("pid"));
        assertEquals("a", row(host, 5).getString("taskstatus"));
        assertEquals(SHANGHAI, row(host, 5).getLong("eorg_id"));
        assertEquals(date("2026-01-02 00:00:00"), row(host, 5).getDate("starttime"));
        assertEquals("bizbooktype", shown(host, "cells[5].locked"));
        assertEquals("共6条", shown(host, "label.labelap"));
    }

    // save drops empty rows, an empty child with the set it leaves empty, and childless sets
    @Test
    public void savePrunesEmptyRowsAndChildlessSets() {
        FormHost host = draft();
        host.item("tb_new");
        host.set("tasknumber", "TS03", 3);
        host.item("tb_new");
        host.set("tasknumber", "TS03", 4);
        host.select(ENTRY, 3);
        host.item("tb_new");
        host.select(ENTRY);
        host.item("tb_new");
        assertEquals(Arrays.asList(SET1, T1, T2, SET3, 0L, SET3, 0L), tasks(host));
        host.item("bar_save");
        assertEquals(Arrays.asList(SET1, T1, T2), tasks(host));
        assertEquals(3, load(FLOW_DRAFT, FORM).getDynamicObjectCollection(ENTRY).size());
        assertEquals("共3条", shown(host, "label.labelap"));

        // a cleared set goes with its whole subtree; a set left holding only an empty set goes with it
        host = newFlowWithSet1(SHANGHAI);
        host.set("tasknumber", null, 0);
        host.item("bar_save");
        assertTrue(rows(host, ENTRY).isEmpty());
        sql("UPDATE t_fcc_checkout_task SET fenable = ? WHERE fid = ?", "0", T3);
        host = newFlowWithSet1(SHANGHAI);
        host.select(ENTRY, 1, 2);
        host.item("tb_del");
        assertEquals(Arrays.asList(SET1, SET2), tasks(host));
        host.item("bar_save");
        assertTrue(rows(host, ENTRY).isEmpty());
    }

    // sort by date orders siblings by planned start, then end; the row locks move with the rows
    @Test
    public void sortByDateOrdersSiblings() {
        FormHost host = draft();
        host.set("starttime", date("2026-01-02 00:00:00"), 1);
        host.set("endtime", date("2026-01-04 00:00:00"), 1);
        host.item("tb_sortbydate");
        assertEquals(Arrays.asList(SET1, T2, T1), tasks(host));
        assertTrue(shown(host, "cells[1].locked").contains("tasknumber"));
        assertNull(shown(host, "cells[2].locked"));

        host.set("endtime", date("2026-01-03 10:00:00"), 2);
        host.item("tb_sortbydate");
        assertEquals(Arrays.asList(SET1, T2, T1), tasks(host));
        host.set("starttime", date("2026-01-01 00:00:00"), 2);
        host.item("tb_sortbydate");
        assertEquals(Arrays.asList(SET1, T1, T2), tasks(host));
    }

    // confirm, unconfirm and save refused once the plan is released; on success the flow is
    // refreshed, and after confirm or unconfirm the parent too, with the org and operation
    @Test
    public void planReleasedRefusalAndParentRefresh() {
        FormHost host = draft();
        sql("UPDATE t_fcc_checkout_plan SET fplanstatus = ? WHERE fid = ?", "B", P4);
        for (String op : new String[]{"confirm", "canconfirm", "save"}) {
            assertFalse(host.operation(op, null).isSuccess());
        }
        assertEquals(Collections.nCopies(3, "tip: 计划已发布，请刷新后重试。"),
                events(host, "event").stream().filter(e -> e.startsWith("tip")).collect(Collectors.toList()));
        assertTrue(events(host, "parent.event").isEmpty());

        sql("UPDATE t_fcc_checkout_plan SET fplanstatus = ? WHERE fid = ?", "A", P4);
        host = draft();
        host.operation("canconfirm", null);
        assertTrue(events(host, "event").contains("operation refresh"));
        assertEquals(Arrays.asList("operation refresh {currOrg=" + SHANGHAI + ", canconfirm=canconfirm}",
                "updateView treeviewap", "form actions sent by " + FORM), events(host, "parent.event"));
        host.operation("save", null);
        assertEquals(3, events(host, "parent.event").size());
        assertEquals("operation refresh", events(host, "event").get(events(host, "event").size() - 1));
        // confirm stores status B and the refreshed flow is frozen; unconfirm makes it a draft again
        host.item("confirm");
        assertEquals("B", load(FLOW_DRAFT, FORM).getString("flowstatus"));
        assertEquals("true", shown(host, "visible.canconfirm"));
        assertTrue(shown(host, "cells[1].locked").contains("tasknumber"));
        host.item("canconfirm");
        assertEquals("A", load(FLOW_DRAFT, FORM).getString("flowstatus"));
        assertEquals("true", shown(host, "visible.confirm"));
    }

    // a child row's pre-task cell opens the stored record with the other plain tasks as candidates;
    // the month-end write-back shifts the start after the latest pre-task end, keeping the duration,
    // capped at the end of the month after the plan month; top-level rows open nothing
    @Test
    public void preTaskFormAndMonthWriteBack() {
        long record = 1995000000000000003L;
        sql("INSERT INTO t_fcc_checkout_pretasks (fid, fflowid, ftaskrowid) VALUES (?, ?, ?)", record, FLOW_DRAFT, ROW + 9);
        sql("INSERT INTO t_fcc_checkout_pretask_entry (fentryid, fid, fseq, ftasknumberid, fothertaskid) VALUES (?, ?, 1, ?, ?)",
                1995000000000000013L, record, T2, ROW + 10);
        FormHost host = draft();
        assertEquals("Close payables", row(host, 1).getString("pretaskstext"));

        host.click("pretaskstext", 1);
        BillShowParameter child = (BillShowParameter) host.getView().getChildren().get(0);
        assertEquals(String.valueOf(record), String.valueOf(child.getPkId()));
        assertNull(child.getCustomParams().get("flowId"));
        assertEquals("M", child.getCustomParams().get("method"));
        List<?> candidates = (List<?>) child.getCustomParams().get(ENTRY);
        assertEquals(1, candidates.size());
        assertEquals(ROW + 10, ((Map<?, ?>) candidates.get(0)).get("othertaskid"));
        assertEquals(T2, ((Map<?, ?>) candidates.get(0)).get("tasknumber"));

        host.closeChild(preTaskResult("Close payables", "M", date("2026-01-03 10:00:00"), date("2025-12-01")));
        assertEquals(date("2026-01-03 10:00:00"), row(host, 1).getDate("starttime"));
        assertEquals(date("2026-01-04 11:00:00"), row(host, 1).getDate("endtime"));
        assertTrue(events(host, "event").contains("tip: “Post vouchers”的计划开始时间应晚于前置任务的最晚计划结束时间，已自动更新。"));
        host.click("pretaskstext", 1);
        host.closeChild(preTaskResult("Close payables", "M", date("2026-01-31 00:00:00"), date("2025-12-01")));
        assertEquals(date("2026-01-31 00:00:00"), row(host, 1).getDate("starttime"));
        assertEquals(date("2026-01-31 23:59:59"), row(host, 1).getDate("endtime"));

        host.select(ENTRY);
        host.item("tb_new");
        host.set("tasknumber", "T01", 3);
        host.click("pretaskstext", 3);
        assertTrue(host.getView().getChildren().isEmpty());
    }

    // a row without a stored record sends the flow and row ids instead of a pk; an empty row is
    // no candidate
    @Test
    public void newPreTaskRecordGetsFlowAndRow() {
        FormHost host = draft();
        host.select(ENTRY);
        host.item("tb_new");
        host.click("pretaskstext", 1);
        FormShowParameter child = host.getView().getChildren().get(0);
        assertNull(((BillShowParameter) child).getPkId());
        assertEquals(FLOW_DRAFT, child.getCustomParams().get("flowId"));
        assertEquals(ROW + 9, child.getCustomParams().get("taskId"));
        assertEquals(1, ((List<?>) child.getCustomParams().get(ENTRY)).size());
    }

    // expand and collapse act on the selected rows, or on the whole tree without selection
    @Test
    public void expandAndCollapse() {
        FormHost host = draft();
        host.click("collapse", -1);
        assertEquals("all collapsed", shown(host, "grid.taskentry.tree"));
        host.select(ENTRY, 0, 2);
        host.click("expand", -1);
        assertEquals("[0, 2]", shown(host, "grid.taskentry.expanded"));
        host.click("collapse", -1);
        assertEquals("[0, 2]", shown(host, "grid.taskentry.collapsed"));
        host.select(ENTRY);
        host.click("expand", -1);
        assertEquals("all expanded", shown(host, "grid.taskentry.tree"));
        assertNull(shown(host, "grid.taskentry.collapsed"));
    }

    // an imported flow is marked confirmed
    @Test
    public void importMarksConfirmed() {
        FormHost host = open(FORM, null, "planId", P4, "orgId", SHANGHAI);
        Map<String, Object> data = new HashMap<>();
        data.put(ENTRY, Collections.singletonList(Collections.singletonMap("tasknumber", "TS01")));
        host.importData(data);
        assertEquals("B", host.getModel().getValue("flowstatus"));
        assertEquals(SET1, taskOf(row(host, 0)));
    }
}
