/*
 * Builds a small budget model in the test store for examine-rule tests. The constructor saves a
 * model, nine system dimensions, a business model and a dataset, then a two-level member tree for
 * each dimension, and registers the examine micro-service for dispatch. dimIds must be filled
 * before tree runs, and datasetId must exist before the Account members are saved. cell writes one
 * cube value at the BASE members with the account swapped in. ruleOn saves an enabled rule and
 * binds it to a template.
 */
package kd.epm.eb.business.examinev2.service;

import static kd.epm.eb.TestStore.save;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.olap.dataSources.OlapCube;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.service.OlapManager;

/** A model of the nine system dimensions (one member each, accounts A001 and A002) with a dataset and its cube. */
public class ExamineFixture {

    /**
     * Pairs of dimension number and member number, read two entries at a time by cell; Account is
     * left out because cell supplies it.
     */
    public static final String[] BASE = {"Entity", "E01", "BudgetPeriod", "FY2024.M01", "Version", "V1", "DataType", "Budget",
            "AuditTrail", "EntityInput", "Currency", "CNY", "ChangeType", "CurrentPeriod", "Metric", "Money"};

    public final long modelId;
    public final long bizModelId;
    public final long datasetId;
    /** member number to id */
    public final Map<String, Long> ids = new HashMap<>();
    /**
     * Dimension number to saved dimension id, filled by the constructor loop and read by tree.
     */
    private final Map<String, Long> dimIds = new HashMap<>();

    public ExamineFixture(String prefix) {
        RequestContext.getOrCreate().setCurrUserId(1001L);
        modelId = save("epm_model", "number", prefix, "shownumber", prefix, "name", prefix, "reporttype", "7").getLong("id");
        String[] dims = {"Entity", "Account", "BudgetPeriod", "Version", "DataType", "AuditTrail", "Currency", "ChangeType", "Metric"};
        int seq = 1;
        for (String d : dims) {
            // dseq numbers the dimensions from 1 in the order of dims, and membermodel names the
            // same member entity that tree later saves to.
            dimIds.put(d, save("epm_dimension", "model", modelId, "number", d, "name", d, "dseq", seq++, "issysdimension", true,
                    "membermodel", SysDimensionEnum.getEnumByNumber(d).getMemberTreemodel(), "shortnumber", d).getLong("id"));
        }
        bizModelId = save("eb_businessmodel", "number", prefix + "_BM", "name", "bm", "model", modelId).getLong("id");
        datasetId = save("eb_dataset", "number", prefix + "_DS", "name", "ds", "model", modelId, "businessmodel", bizModelId).getLong("id");
        // The trees come after datasetId is assigned because tree stamps the dataset id on the
        // Account members.
        tree("Entity", "E01");
        tree("Account", "A001", "A002");
        tree("BudgetPeriod", "FY2024", "FY2024.M01");
        tree("Version", "V1");
        tree("DataType", "Budget");
        tree("AuditTrail", "EntityInput");
        tree("Currency", "CNY");
        tree("ChangeType", "CurrentPeriod");
        tree("Metric", "Money");
        // Registered under epm/eb/ExamineMSService so that dispatch calls made by the code under
        // test reach this implementation.
        DispatchServiceHelper.register("epm", "eb", "ExamineMSService", new ExamineMSServiceImpl());
    }

    private void tree(String dim, String... members) {
        String entity = SysDimensionEnum.getEnumByNumber(dim).getMemberTreemodel();
        // The root member is a level 1 non-leaf with parent 0, and its longnumber is the dimension
        // number itself.
        long root = save(entity, "model", modelId, "dimension", dimIds.get(dim), "number", dim, "name", dim, "longnumber", dim,
                "level", 1, "isleaf", false, "dseq", 1, "parent", 0L, "storagetype", "0", "aggoprt", "0").getLong("id");
        int seq = 1;
        for (String c : members) {
            // Each member is a level 2 leaf under the root with longnumber dim!member, for example
            // Account!A001, and dseq counts from 1 in argument order.
            DynamicObject m = save(entity, "model", modelId, "dimension", dimIds.get(dim), "number", c, "name", c, "longnumber", dim + "!" + c,
                    "level", 2, "isleaf", true, "dseq", seq++, "parent", root, "storagetype", "0", "aggoprt", "0");
            if (dim.equals("Metric")) {
                m.set("datatype", "1");
            }
            if (dim.equals("Account")) {
                m.set("dataset", datasetId);
            }
            // datatype and dataset are set after the first save, so a second save is needed to
            // store them.
            SaveServiceHelper.save(new DynamicObject[]{m});
            // Keyed by member number alone; the roots are not recorded.
            ids.put(c, m.getLong("id"));
        }
    }

    /** The cube value of the account at the base members. */
    public void cell(String account, String value) {
        Map<String, String> mem = new LinkedHashMap<>();
        // LinkedHashMap keeps BASE order, and Account is then appended last.
        for (int i = 0; i < BASE.length; i += 2) {
            mem.put(BASE[i], BASE[i + 1]);
        }
        mem.put("Account", account);
        // For example, cell("A002", "5") stores 5 in measure fmoney at
        // E01/FY2024.M01/V1/Budget/EntityInput/CNY/CurrentPeriod/Money/A002. A value that is not a
        // number throws NumberFormatException.
        OlapCube.get(OlapManager.getInstance().getCubeNumber(modelId, datasetId)).save(mem, "fmoney", new BigDecimal(value), false);
    }

    /** The enabled rule A001 >= A002 over E01, bound to the template; gives the rule's id. */
    public long ruleOn(long template, String number) {
        // Status "1" is the value that the service test treats as enabled, and the range limits
        // the rule to entity E01.
        DynamicObject ex = save("eb_examine", "model", modelId, "number", number, "name", "A001 >= A002", "status", "1",
                "formula", "\"Account|A001\" >= \"Account|A002\"", "failoverval", "0", "failoverway", "1", "checkinfluence", "1",
                "rangediminfo", "{\"Entity\":[{\"number\":\"E01\",\"range\":\"10\"}]}");
        // Binds the rule to the template by a direct insert into t_eb_examine_temp on the epm
        // route.
        DB.execute(DBRoute.of("epm"), "insert into t_eb_examine_temp (fid, fbasedataid) values (?, ?)", new Object[]{ex.getLong("id"), template});
        return ex.getLong("id");
    }
}
