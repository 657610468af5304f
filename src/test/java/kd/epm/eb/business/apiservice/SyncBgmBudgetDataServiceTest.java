/*
 * Tests SyncBgmBudgetDataService against a dataset named by bizModelNumber. It reads stored values
 * back with OlapManager.readDetail through the cell helper. The test checks the per-row errors for
 * an account from another dataset and for a row missing Entity. It also checks that syncActualData
 * adds to a stored value while syncData replaces it, and that an unknown dataset number is
 * refused.
 */
package kd.epm.eb.business.apiservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.olap.service.OlapManager;

class SyncBgmBudgetDataServiceTest {

    /**
     * Reads the detail rows for one Entity and Account pair and returns the first column of the
     * first row as a BigDecimal, or null when nothing is stored.
     */
    private static BigDecimal cell(long model, long dataset, String entity, String account) {
        Map<String, List<String>> filter = new HashMap<>();
        filter.put("Entity", Collections.singletonList(entity));
        filter.put("Account", Collections.singletonList(account));
        List<Object[]> rows = OlapManager.getInstance().readDetail(model, dataset, new String[]{"Entity", "Account"}, filter, null);
        return rows.isEmpty() ? null : new BigDecimal(String.valueOf(rows.get(0)[0]));
    }

    @Test
    void rowsGoToTheDatasetOfTheBusinessModelAndForeignAccountsAreRefused() {
        long model = save("epm_model", "number", "SBG_P2", "name", "SBG_P2").getLong("id");
        long entity = save("epm_dimension", "model", model, "number", "Entity", "name", "Entity", "dseq", 1).getLong("id");
        long account = save("epm_dimension", "model", model, "number", "Account", "name", "Account", "dseq", 2).getLong("id");
        save("epm_dimension", "model", model, "number", "Version", "name", "Version", "dseq", 3);
        // Built directly so that its datasetdim collection can list the Entity and Account
        // dimension ids.
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("eb_dataset");
        ds.set("model", model);
        ds.set("number", "DS_P2");
        ds.set("name", "DS_P2");
        ds.getDynamicObjectCollection("datasetdim").addNew().set("fbasedataid", entity);
        ds.getDynamicObjectCollection("datasetdim").addNew().set("fbasedataid", account);
        SaveServiceHelper.save(new DynamicObject[]{ds});
        long dataset = ds.getLong("id");
        save("epm_entitymembertree", "model", model, "number", "E1", "name", "E1");
        // A1 belongs to this dataset; A9 points at a different dataset id, dataset + 1.
        save("epm_accountmembertree", "model", model, "number", "A1", "name", "A1", "dataset", dataset);
        save("epm_accountmembertree", "model", model, "number", "A9", "name", "A9", "dataset", dataset + 1);

        SyncBgmBudgetDataService service = SyncBgmBudgetDataService.getInstance();
        // Three rows: a valid one, one with A9 from another dataset, and one with no Entity.
        List<?> errors = service.syncData("{\"modelNumber\":\"SBG_P2\",\"bizModelNumber\":\"DS_P2\",\"datas\":["
                + "{\"Entity\":\"E1\",\"Account\":\"A1\",\"value\":\"7\"},"
                + "{\"Entity\":\"E1\",\"Account\":\"A9\",\"value\":\"1\"},"
                + "{\"Account\":\"A1\",\"value\":\"1\"}]}");

        List<String> messages = new ArrayList<>();
        errors.forEach(e -> messages.add(String.valueOf(((Map<?, ?>) e).get("errMsg"))));
        // Two errors come back, in row order (A9 first, then the missing Entity), while the valid
        // row is still stored as 7.
        assertEquals(2, messages.size());
        assertTrue(messages.get(0).contains("A9"), messages.get(0));
        assertTrue(messages.get(1).contains("Entity"), messages.get(1));
        // compareTo is used so that a stored 7 with a different scale still counts as equal.
        assertEquals(0, new BigDecimal("7").compareTo(cell(model, dataset, "E1", "A1")));

        String three = "{\"modelNumber\":\"SBG_P2\",\"bizModelNumber\":\"DS_P2\",\"datas\":[{\"Entity\":\"E1\",\"Account\":\"A1\",\"value\":\"3\"}]}";
        // Adds 3 to the stored 7, giving 10; the syncData call after it overwrites the cell with
        // 3.
        service.syncActualData(three);
        assertEquals(0, new BigDecimal("10").compareTo(cell(model, dataset, "E1", "A1")));
        service.syncData(three);
        assertEquals(0, new BigDecimal("3").compareTo(cell(model, dataset, "E1", "A1")));

        // An unknown dataset number throws instead of returning row errors.
        assertThrows(KDBizException.class, () -> service.syncData(
                "{\"modelNumber\":\"SBG_P2\",\"bizModelNumber\":\"NO_DS\",\"datas\":[{\"Entity\":\"E1\",\"value\":\"1\"}]}"));
    }
}
