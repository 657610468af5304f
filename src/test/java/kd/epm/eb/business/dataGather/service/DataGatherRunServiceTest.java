/*
 * Sets up a budget model with five dimensions, one dataset, and one leaf member per dimension,
 * with two leaves for the budget period. On the ledger side it adds an account table, cash account
 * 1001, organisation E1, periods 202601 to 202603 and balance rows. A member map sends account
 * 1001 to A1001. The collection config maps E1, the account map and two periods (202603 to
 * FY2026.M03, 202602 to FY2026.M02) onto the dataset. An execution of that config is run, and the
 * dataset's cube is read cell by cell. For M03 the cube holds (100 − 30) + (20 − 0) = 90, since
 * the row marked ispl is left out, and for M02 it holds 50. M01 stays empty because 202601 has no
 * mapping.
 */
package kd.epm.eb.business.dataGather.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static kd.epm.eb.TestStore.save;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapCube;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;

/** The ledger balances of a collect project's organisations and mapped periods are summed and written to its dataset. */
class DataGatherRunServiceTest {

    private static final long MODEL = 13401L;
    /**
     * The cube read at the end is named from this id, as "eb_cube_13491".
     */
    private static final long DATASET = 13491L;

    /**
     * Level-1 members are saved as non-leaf roots and every deeper member as a leaf; the generated
     * id is returned so leaves can point at their root.
     */
    private static long member(String tree, String number, long parent, int level) {
        return save(tree, "model", MODEL, "number", number, "name", number, "parent", parent, "level", level,
                "longnumber", number, "isleaf", level > 1).getLong("id");
    }

    /**
     * Saves one ledger balance row with assgrp 0, the debit and credit amounts parsed exactly from
     * strings, and the ispl flag.
     */
    private static void balance(long org, long account, long period, long accountTable, String debit, String credit, boolean pl) {
        save("gl_balance", "org", org, "account", account, "assgrp", 0L, "period", period, "accounttable", accountTable,
                "debitfor", new BigDecimal(debit), "creditfor", new BigDecimal(credit), "ispl", pl);
    }

    /**
     * Builds one cube coordinate keyed by dimension number; every dimension is fixed except the
     * period, which the caller chooses.
     */
    private static Map<String, String> cell(String period) {
        Map<String, String> members = new LinkedHashMap<>();
        members.put("Entity", "E1");
        members.put("Account", "A1001");
        members.put("BudgetPeriod", period);
        members.put("Currency", "CNY");
        members.put("Metric", "Money");
        return members;
    }

