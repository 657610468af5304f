/*
 * Tests SyncBudgetDataService on models set up by the model helper and reads the results through
 * SyncQueryDataService.query. The tests cover per-row errors, actual data that adds up across rows
 * and calls, budget data that replaces the stored value, empty batches and unknown models. They
 * also check that getDimensionInfo lists only Entity and Account.
 */
package kd.epm.eb.business.apiservice;

import static kd.epm.eb.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class SyncBudgetDataServiceTest {

    /** A model with Entity (E1), Account (A1, A2), Scenario and Process dimensions. */
    private static void model(String number) {
        // Dimensions get dseq values 1 to 4 in array order.
        long model = save("epm_model", "number", number, "name", number).getLong("id");
        String[] dims = {"Entity", "Account", "Scenario", "Process"};
        for (int i = 0; i < dims.length; i++) {
            save("epm_dimension", "model", model, "number", dims[i], "name", dims[i], "dseq", i + 1);
        }
        save("epm_entitymembertree", "model", model, "number", "E1", "name", "E1");
        save("epm_accountmembertree", "model", model, "number", "A1", "name", "A1");
        save("epm_accountmembertree", "model", model, "number", "A2", "name", "A2");
    }

    /**
     * Queries E1 and one account and parses the first row's value, or returns null when no row
     * comes back.
     */
    private static BigDecimal queried(String model, String account) {
        List<Map<String, String>> rows = SyncQueryDataService.getInstance().query("{\"modelNumber\":\"" + model
                + "\",\"queryInfo\":{\"Entity\":[\"E1\"],\"Account\":[\"" + account + "\"]}}");
        return rows.isEmpty() ? null : new BigDecimal(rows.get(0).get("value"));
    }

    @Test
    void budgetRowsAreWrittenForTheQueryBadRowsReturnedAndActualDataAddedUp() {
        model("SBD_P1A");
        SyncBudgetDataService service = SyncBudgetDataService.getInstance();
        // Four rows: a valid one, an unknown account NOPE, one with no Account, and a non-numeric
        // value "x".
        List<?> errors = service.syncData("{\"modelNumber\":\"SBD_P1A\",\"datas\":["
                + "{\"Entity\":\"E1\",\"Account\":\"A1\",\"value\":\"10\"},"
                + "{\"Entity\":\"E1\",\"Account\":\"NOPE\",\"value\":\"5\"},"
                + "{\"Entity\":\"E1\",\"value\":\"1\"},"
                + "{\"Entity\":\"E1\",\"Account\":\"A2\",\"value\":\"x\"}]}");
        // One error for each bad row. The first two messages come in input order, so they name
        // NOPE and then Account.
        assertEquals(3, errors.size());
        List<String> messages = new ArrayList<>();
        for (Object e : errors) {
            messages.add(String.valueOf(((Map<?, ?>) e).get("errMsg")));
        }
        assertTrue(messages.get(0).contains("NOPE"), messages.get(0));
        assertTrue(messages.get(1).contains("Account"), messages.get(1));

        // Each row also names the Scenario member "Other", which the model helper never saves, yet
        // the first call below returns no errors.
        String row = "{\"Entity\":\"E1\",\"Account\":\"A2\",\"Scenario\":\"Other\",\"value\":\"%s\"}";
        String actual = "{\"modelNumber\":\"SBD_P1A\",\"datas\":[" + String.format(row, "25") + "," + String.format(row, "5") + "]}";
        assertTrue(service.syncActualData(actual).isEmpty());
        // Each call adds both rows, 25 + 5 = 30, so two calls give 60.
        service.syncActualData(actual);
        assertEquals(0, new BigDecimal("60").compareTo(queried("SBD_P1A", "A2")));

        // budget data synced in is read by the query, and a second sync replaces it
        assertEquals(0, new BigDecimal("10").compareTo(queried("SBD_P1A", "A1")));
        service.syncData("{\"modelNumber\":\"SBD_P1A\",\"datas\":[{\"Entity\":\"E1\",\"Account\":\"A1\",\"value\":\"4\"}]}");
        assertEquals(0, new BigDecimal("4").compareTo(queried("SBD_P1A", "A1")));
    }

    @Test
    void emptyBatchesDoNothingAndUnknownModelsAreRefused() {
        SyncBudgetDataService service = SyncBudgetDataService.getInstance();
        // An empty batch returns no errors even for the unknown model SBD_NONE, while the same
        // model with one row throws.
        assertTrue(service.syncData("{\"modelNumber\":\"SBD_NONE\",\"datas\":[]}").isEmpty());
        assertThrows(KDBizException.class, () -> service.syncData(
                "{\"modelNumber\":\"SBD_NONE\",\"datas\":[{\"Entity\":\"E1\",\"value\":\"1\"}]}"));
        model("SBD_P1B");
        List<String> dims = new ArrayList<>();
        service.getDimensionInfo("{\"modelNumber\":\"SBD_P1B\"}").forEach(d -> dims.add(d.getDimensionNumber()));
        // The model has four dimensions, but only Entity and Account are returned, in dseq order.
        assertEquals(java.util.Arrays.asList("Entity", "Account"), dims);
    }
}
