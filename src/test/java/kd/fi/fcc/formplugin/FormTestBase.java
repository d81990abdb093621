package kd.fi.fcc.formplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.H2Database;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.host.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

/**
 * Opens forms through the stand-in host, as the runner does, on the data of fcc-data.sql (its
 * comments describe it); each test starts from that data with admin logged in.
 */
public abstract class FormTestBase {

    protected static final long ADMIN = 1900000000000000001L;
    protected static final long ZHANG = 1900000000000000002L;
    protected static final long LI = 1900000000000000003L;
    protected static final long WANG = 1900000000000000004L;
    protected static final long GROUP = 1910000000000000001L;
    protected static final long EAST = 1910000000000000002L;
    protected static final long SHANGHAI = 1910000000000000003L;
    protected static final long BEIJING = 1910000000000000004L;
    protected static final long SH_ACCT = 1910000000000000005L;
    protected static final long P1 = 1930000000000000001L;
    protected static final long P3 = 1930000000000000003L;
    protected static final long P4 = 1930000000000000004L;
    protected static final long GL = 1950000000000000001L;
    protected static final long AP = 1950000000000000002L;
    protected static final long SET1 = 1970000000000000001L;
    protected static final long T1 = 1970000000000000002L;
    protected static final long T2 = 1970000000000000003L;
    protected static final long SET2 = 1970000000000000004L;
    protected static final long T3 = 1970000000000000005L;
    protected static final long SET3 = 1970000000000000007L;
    /** Flows: Shanghai and Beijing of P1 (released), Shanghai's draft of P4, Beijing's day flow of P3. */
    protected static final long FLOW_SH = 1990000000000000001L;
    protected static final long FLOW_BJ = 1990000000000000002L;
    protected static final long FLOW_DRAFT = 1990000000000000003L;
    /** Entry rows: 01 to 05 are Shanghai's (SET1 > T1 done, SET2 > T3 doing, T2 not started), 06 and 07 Beijing's. */
    protected static final long ROW = 1991000000000000000L;

    @Before
    public void loadData() {
        H2Database.reset();
        H2Database.runSqlFile("fcc-data.sql");
        FormHost.login(ADMIN, 0L);
        MessageCenterServiceHelper.sent.clear();
        EventServiceHelper.triggered.clear();
        for (String key : new String[]{"template", "orgs", "isClick"}) {
            AppCache.get("fi_fcc_template").remove(key);
        }
    }

    /** Opens a form; params are key, value pairs of the opener's custom parameters. */
    protected static FormHost open(String formId, Object pk, Object... params) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put((String) params[i], params[i + 1]);
        }
        return FormHost.open(formId, map, pk);
    }

    protected static String shown(FormHost host, String key) {
        return host.state().get(key);
    }

    protected static DynamicObjectCollection rows(FormHost host, String entry) {
        return host.getModel().getEntryEntity(entry);
    }

    protected static long taskOf(DynamicObject row) {
        return row.getLong("tasknumber.id");
    }

    protected static DynamicObject load(long pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    protected static Date date(String text) {
        return DataModel.toDate(text);
    }
}
