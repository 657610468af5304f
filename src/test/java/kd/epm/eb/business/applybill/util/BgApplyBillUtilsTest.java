/*
 * Tests reading dataset values for a bill. A model with Entity, Account and Metric is bound to a
 * dataset, and three amounts are loaded through the sync service. queryOlapData is then given
 * member numbers per dimension and returns values keyed by MembersKey.
 */
package kd.epm.eb.business.applybill.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static kd.epm.eb.TestStore.save;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.apiservice.SyncBgmBudgetDataService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.MembersKey;

class BgApplyBillUtilsTest {

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    void billDataIsReadFromTheDatasetByMemberKeyWithoutZeroCells() {
        long model = save("epm_model", "number", "BAU_B1", "name", "BAU_B1").getLong("id");
        String[] dims = {"Entity", "Account", "Metric"};
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("eb_dataset");
        ds.set("model", model);
        ds.set("number", "BAU_DS");
        // Dimensions get dseq 1 to 3 and join the dataset in that order, which is the order of the
        // members after the leading null in the expected key.
        for (int i = 0; i < dims.length; i++) {
            long dim = save("epm_dimension", "model", model, "number", dims[i], "name", dims[i], "dseq", i + 1).getLong("id");
            ds.getDynamicObjectCollection("datasetdim").addNew().set("fbasedataid", dim);
        }
        SaveServiceHelper.save(new DynamicObject[]{ds});
        long dataset = ds.getLong("id");
        save("epm_entitymembertree", "model", model, "number", "E1", "name", "E1");
        for (String a : new String[]{"A1", "A2", "A3"}) {
            save("epm_accountmembertree", "model", model, "number", a, "name", a, "dataset", dataset);
        }
        save("epm_metricmembertree", "model", model, "number", "Money", "name", "Money", "datatype", "1");
        // A2 is stored as 0 and A3 as 7.5 so the result can show zero cells dropped and unasked
        // members left out.
        SyncBgmBudgetDataService.getInstance().syncData("{\"modelNumber\":\"BAU_B1\",\"bizModelNumber\":\"BAU_DS\",\"datas\":["
                + "{\"Entity\":\"E1\",\"Account\":\"A1\",\"Metric\":\"Money\",\"value\":\"120\"},"
                + "{\"Entity\":\"E1\",\"Account\":\"A2\",\"Metric\":\"Money\",\"value\":\"0\"},"
                + "{\"Entity\":\"E1\",\"Account\":\"A3\",\"Metric\":\"Money\",\"value\":\"7.5\"}]}");
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(model);
        Map<String, Set<String>> members = new HashMap<>();
        members.put("Entity", set("E1"));
        members.put("Account", set("A1", "A2"));
        members.put("Metric", set("Money"));

        Map<MembersKey, Object> data = BgApplyBillUtils.getInstance().queryOlapData(cache, model, dataset, members, false, 0L);

        // One entry: A2 is asked for but is 0, and A3 holds 7.5 but is not asked for.
        assertEquals(1, data.size(), data.toString());
        // The key's first slot is null and the remaining slots hold member numbers, not ids.
        Object value = data.get(new MembersKey(new Object[]{null, "E1", "A1", "Money"}));
        assertEquals(0, new BigDecimal("120").compareTo(new BigDecimal(String.valueOf(value))));
        // A null member map returns null rather than an empty map.
        assertNull(BgApplyBillUtils.getInstance().queryOlapData(cache, model, dataset, null, false, 0L));
    }
}
