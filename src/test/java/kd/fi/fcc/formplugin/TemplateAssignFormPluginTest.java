package kd.fi.fcc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.bos.entity.cache.AppCache;
import kd.bos.host.FormHost;

/**
 * Template assignment: org list rows are ordered by number, Beijing (row 0) before
 * Shanghai (row 1); the template list shows Monthly (row 0) and Yearly (row 1) for method M.
 */
public class TemplateAssignFormPluginTest extends FormTestBase {

    private static FormHost openAssign(String method) {
        return open("fcc_template_assign", null, "method", method, "plan", P1);
    }

    // permitted leaf orgs of the default view; enabled templates of the method, M also shows Y
    @Test
    public void openLimitsOrgsAndTemplates() {
        Map<String, String> s = openAssign("M").state();
        assertEquals("[ ] 1910000000000000004 Beijing", s.get("list.orglist[0]"));
        assertEquals("[ ] 1910000000000000003 Shanghai", s.get("list.orglist[1]"));
        assertNull(s.get("list.orglist[2]"));
        assertEquals("[ ] 1997000000000000001 Monthly", s.get("list.templatelist[0]"));
        assertEquals("[ ] 1997000000000000002 Yearly", s.get("list.templatelist[1]"));
        assertNull(s.get("list.templatelist[2]"));

        FormHost.login(WANG, 0L);
        s = openAssign("D").state();
        assertEquals("[ ] 1910000000000000004 Beijing", s.get("list.orglist[0]"));
        assertNull(s.get("list.orglist[1]"));
        assertEquals("[ ] 1997000000000000003 Daily", s.get("list.templatelist[0]"));
        assertNull(s.get("list.templatelist[1]"));
    }

    // the selection is kept across filters, shown in the box and reselected; a template click clears it
    @Test
    public void selectionSurvivesFiltersAndTemplateClickClearsIt() {
        FormHost host = openAssign("M");
        host.listClick("orglist", 1);
        host.listFilter("orglist", "name", "like", "Bei%");
        host.listClick("orglist", 0);
        assertEquals("Shanghai (1910000000000000003), Beijing (1910000000000000004)", shown(host, "box.f7selectedlistap"));
        host.listFilter("orglist", null, null, null);
        Map<String, String> s = host.state();
        assertEquals("[x] 1910000000000000004 Beijing", s.get("list.orglist[0]"));
        assertEquals("[x] 1910000000000000003 Shanghai", s.get("list.orglist[1]"));
        assertEquals("[\"1910000000000000003\",\"1910000000000000004\"]", host.pageCache().get("f7"));

        host.listClick("templatelist", 0);
        s = host.state();
        assertEquals("[ ] 1910000000000000004 Beijing", s.get("list.orglist[0]"));
        assertEquals("", s.get("box.f7selectedlistap"));
        assertNull(host.pageCache().get("f7"));
        assertNull(AppCache.get("fi_fcc_template").get(host.getView().getPageId() + "template", java.util.List.class));
    }

    // two users at the same time keep their own org sets and shown orgs
    @Test
    public void twoSessionsKeepTheirOwnSelection() {
        FormHost host = openAssign("M");
        host.listClick("orglist", 1);
        host.listFilter("orglist", "name", "like", "Bei%");
        FormHost other = openAssign("M");
        other.listClick("orglist", 0);
        host.listFilter("orglist", null, null, null);
        Map<String, String> s = host.state();
        assertEquals("[ ] 1910000000000000004 Beijing", s.get("list.orglist[0]"));
        assertEquals("[x] 1910000000000000003 Shanghai", s.get("list.orglist[1]"));
    }

    // removing one item keeps the other ticked and in the box; removing all empties the set
    @Test
    public void removeOneOrAllFromTheBox() {
        FormHost host = openAssign("M");
        host.listClick("orglist", 0);
        host.listClick("orglist", 1);
        host.remove("1910000000000000004");
        Map<String, String> s = host.state();
        assertEquals("Shanghai (1910000000000000003)", s.get("box.f7selectedlistap"));
        assertEquals("[ ] 1910000000000000004 Beijing", s.get("list.orglist[0]"));
        assertEquals("[x] 1910000000000000003 Shanghai", s.get("list.orglist[1]"));
        assertEquals("[\"1910000000000000003\"]", host.pageCache().get("f7"));
        host.removeAll();
        assertNull(host.pageCache().get("f7"));
        assertEquals("", shown(host, "box.f7selectedlistap"));
    }

    // tips without orgs or template; otherwise the operation gets template, orgs and plan, and 'success' goes back
    @Test
    public void assignChecksChoicesAndPassesThemOn() {
        FormHost host = openAssign("M");
        host.item("btn_assign");
        assertTrue(host.state().containsValue("tip: 请选择组织后再分配。"));
        host.listClick("orglist", 1);
        host.item("btn_assign");
        assertTrue(host.state().containsValue("tip: 请选择方案后再分配。"));
        assertFalse(host.state().containsValue("parent.event1"));

        host.listClick("templatelist", 1);
        host.listClick("orglist", 0);
        host.listClick("orglist", 1);
        host.item("btn_assign");
        Map<String, String> s = host.state();
        assertTrue(s.containsValue("operation assign {template=1997000000000000002, org=[1910000000000000004,1910000000000000003], plan="
                + P1 + "}"));
        assertEquals("data returned by fcc_template_assign: success", s.get("parent.event1"));
    }

    // closing the form clears the shared selection
    @Test
    public void closingClearsTheSharedSelection() {
        FormHost host = openAssign("M");
        host.listClick("orglist", 0);
        String page = host.getView().getPageId();
        assertEquals(1, AppCache.get("fi_fcc_template").get(page + "template", java.util.List.class).size());
        host.close();
        assertNull(AppCache.get("fi_fcc_template").get(page + "template", java.util.List.class));
        assertNull(AppCache.get("fi_fcc_template").get(page + "orgs", java.util.List.class));
    }
}
