package kd.fi.fcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.FormHost;
import kd.bos.orm.query.QFilter;
import kd.fi.fcc.business.helper.CheckOutTaskHelper;
import kd.fi.fcc.business.util.FccWorkbenchDataUtil;
import kd.fi.fcc.common.utils.CheckOutViewUtil;
import kd.fi.fcc.common.utils.FccUtil;
import kd.fi.fcc.formplugin.FormTestBase;
import kd.fi.fcc.formplugin.util.WorkBenchTreeUtils;

/**
 * The application's own classes that the plug-ins rest on: org views and the workbench org tree,
 * count recomputation, task-row writes and date helpers. FccMemCache60Sec is not tested: its expiry
 * needs 60 s of waiting.
 */
public class OwnClassesTest extends FormTestBase {

    private static final DBRoute FI = DBRoute.of("fi");
    private static final long VIEW_P1 = 1940000000000000001L;
    private static final long VIEW_DEFAULT = 1940000000000000002L;
    private static final long VIEW_P2 = 1940000000000000003L;

    private static List<String> texts(TreeNode root) {
        List<String> texts = new ArrayList<>();
        for (TreeNode node : WorkBenchTreeUtils.getAllChildrenAndSelf(root)) {
            texts.add(node.getText());
        }
        return texts;
    }

