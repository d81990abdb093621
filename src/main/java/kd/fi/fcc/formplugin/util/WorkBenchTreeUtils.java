/*
 * Org tree of the checkout workbench, built from the plan's checkout org view (fcc_org_structure):
 * node id = org id, parentid = parent org id ("0" at the top), text = org name, with "_" and the
 * status text appended for leaves that have one.
 */
package kd.fi.fcc.formplugin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;

public final class WorkBenchTreeUtils {

    /** Id of the node put above the tops of a view that has several; "0" is their parentid. */
    private static final String ALL_ROOT_ID = "0";

    private WorkBenchTreeUtils() {
    }

    /**
     * The plan's org tree, or null when it has no (remaining) org. It keeps the leaves the user
     * has permission on (WorkBenchFormUtils.getAllLeafOrgId) and their ancestors, and with
     * filterOrgIds only those orgs and their ancestors. The workbench shows and focuses one root, so a view with
     * several top orgs gets a common root node with id "0" (the top orgs' parent id).
     */
    public static TreeNode getTreeNode(Long planId, Map<String, String> leafOrgToStatus, Set<Long> filterOrgIds) {
        Map<String, Map<String, String>> orgs = CheckOutViewUtil.getAllOrgByViewId(planId, null, false);
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String>> e : orgs.entrySet()) {
            Map<String, String> org = e.getValue();
            String text = org.get("name") == null ? "" : org.get("name");
            String status = leafOrgToStatus == null ? null : leafOrgToStatus.get(e.getKey());
            if ("1".equals(org.get("isleaf")) && status != null) {
                text = text + "_" + status;
            }
            nodes.put(e.getKey(), new TreeNode(org.get("parent"), e.getKey(), text));
        }
        List<TreeNode> tops = new ArrayList<>();
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            if (parent == null || parent == node) {
                tops.add(node);
            } else {
                parent.addChild(node);
            }
        }
        Set<String> permitted = new HashSet<>();
        for (Long id : WorkBenchFormUtils.getAllLeafOrgId(planId)) {
            permitted.add(String.valueOf(id));
        }
        tops.removeIf(top -> !prune(top, permitted));
        if (filterOrgIds != null) {
            Set<String> keep = new HashSet<>();
            for (Long id : filterOrgIds) {
                keep.add(String.valueOf(id));
            }
            tops.removeIf(top -> !prune(top, keep));
        }
        if (tops.isEmpty()) {
            return null;
        }
        TreeNode root = tops.get(0);
        if (tops.size() > 1) {
            root = new TreeNode(null, ALL_ROOT_ID, ResManager.loadKDString("全部组织", "WorkBenchTreeUtils_0", "fi-fcc-formplugin"));
            root.setChildren(tops);
        }
        root.setExpend(true);
        return root;
    }

    /** Drops the descendants that neither are kept nor have kept descendants; true if node stays. */
    private static boolean prune(TreeNode node, Set<String> keep) {
        if (node.getChildren() != null) {
            node.getChildren().removeIf(child -> !prune(child, keep));
            if (node.getChildren().isEmpty()) {
                node.setChildren(null);
            }
        }
        return keep.contains(node.getId()) || node.getChildren() != null;
    }

    /** The node and all its descendants in pre-order. */
    public static List<TreeNode> getAllChildrenAndSelf(TreeNode node) {
        List<TreeNode> result = new ArrayList<>();
        collect(node, result);
        return result;
    }

    private static void collect(TreeNode node, List<TreeNode> result) {
        if (node == null) {
            return;
        }
        result.add(node);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                collect(child, result);
            }
        }
    }

    /** Org -> its ancestors in the view, nearest first; orgs not in the view are left out. */
    public static Map<Long, List<Long>> getAllSuperiorOrgs(long viewId, List<Long> orgIds) {
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("fcc_org_structure", "org,parent",
                new QFilter[]{new QFilter("view", "=", viewId)})) {
            parents.put(row.getLong("org"), row.getLong("parent"));
        }
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        if (orgIds == null) {
            return result;
        }
        for (Long orgId : orgIds) {
            if (orgId == null || !parents.containsKey(orgId)) {
                continue;
            }
            List<Long> ancestors = new ArrayList<>();
            Long parent = parents.get(orgId);
            // stops at the top (parent 0 or outside the view) and on a cycle in the data
            while (parent != null && parent != 0L && parents.containsKey(parent)
                    && !parent.equals(orgId) && !ancestors.contains(parent)) {
                ancestors.add(parent);
                parent = parents.get(parent);
            }
            result.put(orgId, ancestors);
        }
        return result;
    }

    /**
     * Rebuilds the workbench org tree ("treeviewap") with the current leaf statuses, the same org
     * filter as the workbench's tree build (the caller's filterOrgIds; on the personal workbench also
     * the orgs of the plan's released flows), caches it as "treenode" and focuses focusNodeId (the root
     * when that node is not in the tree).
     */
    public static void refreshOrgTree(IFormView view, List<Long> leafOrgIds, String focusNodeId) {
        TreeView orgTree = view.getControl("treeviewap");
        orgTree.deleteAllNodes();
        view.getPageCache().remove("treenode");
        DynamicObject plan = (DynamicObject) view.getModel().getValue("checkoutplan");
        if (plan == null) {
            return;
        }
        String formName = view.getModel().getDataEntityType().getName();
        Map<String, String> leafOrgToStatus = WorkBenchFormUtils.getAllLeafOrgToStatus(plan,
                leafOrgIds == null ? new ArrayList<>() : leafOrgIds, formName, view);
        Set<Long> filterOrgIds = null;
        Object param = view.getFormShowParameter().getCustomParams().get("filterOrgIds");
        if (param instanceof Collection) {
            filterOrgIds = new HashSet<>();
            for (Object id : (Collection<?>) param) {
                filterOrgIds.add(DynamicObject.toLong(id));
            }
        }
        if ("fcc_workbench_person".equals(formName)) {
            if (filterOrgIds == null) {
                filterOrgIds = new HashSet<>();
            }
            QFilter flowFilter = new QFilter("plan.id", "=", plan.getPkValue());
            flowFilter.and("flowstatus", "=", CheckoutFlowStatusEnum.release.getType());
            for (DynamicObject row : QueryServiceHelper.query("fcc_checkout_flow_detail", "org", flowFilter.toArray())) {
                filterOrgIds.add(row.getLong("org"));
            }
        }
        TreeNode root = getTreeNode(plan.getLong("id"), leafOrgToStatus, filterOrgIds);
        if (root == null) {
            return;
        }
        view.getPageCache().put("treenode", SerializationUtils.toJsonString(root));
        orgTree.addNode(root);
        TreeNode focus = focusNodeId == null ? null : root.getTreeNode(focusNodeId);
        orgTree.focusNode(focus == null ? root : focus);
    }
}
