/*
 * Count fields of checkout flows (fcc_checkout_flow_detail), recomputed from their task rows.
 */
package kd.fi.fcc.business.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;

public final class FccWorkbenchDataUtil {

    private FccWorkbenchDataUtil() {
    }

    /**
     * Recounts each flow's tasknum (leaf tasks: rows whose task is not a task set) and successnum
     * (done leaf tasks), and rewrites its per-business-system rows (t_fcc_checkflow_det_num), one
     * per business system of its leaf tasks, with the same two counts.
     */
    public static void updateCountFields(List<Long> flowIds) {
        // A null or empty list returns before any load or write, so nothing is queried.
        if (flowIds == null || flowIds.isEmpty()) {
            return;
        }
        // Only flows that the load finds get a header update and rewritten rows; ids it does not
        // find are skipped without error.
        DynamicObject[] flows = BusinessDataServiceHelper.load("fcc_checkout_flow_detail",
                "id,taskentry.tasknumber,taskentry.taskstatus", new QFilter[]{new QFilter("id", "in", flowIds)});
        List<Object[]> headParams = new ArrayList<>(flows.length);
        List<Object[]> flowParams = new ArrayList<>(flows.length);
        List<Object[]> numParams = new ArrayList<>();
        for (DynamicObject flow : flows) {
            long flowId = flow.getLong("id");
            int taskNum = 0;
            int successNum = 0;
            // business system id -> {task count, done count}, in first-seen order
            Map<Long, int[]> bizCounts = new LinkedHashMap<>();
            for (DynamicObject row : flow.getDynamicObjectCollection("taskentry")) {
                DynamicObject task = row.getDynamicObject("tasknumber");
                // Rows without a task and task-set rows are skipped, so a set counts neither in
                // the flow totals nor in any business-system row.
                if (task == null || TaskTypeEnum.TASK_SET.getType().equals(task.getString("tasktype"))) {
                    continue;
                }
                // Only status DONE counts as done; FAILED, WARN and the others add to tasknum but
                // not to successnum.
                int done = TaskStatusEnum.DONE.getType().equals(row.getString("taskstatus")) ? 1 : 0;
                taskNum++;
                successNum += done;
                long bizSystemId = task.getLong("bizsystem_id");
                // A task with business system id 0 still counts in the flow totals but gets no
                // business-system row. For example, leaves GL done, GL doing and AP not started
                // give tasknum 3 and successnum 1, with rows GL {2, 1} and AP {1, 0}.
                if (bizSystemId != 0L) {
                    int[] counts = bizCounts.computeIfAbsent(bizSystemId, k -> new int[2]);
                    counts[0]++;
                    counts[1] += done;
                }
            }
            headParams.add(new Object[]{taskNum, successNum, flowId});
            flowParams.add(new Object[]{flowId});
            // Sequence numbers restart at 1 for each flow and follow the order in which each
            // business system is first seen in its task rows.
            int seq = 0;
            for (Map.Entry<Long, int[]> e : bizCounts.entrySet()) {
                // Each inserted row gets a new global id, because the flow's old rows are deleted
                // below rather than updated.
                numParams.add(new Object[]{DB.genGlobalLongId(), flowId, ++seq, e.getKey(), e.getValue()[0], e.getValue()[1]});
            }
        }
        // This list is empty only when no flow was loaded, and then nothing is written.
        if (headParams.isEmpty()) {
            return;
        }
        DBRoute route = DBRoute.of("fi");
        DB.executeBatch(route, "UPDATE t_fcc_checkflow_detail SET ftasknum = ?, fsuccessnum = ? WHERE fid = ?", headParams);
        // The delete runs before the insert, so the rows are replaced and not added to. A flow
        // whose leaves carry no business system is left with no rows.
        DB.executeBatch(route, "DELETE FROM t_fcc_checkflow_det_num WHERE fid = ?", flowParams);
        if (!numParams.isEmpty()) {
            DB.executeBatch(route, "INSERT INTO t_fcc_checkflow_det_num (fentryid, fid, fseq, fbizsystemtype, ftasknum,"
                    + " fsuccessnum) VALUES (?, ?, ?, ?, ?, ?)", numParams);
        }
    }
}