    private static List<Object> query(String sql, Object... params) {
        List<Object> values = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", FI, sql, params)) {
            for (Row row : ds) {
                for (int i = 0; i < ds.getFieldNames().length; i++) {
                    Object value = row.get(i);
                    values.add(value instanceof Number ? ((Number) value).longValue() : value);
                }
            }
        }
        return values;
    }

    // tree building: status text on leaves only, pruning keeps ancestors, null when empty, common root for several tops
    @Test
    public void treeNodeBuildsPrunesAndMarksLeaves() {
        Map<String, String> status = new HashMap<>();
        status.put(String.valueOf(SHANGHAI), "已延期");
        status.put(String.valueOf(EAST), "x");
        TreeNode root = WorkBenchTreeUtils.getTreeNode(P1, status, null);
        assertEquals(String.valueOf(GROUP), root.getId());
        assertEquals(Arrays.asList("Group", "East", "Shanghai_已延期", "Beijing"), texts(root));
        assertEquals(String.valueOf(EAST), root.getTreeNode(String.valueOf(SHANGHAI)).getParentid());

        assertEquals(Arrays.asList("Group", "East", "Shanghai"),
                texts(WorkBenchTreeUtils.getTreeNode(P1, null, Collections.singleton(SHANGHAI))));
        assertEquals(Arrays.asList("Group", "Beijing"),
                texts(WorkBenchTreeUtils.getTreeNode(P1, null, Collections.singleton(BEIJING))));
        assertNull(WorkBenchTreeUtils.getTreeNode(P1, null, Collections.singleton(SH_ACCT)));
        assertNull(WorkBenchTreeUtils.getTreeNode(P4, null, null));

        // Shanghai added as a second top org of P3's view (Group > Beijing); a fresh user (all orgs
        // permitted) so that no permitted-leaf list cached for P3 by earlier tests applies
        FormHost.login(1900000000000000099L, 0L);
        DB.update(FI, "INSERT INTO t_fcc_org_structure (fid, fview, fplanid, forgid, fparent, fisleaf) VALUES (?, ?, ?, ?, 0, TRUE)",
                new Object[]{1940000000000000043L, 1940000000000000004L, P3, SHANGHAI});
        root = WorkBenchTreeUtils.getTreeNode(P3, null, null);
        assertEquals("0", root.getId());
        assertEquals(Arrays.asList("Group", "Beijing", "Shanghai"), texts(root).subList(1, 4));
    }

    // getAllSuperiorOrgs: ancestors nearest first in the given view; orgs outside it left out
    @Test
    public void superiorOrgsFollowTheView() {
        Map<Long, List<Long>> superiors = WorkBenchTreeUtils.getAllSuperiorOrgs(VIEW_P1, Arrays.asList(SHANGHAI, BEIJING, GROUP, SH_ACCT));
        assertEquals(Arrays.asList(EAST, GROUP), superiors.get(SHANGHAI));
        assertEquals(Collections.singletonList(GROUP), superiors.get(BEIJING));
        assertTrue(superiors.get(GROUP).isEmpty());
        assertEquals(3, superiors.size());
        assertEquals(Collections.singletonList(GROUP), WorkBenchTreeUtils.getAllSuperiorOrgs(VIEW_P2, Collections.singletonList(SHANGHAI)).get(SHANGHAI));
    }

    // CheckOutViewUtil: view of a plan (0 without rows, default view for plan 0), leaf orgs, orgs with a filter
    @Test
    public void checkoutViewLookUps() {
        assertEquals(VIEW_P1, CheckOutViewUtil.getView(P1));
        assertEquals(VIEW_DEFAULT, CheckOutViewUtil.getView(0L));
        assertEquals(0L, CheckOutViewUtil.getView(P4));
        assertEquals(new HashSet<>(Arrays.asList(SHANGHAI, BEIJING)), new HashSet<>(CheckOutViewUtil.getAllLeaveOrgs(VIEW_DEFAULT)));
        assertEquals(Collections.singletonList(SHANGHAI), CheckOutViewUtil.getAllLeaveOrgs(VIEW_P2));

        QFilter filter = new QFilter("org", "in", Arrays.asList(SHANGHAI, EAST));
        Map<String, Map<String, String>> orgs = CheckOutViewUtil.getAllOrgByViewId(P1, filter, false);
        assertEquals(new HashSet<>(Arrays.asList(String.valueOf(SHANGHAI), String.valueOf(EAST))), orgs.keySet());
        Map<String, String> shanghai = orgs.get(String.valueOf(SHANGHAI));
        assertEquals("1", shanghai.get("isleaf"));
        assertEquals(String.valueOf(EAST), shanghai.get("parent"));
        assertEquals("Shanghai", shanghai.get("name"));
        assertEquals("0", orgs.get(String.valueOf(EAST)).get("isleaf"));
        assertEquals(Collections.singleton(String.valueOf(SHANGHAI)), CheckOutViewUtil.getAllOrgByViewId(P1, filter, true).keySet());
        assertTrue(CheckOutViewUtil.getAllOrgByViewId(P4, null, false).isEmpty());
    }

    // updateCountFields: tasknum and successnum of leaf tasks, per-system rows rewritten; other flows untouched
    @Test
    public void updateCountFieldsRecountsLeafTasks() {
        FccWorkbenchDataUtil.updateCountFields(Collections.singletonList(FLOW_SH));
        // leaves 02 (GL, done), 04 (GL, doing), 05 (AP, not started); the sets do not count
        assertEquals(Arrays.asList(3L, 1L), query("SELECT ftasknum, fsuccessnum FROM t_fcc_checkflow_detail WHERE fid = ?", FLOW_SH));
        assertEquals(Arrays.asList(AP, 1L, 0L, GL, 2L, 1L), query("SELECT fbizsystemtype, ftasknum, fsuccessnum"
                + " FROM t_fcc_checkflow_det_num WHERE fid = ? ORDER BY fbizsystemtype DESC", FLOW_SH));
        assertEquals(Arrays.asList(1L, 1L), query("SELECT ftasknum, fsuccessnum FROM t_fcc_checkflow_det_num WHERE fid = ?", FLOW_BJ));
    }

    // CheckOutTaskHelper: a null start keeps the stored one in writeTaskFlowStatus; the two-date write clears it
    @Test
    public void taskHelperWriteRules() {
        String sql = "SELECT ftaskstatus, ftruestarttime, ftrueendtime FROM t_fcc_checkflow_det_entry WHERE fentryid = ?";
        CheckOutTaskHelper.writeTaskFlowStatus(ROW + 4, "c", null, date("2025-12-02 12:00:00"));
        assertEquals(Arrays.asList("c", date("2025-12-02 09:00:00").getTime(), date("2025-12-02 12:00:00").getTime()), times(query(sql, ROW + 4)));
        CheckOutTaskHelper.writeTaskFlowStatus(ROW + 4, "c", date("2025-12-02 08:00:00"), null);
        assertEquals(Arrays.asList("c", date("2025-12-02 08:00:00").getTime(), null), times(query(sql, ROW + 4)));
        CheckOutTaskHelper.writeTaskFlowStatusAndTwoDate(ROW + 2, "a", null, null);
        assertEquals(Arrays.asList("a", null, null), query(sql, ROW + 2));
    }

    private static List<Object> times(List<Object> values) {
        List<Object> result = new ArrayList<>();
        for (Object value : values) {
            result.add(value instanceof java.util.Date ? (Object) ((java.util.Date) value).getTime() : value);
        }
        return result;
    }

    // FccUtil.getLastDateOfNextMonth: last day of the following month at 23:59:59 (leap February, year end)
    @Test
    public void lastDateOfNextMonth() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        assertEquals("2024-02-29 23:59:59.000", format.format(FccUtil.getLastDateOfNextMonth(date("2024-01-31 10:30:00"))));
        assertEquals("2026-01-31 23:59:59.000", format.format(FccUtil.getLastDateOfNextMonth(date("2025-12-01"))));
    }
}
