package kd.fi.fcc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.FormHost;

/**
 * The workbench: fcc_workbench and fcc_workbench_person opened through the host.
 */
public class WorkbenchTplFormPluginTest extends FormTestBase {

    private static List<Long> tasks(FormHost host) {
        List<Long> tasks = new ArrayList<>();
        for (DynamicObject row : rows(host, "treeentryentity")) {
            tasks.add(taskOf(row));
        }
        return tasks;
    }

    private static String counts(FormHost host) {
        Map<String, String> s = host.state();
        return s.get("label.label_notstart_data") + s.get("label.label_doing_data") + s.get("label.label_done_data")
                + s.get("label.label_failed_data") + s.get("label.label_warn_data") + "/" + s.get("label.label_delay_data");
    }

    // the latest released month-end plan, its org tree with leaf statuses, the root's tasks and counts
    @Test
    public void openShowsLatestReleasedPlanTreeAndTasks() {
        FormHost host = open("fcc_workbench", null);
        Map<String, String> s = host.state();
        assertEquals("Nov close", s.get("label.label_checkplanname"));
        assertEquals("P1", s.get("label.label_checkplannum"));
        assertEquals("2025-11-01", s.get("field.month"));
        assertEquals("Group (1910000000000000001)", s.get("tree.treeviewap[0]").trim());
        assertEquals("Shanghai_已延期 (1910000000000000003)", s.get("tree.treeviewap[2]").trim());
        assertEquals("Beijing_已完成 (1910000000000000004)", s.get("tree.treeviewap[3]").trim());
        assertEquals("Group (1910000000000000001)", s.get("tree.treeviewap.focus"));
        // both flows' rows, each set before its members; a set rolls up its children
        assertEquals(Arrays.asList(SET1, T1, SET2, T3, T2, SET1, T1), tasks(host));
        DynamicObject shanghaiSet = rows(host, "treeentryentity").get(0);
        assertEquals("b", shanghaiSet.getString("taskstatus"));
        assertEquals("b", shanghaiSet.getString("isdelay"));
        assertEquals("c", rows(host, "treeentryentity").get(5).getString("taskstatus"));
        assertEquals("c", rows(host, "treeentryentity").get(4).getString("pretaskstatus"));
        assertEquals("11200/2", counts(host));
        assertEquals("Group", s.get("label.label_org"));
        assertEquals("已延期", s.get("label.label_status"));
        assertEquals("2/4", s.get("label.label_process"));
        assertEquals("false", s.get("visible.flex_page"));
        assertEquals("2025-10-01 .. 2025-11-01", s.get("range.month"));
    }

    // caller parameters: month, a status card and an org filter
    @Test
    public void openAppliesCallerParameters() {
        JSONArray orgs = new JSONArray();
        orgs.add(BEIJING);
        FormHost host = open("fcc_workbench", null, "month", date("2025-11-01"), "filterStatusKey", "label_done_data",
                "filterOrgIds", orgs);
        Map<String, String> s = host.state();
        assertEquals("Beijing_已完成 (1910000000000000004)", s.get("tree.treeviewap[1]").trim());
        assertNull(s.get("tree.treeviewap[2]"));
        assertEquals(Arrays.asList(SET1, T1), tasks(host));
        assertEquals("c", host.pageCache().get("filterStatus"));
        assertEquals("{bc=#e5e5e5}", s.get("style.label_done_data"));
        // the totals count every task of the node, not only the status shown
        host = open("fcc_workbench", null, "month", date("2025-11-01"), "filterStatusKey", "label_done_data");
        assertEquals("11200/2", counts(host));
        assertEquals(Arrays.asList(SET1, T1, SET1, T1), tasks(host));
    }

    // no released plan for the month: a tip naming the period, no tree
    @Test
    public void openWithoutPlanTipsThePeriod() {
        FormHost host = open("fcc_workbench", null, "month", date("2025-09-01"));
        Map<String, String> s = host.state();
        assertTrue(s.containsValue("tip: “2025-09”不存在“已发布”的结账计划。"));
        assertNull(s.get("tree.treeviewap[0]"));
        assertTrue(rows(host, "treeentryentity").isEmpty());
    }

    // a node shows its own and its descendants' tasks; unequal flow counts are recomputed first
    @Test
    public void nodeClickLoadsItsTasksAndRepairsCounts() {
        FormHost host = open("fcc_workbench", null);
        host.node("East");
        assertEquals(Arrays.asList(SET1, T1, SET2, T3, T2), tasks(host));
        assertEquals("11100/2", counts(host));
        assertEquals("East", shown(host, "label.label_org"));
        DynamicObject flow = load(FLOW_SH, "fcc_checkout_flow_detail");
        assertEquals(5, flow.getInt("tasknum"));
        host.node("Shanghai");
        flow = load(FLOW_SH, "fcc_checkout_flow_detail");
        assertEquals(3, flow.getInt("tasknum"));
        assertEquals(1, flow.getInt("successnum"));
        assertEquals("1910000000000000003", host.pageCache().get("focusNodeId"));
        // all done before the planned end: closed, hours from first start to last end
        host.node("Beijing");
        assertEquals("已结账", shown(host, "label.label_status"));
        assertEquals("11h", shown(host, "label.label_totalTime"));
        assertEquals("100%", shown(host, "progress.progressbarap"));
    }

