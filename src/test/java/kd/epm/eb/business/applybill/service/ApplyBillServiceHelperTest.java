/*
 * Tests that the apply bill helper fills a bill's entry rows from a dataset. The test builds a
 * model, a three-dimension dataset and its members, and loads three amounts through the budget
 * data sync service. It then describes the bill with an entry template config: two row dimension
 * columns and one measure column mapped to the Money metric. The helper takes the model id, that
 * config and the requested rows, and returns one map per resulting row keyed by column key.
 */
package kd.epm.eb.business.applybill.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static kd.epm.eb.TestStore.save;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.apiservice.SyncBgmBudgetDataService;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;

/** Initial values of an apply bill's entry rows are read from the dataset for the rows asked for. */
class ApplyBillServiceHelperTest {

    /**
     * Row dimension column bound to a dimension by number and id; its key is the map key under
     * which the helper returns the member id.
     */
    private static RowDimensionColumn rowDim(String key, String dim, long dimId) {
        RowDimensionColumn c = new RowDimensionColumn();
        c.setKey(key);
        c.setCategory("h");
        c.setDimNumber(dim);
        c.setDimensionId(dimId);
        return c;
    }

    /**
     * One requested bill row, naming its Entity and Account member numbers.
     */
    private static Map<String, String> row(String entity, String account) {
        Map<String, String> row = new HashMap<>();
        row.put("Entity", entity);
        row.put("Account", account);
        return row;
    }

    @Test
    void initialValuesComeFromTheDatasetForTheRequestedNonZeroRows() {
        long model = save("epm_model", "number", "ABS_B2", "name", "ABS_B2").getLong("id");
        String[] dims = {"Entity", "Account", "Metric"};
        long[] dimIds = new long[dims.length];
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("eb_dataset");
        ds.set("model", model);
        ds.set("number", "ABS_DS");
        // Each dimension is saved with dseq i + 1 and added by id to the dataset's datasetdim
        // entries, so the dataset covers Entity, Account and Metric.
        for (int i = 0; i < dims.length; i++) {
            dimIds[i] = save("epm_dimension", "model", model, "number", dims[i], "name", dims[i], "dseq", i + 1).getLong("id");
            ds.getDynamicObjectCollection("datasetdim").addNew().set("fbasedataid", dimIds[i]);
        }
        SaveServiceHelper.save(new DynamicObject[]{ds});
        long dataset = ds.getLong("id");
        long e1 = save("epm_entitymembertree", "model", model, "number", "E1", "name", "E1", "isleaf", true).getLong("id");
        Map<String, Long> accounts = new HashMap<>();
        for (String a : new String[]{"A1", "A2", "A3"}) {
            accounts.put(a, save("epm_accountmembertree", "model", model, "number", a, "name", a, "dataset", dataset,
                    "isleaf", true).getLong("id"));
        }
        long money = save("epm_metricmembertree", "model", model, "number", "Money", "name", "Money", "datatype", "1").getLong("id");
        // A3 is loaded as 0 so the result can show that zero cells are left out.
        SyncBgmBudgetDataService.getInstance().syncData("{\"modelNumber\":\"ABS_B2\",\"bizModelNumber\":\"ABS_DS\",\"datas\":["
                + "{\"Entity\":\"E1\",\"Account\":\"A1\",\"Metric\":\"Money\",\"value\":\"120\"},"
                + "{\"Entity\":\"E1\",\"Account\":\"A2\",\"Metric\":\"Money\",\"value\":\"30\"},"
                + "{\"Entity\":\"E1\",\"Account\":\"A3\",\"Metric\":\"Money\",\"value\":\"0\"}]}");

        // The measure column reads its value at Metric = Money, while Entity and Account come from
        // each requested row; no hidden dimension members are set.
        MeasureColumn amount = new MeasureColumn();
        amount.setKey("amount");
        amount.setCategory("h");
        DataMapDimension onMoney = new DataMapDimension();
        onMoney.setDimensionId(dimIds[2]);
        onMoney.setDimensionRememberId(money);
        amount.setDataMapDimensions(new ArrayList<>(Arrays.asList(onMoney)));
        EntryTemplateConfig config = new EntryTemplateConfig();
        config.setDatasetId(dataset);
        config.setHiddenDimMemMap(new HashMap<String, Long>());
        config.setRowDimNums(Arrays.asList("Entity", "Account"));
        config.setEntryColumns(Arrays.<BaseColumn>asList(rowDim("org", "Entity", dimIds[0]),
                rowDim("acct", "Account", dimIds[1]), amount));

        // A2 holds data but is not one of the bill's rows; A3 is a row without a value
        List<Map<String, Object>> rows = ApplyBillServiceHelper.getInstance().getApplyBillInitData(model, config,
                Arrays.asList(row("E1", "A1"), row("E1", "A3")));

        // Only E1/A1 remains: A2 holds 30 but was not asked for, and A3 was asked for but its cell
        // is 0. Members come back as ids, not numbers.
        assertEquals(1, rows.size(), rows.toString());
        assertEquals(e1, ((Number) rows.get(0).get("org")).longValue());
        assertEquals((long) accounts.get("A1"), ((Number) rows.get(0).get("acct")).longValue());
        assertEquals(0, new BigDecimal("120").compareTo(new BigDecimal(String.valueOf(rows.get(0).get("amount")))));

        // Model id 0 matches no saved model, and the helper must refuse it with a KDBizException.
        assertThrows(KDBizException.class, () -> ApplyBillServiceHelper.getInstance().getApplyBillInitData(0L, config,
                Arrays.asList(row("E1", "A1"))));
    }
}