    @Test
    void balancesOfMappedPeriodsAreWrittenToTheDataset() {
        save("epm_model", "id", MODEL, "number", "GLGM", "name", "GLGM");
        String[][] dims = {{"Entity", "epm_entitymembertree"}, {"Account", "epm_accountmembertree"},
                {"BudgetPeriod", "epm_bperiodmembertree"}, {"Currency", "epm_currencymembertree"}, {"Metric", "epm_metricmembertree"}};
        long[] roots = new long[dims.length];
        // Each dimension gets dseq i + 1, so Entity is 1 and Metric is 5, plus a root member named
        // after the dimension.
        for (int i = 0; i < dims.length; i++) {
            save("epm_dimension", "model", MODEL, "number", dims[i][0], "name", dims[i][0], "membermodel", dims[i][1], "dseq", i + 1);
            roots[i] = member(dims[i][1], dims[i][0], 0L, 1);
        }
        member("epm_entitymembertree", "E1", roots[0], 2);
        member("epm_accountmembertree", "A1001", roots[1], 2);
        // The ids of the two period members are kept because the config's period map refers to
        // them.
        long m03 = member("epm_bperiodmembertree", "FY2026.M03", roots[2], 2);
        long m02 = member("epm_bperiodmembertree", "FY2026.M02", roots[2], 2);
        member("epm_currencymembertree", "CNY", roots[3], 2);
        member("epm_metricmembertree", "Money", roots[4], 2);
        save("eb_dataset", "id", DATASET, "model", MODEL, "number", "GLDS", "name", "GLDS");

        long table = save("bd_accounttable", "number", "AT1", "name", "AT1").getLong("id");
        long cash = save("bd_accountview", "number", "1001", "name", "Cash", "dc", "1", "accounttable", table, "isleaf", true).getLong("id");
        DynamicObject org = save("bos_org", "number", "E1", "name", "Org E1");
        long p03 = save("bd_period", "number", "202603", "name", "2026-03").getLong("id");
        long p02 = save("bd_period", "number", "202602", "name", "2026-02").getLong("id");
        long p01 = save("bd_period", "number", "202601", "name", "2026-01").getLong("id");
        // Three rows fall in 202603, and only the two with ispl false add up to the expected 90;
        // the 500 row does not count.
        balance(org.getLong("id"), cash, p03, table, "100", "30", false);
        balance(org.getLong("id"), cash, p03, table, "20", "0", false);
        balance(org.getLong("id"), cash, p03, table, "500", "0", true);
        balance(org.getLong("id"), cash, p02, table, "50", "0", false);
        // 202601 has a balance but no period mapping below, so its 9 must never reach the cube.
        balance(org.getLong("id"), cash, p01, table, "9", "0", false);

        DynamicObject map = BusinessDataServiceHelper.newDynamicObject("eb_collectmembermap");
        map.set("number", "ACCMAP");
        map.set("name", "Account");
        map.set("businessbasedata", "bd_accountview");
        DynamicObject line = map.getDynamicObjectCollection("entryentity").addNew();
        // The map line refers to the cash account both by id and by number "1001", and sends it to
        // the budget account A1001.
        line.set("businessmemberid", cash);
        line.set("businessmembernumber", "1001");
        line.set("scope", 10);
        line.set("dimmembernumber", "A1001");
        SaveServiceHelper.save(new DynamicObject[]{map});

        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("eb_collectionconfig");
        config.set("model", MODEL);
        config.set("number", "GLP1");
        config.set("name", "GLP1");
        config.set("status", Boolean.TRUE);
        config.set("dataset", DATASET);
        config.set("accounttable", table);
        config.set("currency", save("bd_currency", "number", "CNY", "name", "CNY"));
        config.set("entityrang", "[{\"number\":\"E1\",\"scope\":\"10\"}]");
        // glorgs is a multi-value base data entry; each added row carries one organisation in
        // fbasedataid.
        config.getDynamicObjectCollection("glorgs").addNew().set("fbasedataid", org);
        DynamicObject entityMap = config.getDynamicObjectCollection("dimmapentry").addNew();
        entityMap.set("dimension", save("epm_dimension", "number", "Entity", "name", "Entity"));
        // Entity members are taken from the ledger's organisation (source table gl_org), whose
        // number E1 matches the budget entity.
        entityMap.set("sourcefieldtable", "gl_org");
        DynamicObject accountMap = config.getDynamicObjectCollection("dimmapentry").addNew();
        accountMap.set("dimension", save("epm_dimension", "number", "Account", "name", "Account"));
        // Account members are translated through the member map saved above instead of a source
        // field.
        accountMap.set("membermapping", map);
        // Only March and February have period mappings, which is why only two cells are expected.
        DynamicObject march = config.getDynamicObjectCollection("entityperiodmap").addNew();
        march.set("accperiod", p03);
        march.set("budgetperiod", m03);
        DynamicObject february = config.getDynamicObjectCollection("entityperiodmap").addNew();
        february.set("accperiod", p02);
        february.set("budgetperiod", m02);
        SaveServiceHelper.save(new DynamicObject[]{config});

        Calendar now = Calendar.getInstance();
        DynamicObject execute = BusinessDataServiceHelper.newDynamicObject("eb_collectionexecute");
        execute.set("model", MODEL);
        execute.set("number", "GLX1");
        execute.set("name", "GLX1");
        // The execution window starts now and ends one day later.
        execute.set("startdate", now.getTime());
        now.add(Calendar.DATE, 1);
        execute.set("enddate", now.getTime());
        execute.set("fetchperiod", 3);
        execute.getDynamicObjectCollection("entryentity").addNew().set("project", config.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{execute});

        DataGatherHandCallParam param = new DataGatherHandCallParam();
        param.setAppNum("bgm");
        // The hand-call parameter names FY2026.M03, yet the February cell is also expected, so
        // every mapped period of the project is gathered.
        param.setPeriodNum("FY2026.M03");
        DataGatherRunService.getInstance().doDataGatherRun(MODEL, Collections.singletonList(execute.getLong("id")), param);

        OlapCube cube = OlapCube.get("eb_cube_" + DATASET);
        // The cube value is turned into a string and then into a BigDecimal whatever numeric type
        // it comes back as, and compareTo ignores scale.
        assertEquals(0, new BigDecimal("90").compareTo(new BigDecimal(String.valueOf(cube.value(cell("FY2026.M03"), "FMONEY")))));
        assertEquals(0, new BigDecimal("50").compareTo(new BigDecimal(String.valueOf(cube.value(cell("FY2026.M02"), "FMONEY")))));
        assertNull(cube.value(cell("FY2026.M01"), "FMONEY"));
    }
}