    // without all-org permission only the permitted leaves and their ancestors are shown
    @Test
    public void restrictedUserSeesPermittedLeavesOnly() {
        FormHost.login(WANG, 0L);
        FormHost host = open("fcc_workbench", null);
        Map<String, String> s = host.state();
        assertEquals("Group (1910000000000000001)", s.get("tree.treeviewap[0]").trim());
        assertEquals("Beijing_已完成 (1910000000000000004)", s.get("tree.treeviewap[1]").trim());
        assertNull(s.get("tree.treeviewap[2]"));
        // a period whose view holds none of the user's orgs keeps no task or total of the last one
        host.set("month", date("2025-10-01"), -1);
        assertTrue(host.state().containsValue("tip: 当前用户无相关组织权限，请检查结账流程权限及相关视图配置。"));
        assertTrue(rows(host, "treeentryentity").isEmpty());
        assertEquals("0", shown(host, "label.label_done_data"));
    }

    // a status label filters the tasks, the same label again clears it; backgrounds follow
    @Test
    public void statusLabelFiltersAndToggles() {
        FormHost host = open("fcc_workbench", null);
        host.click("label_doing_data", -1);
        // only the doing task with the sets above it; the other flow's set has no such task left
        assertEquals(Arrays.asList(SET1, SET2, T3), tasks(host));
        assertEquals("{bc=#e5e5e5}", shown(host, "style.label_doing_data"));
        assertEquals("11200/2", counts(host));
        host.click("label_delay_data", -1);
        assertEquals(Arrays.asList(SET1, SET2, T3, T2), tasks(host));
        host.click("label_delay_data", -1);
        assertEquals(7, tasks(host).size());
        assertEquals("{bc=#ffffff}", shown(host, "style.label_delay_data"));
        assertEquals("", host.pageCache().get("filterStatus"));
        // a node click clears the filter, so the first click on the same label filters again
        host.click("label_doing_data", -1);
        host.node("Shanghai");
        host.click("label_doing_data", -1);
        assertEquals(Arrays.asList(SET1, SET2, T3), tasks(host));
        assertEquals("{bc=#e5e5e5}", shown(host, "style.label_doing_data"));
    }

    // search wraps round from the focused node; a tip when nothing matches
    @Test
    public void searchWrapsRoundAndTipsWhenNothingMatches() {
        FormHost host = open("fcc_workbench", null);
        host.search("Bei");
        assertEquals("Beijing_已完成 (1910000000000000004)", shown(host, "tree.treeviewap.focus"));
        assertEquals(Arrays.asList(SET1, T1), tasks(host));
        host.search("Shang");
        assertEquals("Shanghai_已延期 (1910000000000000003)", shown(host, "tree.treeviewap.focus"));
        host.search("nowhere");
        assertTrue(host.state().containsValue("tip: 搜索不到符合条件的数据。"));
    }

    // the business-application tab with its cards; a card filters the tasks, again clears
    @Test
    public void applicationTabCardsAndCardFilter() {
        FormHost host = open("fcc_workbench", null);
        host.click("vectorap", -1);
        Map<String, String> s = host.state();
        assertEquals("true", s.get("visible.flexpanelap23"));
        assertEquals("false", s.get("visible.flexpanelap9"));
        assertEquals("{bc=#5582F3}", s.get("style.flexpanelap17"));
        List<DynamicObject> cards = rows(host, "cardentry");
        assertEquals(2, cards.size());
        assertEquals("General ledger", cards.get(0).getString("bizsystemname"));
        assertEquals("进行中", cards.get(0).getString("status"));
        assertEquals("2 / 3", cards.get(0).getString("num"));
        assertEquals("20h", cards.get(0).getString("time"));
        assertEquals("1", cards.get(0).getString("delaynum"));
        // nothing done and the planned end past: delayed
        assertEquals("已延期", cards.get(1).getString("status"));
        assertEquals("0 / 1", cards.get(1).getString("num"));
        assertEquals("2/4", s.get("label.label_process"));

        // the ledger card keeps the ledger rows: the payables task goes
        host.card(0);
        assertEquals(Arrays.asList(SET1, T1, SET2, T3, SET1, T1), tasks(host));
        assertEquals("bizsystem_0", host.pageCache().get("filterBizSystem"));
        host.card(0);
        assertEquals(7, tasks(host).size());

        host.click("flexpanelap18", -1);
        assertEquals("true", shown(host, "visible.flexpanelap9"));
        assertEquals("flexpanelap9", host.pageCache().get("tab"));
    }

