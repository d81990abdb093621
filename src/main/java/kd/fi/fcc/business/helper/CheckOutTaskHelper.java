/*
 * Writes the status and actual times of one checkout task row (t_fcc_checkflow_det_entry).
 */
package kd.fi.fcc.business.helper;

import java.sql.Timestamp;
import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class CheckOutTaskHelper {

    private static final DBRoute ROUTE = DBRoute.of("fi");

    private CheckOutTaskHelper() {
    }

    /** Status and actual end; the actual start too unless it is null (then the stored one stays). */
    public static void writeTaskFlowStatus(Long entryId, String status, Date trueStart, Date trueEnd) {
        if (trueStart == null) {
            DB.update(ROUTE, "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = ?, ftrueendtime = ? WHERE fentryid = ?",
                    new Object[]{status, toTimestamp(trueEnd), entryId});
        } else {
            writeTaskFlowStatusAndTwoDate(entryId, status, trueStart, trueEnd);
        }
    }

    /** Status, actual start and actual end; a null date clears the stored one. */
    public static void writeTaskFlowStatusAndTwoDate(Long entryId, String status, Date trueStart, Date trueEnd) {
        DB.update(ROUTE, "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = ?, ftruestarttime = ?, ftrueendtime = ?"
                + " WHERE fentryid = ?", new Object[]{status, toTimestamp(trueStart), toTimestamp(trueEnd), entryId});
    }

    private static Timestamp toTimestamp(Date date) {
        return date == null ? null : new Timestamp(date.getTime());
    }
}
