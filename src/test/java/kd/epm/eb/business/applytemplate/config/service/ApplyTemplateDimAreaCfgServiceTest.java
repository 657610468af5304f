/*
 * Tests the dimension-area service of apply templates on fixtures saved through TestStore.save and
 * SaveServiceHelper. One test adds dataset dimensions missing from a template layout. A second
 * test checks that deleting basic settings also drops the template's data table. A third builds
 * the default main-form columns from row and column dimensions. The model helper sets up the
 * shared fixture: five dimensions, one member in each, and a dataset over three of them.
 */
package kd.epm.eb.business.applytemplate.config.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.DimFlexInfo;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

class ApplyTemplateDimAreaCfgServiceTest {

    /**
     * Saves a model dimension ordered by dseq. Only Customer gets a short number, CU; the others
     * get null.
     */
    private static long dim(long model, String number, int seq) {
        return save("epm_dimension", "model", model, "number", number, "name", number + " dim", "dseq", seq,
                "shortnumber", "Customer".equals(number) ? "CU" : null).getLong("id");
    }

    /** Model with Entity, Account, Currency, Metric and a user-defined Customer; dataset of Entity, Account, Customer. */
    private static long[] model(String number) {
        long model = save("epm_model", "number", number, "name", number).getLong("id");
        long entity = dim(model, "Entity", 1);
        long account = dim(model, "Account", 2);
        dim(model, "Currency", 3);
        dim(model, "Metric", 4);
        long customer = dim(model, "Customer", 5);
        // E1 is the only Entity member, and its name Org One is what the first test expects in the
        // Entity config.
        long e1 = save("epm_entitymembertree", "model", model, "number", "E1", "name", "Org One").getLong("id");
        // ANone, CNY, Money and CUNone are each the single member of their dimension, and the
        // tests expect them as the members that new or column dimensions default to.
        save("epm_accountmembertree", "model", model, "number", "ANone", "name", "No account");
        save("epm_currencymembertree", "model", model, "number", "CNY", "name", "Yuan");
        save("epm_metricmembertree", "model", model, "number", "Money", "name", "Money");
        // Unlike the other member rows, this one names its dimension, pointing it at Customer.
        save("epm_userdefinedmembertree", "model", model, "dimension", customer, "number", "CUNone", "name", "No customer");
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("eb_dataset");
        ds.set("model", model);
        ds.set("number", number + "_DS");
        // Currency and Metric are left out, so only Entity, Account and Customer are dataset
        // dimensions.
        for (long d : new long[]{entity, account, customer}) {
            ds.getDynamicObjectCollection("datasetdim").addNew().set("fbasedataid", d);
        }
        SaveServiceHelper.save(new DynamicObject[]{ds});
        // Callers index the result as ids[0] model, ids[1] dataset, ids[2] member E1.
        return new long[]{model, ds.getLong("id"), e1};
    }

    /**
     * Every config starts with the name old name, so a test can see whether the service overwrites
     * it.
     */
    private static TempDimConfig config(String dim, String panel, String memberId) {
        TempDimConfig c = new TempDimConfig();
        c.setDimensionNumber(dim);
        c.setPanel(panel);
        c.setMemberId(memberId);
        c.setName("old name");
        return c;
    }

    @Test
    void datasetDimensionsNewToTheTemplateAreHiddenOnTheirNoneMember() {
        long[] ids = model("ADA_B6A");
        DimFlexInfo flex = new DimFlexInfo();
        // Only Entity is configured, hidden on E1; Account and Customer are in the dataset but not
        // in the layout.
        flex.addDimConfig(config("Entity", "hidedim", String.valueOf(ids[2])));

        // Arguments are the layout, the model id and the dataset id.
        ApplyTemplateDimAreaCfgService.getInstance().checkAndSetNewDims(flex, ids[0], ids[1]);

        // Currency and Metric are not added because they lie outside the dataset.
        assertEquals(new LinkedHashSet<>(Arrays.asList("Entity", "Account", "Customer")), flex.getAllDims());
        // The existing Entity config is refreshed: the name comes from member E1 and the flag from
        // the dimension name, Entity dim.
        assertEquals("Org One", flex.getDimConfig("Entity").getName());
        assertEquals("Entity dim", flex.getDimConfig("Entity").getFlag());
        TempDimConfig account = flex.getDimConfig("Account");
        // A newly added dimension sits on its single member, ANone here, in the hidedim panel.
        assertEquals("ANone", account.getMemberNumber());
        assertEquals("No account", account.getName());
        assertEquals("hidedim", account.getPanel());
        assertEquals("CUNone", flex.getDimConfig("Customer").getMemberNumber());
        // The sign records which member tree the member came from.
        assertEquals("epm_userdefinedmembertree", flex.getDimConfig("Customer").getSign());
        // All three dataset dimensions end up hidden: Entity by its own config, the two added ones
        // by default.
        assertEquals(3, flex.getHideDims().size());
    }