    // paging by top-level sets: next, previous, a typed page clamped, page size changes
    @Test
    public void pagingMovesClampsAndFollowsPageSize() {
        FormHost host = open("fcc_workbench", null);
        host.set("pagesize", "1", -1);
        assertEquals("/2", shown(host, "label.totalpage"));
        assertEquals(Arrays.asList(SET1, T1, SET2, T3, T2), tasks(host));
        assertEquals("false", shown(host, "enabled.button_lastpage"));
        host.click("button_nextpage", -1);
        assertEquals(2, host.getModel().getValue("currentpage"));
        assertEquals(Arrays.asList(SET1, T1), tasks(host));
        assertEquals(BEIJING, rows(host, "treeentryentity").get(0).getLong("eorg.id"));
        host.click("button_nextpage", -1);
        assertEquals(2, host.getModel().getValue("currentpage"));
        host.click("button_lastpage", -1);
        assertEquals(1, host.getModel().getValue("currentpage"));
        host.set("currentpage", 9, -1);
        assertEquals(2, host.getModel().getValue("currentpage"));
        host.set("currentpage", 0, -1);
        assertEquals(1, host.getModel().getValue("currentpage"));
        host.set("pagesize", "10", -1);
        assertEquals(7, tasks(host).size());
        assertEquals("false", shown(host, "visible.flex_page"));
    }

    // day method: no plan for today empties everything; a plan date rebuilds; a cleared date comes back
    @Test
    public void changingMethodAndDateRebuildsOrEmpties() {
        FormHost host = open("fcc_workbench", null);
        host.set("checkmethod", "day_check", -1);
        Map<String, String> s = host.state();
        assertTrue(s.values().stream().anyMatch(v -> v.startsWith("tip: “") && v.endsWith("”不存在“已发布”的结账计划。")));
        assertEquals("true", s.get("visible.date"));
        assertEquals("false", s.get("visible.month"));
        assertNull(s.get("tree.treeviewap[0]"));
        assertTrue(rows(host, "treeentryentity").isEmpty());
        assertTrue(rows(host, "cardentry").isEmpty());
        assertEquals("0", s.get("label.label_done_data"));
        assertEquals("false", s.get("visible.flex_page"));
        // nothing of the previous plan's tree is left for a search
        host.search("Shang");
        assertNull(shown(host, "tree.treeviewap.focus"));

        host.set("date", date("2025-12-10"), -1);
        assertEquals("Dec daily", shown(host, "label.label_checkplanname"));
        assertEquals(Arrays.asList(SET1, T1), tasks(host));
        // day-end seconds shown as times of the chosen date
        assertEquals(date("2025-12-10 02:00:00"), rows(host, "treeentryentity").get(1).getDate("enddaytime"));
        // a set is late only through its members: done on time, it is not late
        DB.update(DBRoute.of("fi"), "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = ?, ftruestarttime = ?, ftrueendtime = ?"
                + " WHERE fentryid = ?", new Object[]{"c", date("2025-12-10 00:30:00"), date("2025-12-10 01:00:00"), ROW + 12});
        host.item("refresh");
        assertEquals("a", rows(host, "treeentryentity").get(0).getString("isdelay"));
        // a planned end of a whole day of seconds is midnight of that date, so the task is late
        DB.update(DBRoute.of("fi"), "UPDATE t_fcc_checkflow_det_entry SET fenddaytime = ? WHERE fentryid = ?",
                new Object[]{86400, ROW + 12});
        host.item("refresh");
        host.click("label_delay_data", -1);
        assertEquals(Arrays.asList(SET1, T1), tasks(host));
        assertEquals(date("2025-12-10"), rows(host, "treeentryentity").get(1).getDate("enddaytime"));
        host.set("date", null, -1);
        assertEquals(date("2025-12-10"), host.getModel().getValue("date"));

        host.set("checkmethod", "month_check", -1);
        host.set("month", date("2025-10-01"), -1);
        assertEquals("Oct close", shown(host, "label.label_checkplanname"));
        assertEquals("false", shown(host, "enabled.tasktransfer"));
        assertTrue(rows(host, "treeentryentity").isEmpty());
    }

    // refresh rebuilds from the stored data
    @Test
    public void refreshShowsStoredChanges() {
        FormHost host = open("fcc_workbench", null);
        DB.update(DBRoute.of("fi"), "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = ? WHERE fentryid = ?",
                new Object[]{"c", ROW + 4});
        host.item("refresh");
        assertEquals("10300/2", counts(host));
        assertEquals("c", rows(host, "treeentryentity").get(2).getString("taskstatus"));
    }

    // the personal workbench shows the current user's tasks and the open-task counts
    @Test
    public void personalWorkbenchShowsOwnTasksAndCounts() {
        FormHost.login(ZHANG, 0L);
        FormHost host = open("fcc_workbench_person", null);
        Map<String, String> s = host.state();
        assertEquals(Arrays.asList(SET1, SET2, T3, T2), tasks(host));
        assertEquals("Shanghai_已延期 (1910000000000000003)", s.get("tree.treeviewap[2]").trim());
        assertEquals("Beijing (1910000000000000004)", s.get("tree.treeviewap[3]").trim());
        assertEquals("月结  待办任务：2", s.get("caption.month_check"));
        assertEquals("日结  待办任务：0", s.get("caption.day_check"));
        assertFalse("false".equals(s.get("enabled.checkoutexplain")));
    }
}
