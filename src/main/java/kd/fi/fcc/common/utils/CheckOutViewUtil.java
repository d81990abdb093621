/*
 * Reads the checkout org views (entity fcc_org_structure: view, plan, org, parent, isleaf). A plan's
 * rows carry the id of its view; the default view's rows have plan 0.
 */
package kd.fi.fcc.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class CheckOutViewUtil {

    private static final String ORG_STRUCTURE = "fcc_org_structure";

    private CheckOutViewUtil() {
    }

    /** The view id of the plan's rows (plan 0 = the default view), 0 when the plan has none. */
    public static long getView(long planId) {
        for (DynamicObject row : QueryServiceHelper.query(ORG_STRUCTURE, "view",
                new QFilter[]{new QFilter("plan", "=", planId)})) {
            long view = row.getLong("view");
            if (view != 0L) {
                return view;
            }
        }
        return 0L;
    }

    /** The leaf org ids of the view, without duplicates, as a mutable list. */
    public static List<Long> getAllLeaveOrgs(long viewId) {
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(ORG_STRUCTURE, "org",
                new QFilter[]{new QFilter("view", "=", viewId), new QFilter("isleaf", "=", Boolean.TRUE)})) {
            orgIds.add(row.getLong("org"));
        }
        return new ArrayList<>(orgIds);
    }

    /**
     * The orgs of the plan's view: org id -> {"isleaf": "1"/"0", "parent": parent org id, "name": org
     * name}, in the stored order, restricted by orgFilter (a filter on "org") when it is given.
     * onlyLeaf keeps only the leaf orgs; the workbench passes false and filters on "isleaf" itself.
     */
    public static Map<String, Map<String, String>> getAllOrgByViewId(Long planId, QFilter orgFilter, boolean onlyLeaf) {
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        long viewId = getView(planId == null ? 0L : planId);
        if (viewId == 0L) {
            return result;
        }
        QFilter filter = new QFilter("view", "=", viewId);
        if (onlyLeaf) {
            filter.and("isleaf", "=", Boolean.TRUE);
        }
        for (DynamicObject row : QueryServiceHelper.query(ORG_STRUCTURE, "org,org.name,parent,isleaf",
                new QFilter[]{filter, orgFilter})) {
            Map<String, String> org = new HashMap<>(4);
            org.put("isleaf", row.getBoolean("isleaf") ? "1" : "0");
            org.put("parent", String.valueOf(row.getLong("parent")));
            org.put("name", row.getString("org.name"));
            result.put(String.valueOf(row.getLong("org")), org);
        }
        return result;
    }
}