    @Test
    void basicSettingsAndTheTemplatesDataTableAreDeletedTogether() {
        long template = 8_520_001L;
        ApplyTemplateDimAreaCfgService service = ApplyTemplateDimAreaCfgService.getInstance();
        assertFalse(service.checkExistBasicSettingData(template));
        // The data table is created directly, and its name is registered in the table config row,
        // so the delete has a real table to drop.
        DB.execute(DBRoute.of("epm"), "create table t_eb_apt_8520001 (fid bigint)");
        save("eb_applytemplate_tablecfg", "applytemplateid", template, "tablename", "t_eb_apt_8520001");
        save("eb_applytemplate_dimcfg", "applytemplateid", template);
        save("eb_applytemplate_colcfg", "applytemplateid", template, "colkey", "h_1");
        // This row belongs to the next template id and must survive the delete.
        save("eb_applytemplate_colcfg", "applytemplateid", template + 1, "colkey", "h_1");
        assertTrue(service.checkExistBasicSettingData(template));

        service.deleteBasicSettingData(template);

        assertFalse(service.checkExistBasicSettingData(template));
        assertTrue(service.checkExistBasicSettingData(template + 1));
        // Querying the dropped table must fail, which shows the delete removes the table and not
        // only the config rows.
        assertThrows(RuntimeException.class, () -> DB.execute(DBRoute.of("epm"), "select fid from t_eb_apt_8520001"));
    }

    @Test
    void defaultColumnsAreRowDimensionsThenOneDataColumnOnDefaultMembers() {
        long[] ids = model("ADA_B6B");
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(ids[0]);
        DimFlexInfo flex = new DimFlexInfo();
        // Row dimensions go in as an unordered set, yet the columns must come out Entity then
        // Account, so the order does not follow the set's own order.
        flex.setRowDims(new HashSet<>(Arrays.asList("Account", "Entity")));
        Map<String, TempDimConfig> colDims = new LinkedHashMap<>();
        // Unknown is not a dimension of the model and adds no data-map entry.
        for (String d : new String[]{"Currency", "Metric", "Customer", "Unknown"}) {
            colDims.put(d, config(d, "coldim", null));
        }
        flex.setColDimConfig(colDims);
        // The service adds every generated column key to this set.
        Set<String> keys = new HashSet<>();

        // Arguments are the model cache, the dataset id, the layout, the key prefix h, and the key
        // set.
        List<BaseColumn> columns = ApplyTemplateDimAreaCfgService.getInstance()
                .getDefaultMainFormColumns(cache, ids[1], flex, "h", keys);

        // Two row-dimension columns plus one data column that covers all column dimensions.
        assertEquals(3, columns.size());
        assertEquals("Entity", ((RowDimensionColumn) columns.get(0)).getDimNumber());
        assertEquals("Account", ((RowDimensionColumn) columns.get(1)).getDimNumber());
        // A row column's business model id is the dataset id passed in.
        assertEquals(ids[1], (long) ((RowDimensionColumn) columns.get(1)).getBussinessModelId());
        List<String> members = new ArrayList<>();
        for (DataMapDimension m : ((DimensionDataColumn) columns.get(2)).getDataMapDimensions()) {
            members.add(m.getDimNum() + "=" + m.getMembNum());
        }
        // Each column dimension with no member set is filled with its dimension's member, in the
        // insertion order of colDims.
        assertEquals(Arrays.asList("Currency=CNY", "Metric=Money", "Customer=CUNone"), members);
        // Sorts run 1, 2, 3 in column order, and every key starts with the prefix h_.
        for (int i = 0; i < 3; i++) {
            assertEquals(i + 1, columns.get(i).getSort());
            assertTrue(columns.get(i).getKey().startsWith("h_"), columns.get(i).getKey());
        }
        assertEquals(3, keys.size());
    }
}
