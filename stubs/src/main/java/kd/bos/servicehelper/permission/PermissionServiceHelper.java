/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: organisation permissions read from the table t_bos_perm_userorg (fuserid, forgid). A user
 * without rows there has all-organisation permission; the application, entity and permission item
 * do not narrow anything here.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgIds = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("PermissionServiceHelper", DBRoute.of("fi"),
                "SELECT forgid FROM t_bos_perm_userorg WHERE fuserid = ?", new Object[]{userId})) {
            for (Row row : ds) {
                orgIds.add(row.getLong(0));
            }
        }
        return new HasPermOrgResult(orgIds.isEmpty(), orgIds);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        return getAllPermOrgs(userId, appId, entityNum, permItemId);
    }
}
