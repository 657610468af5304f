/*
 * Tests the synchronous cube query service end to end. Each test registers a model with four
 * ordered dimensions and writes cells directly into the cube named after that model. It then
 * passes a JSON request holding a model number and a map from dimension to asked members. Returned
 * rows map each dimension number to its member and carry the amount as text under "value". The
 * first test shows which scenario and process a query reads; the second covers refusals for a
 * missing dimension, an unknown model and an oversized request.
 */
package kd.epm.eb.business.apiservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapCube;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SyncQueryDataServiceTest {

    /**
     * Dimension numbers in the order their dseq values are given, 1 to 4; cell() keys members by
     * these same names.
     */
    private static final String[] DIMS = {"Entity", "Account", "Scenario", "Process"};

    /**
     * Saves the model before its dimensions because each dimension row stores the model's id; dseq
     * is i + 1, so Entity gets 1 and Process gets 4.
     */
    private static void model(String number) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epm_model");
        model.set("number", number);
        model.set("name", number);
        SaveServiceHelper.save(new DynamicObject[]{model});
        for (int i = 0; i < DIMS.length; i++) {
            DynamicObject dim = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
            dim.set("model", model.getLong("id"));
            dim.set("number", DIMS[i]);
            dim.set("name", DIMS[i]);
            dim.set("dseq", i + 1);
            SaveServiceHelper.save(new DynamicObject[]{dim});
        }
    }

    /**
     * Writes one amount into the cube named by cube. The LinkedHashMap keeps members in DIMS
     * order. The string is turned into a BigDecimal before the save call, so a non-numeric value
     * throws NumberFormatException and nothing is written.
     */
    private static void cell(String cube, String entity, String account, String scenario, String process, String value) {
        Map<String, String> members = new LinkedHashMap<>();
        members.put("Entity", entity);
        members.put("Account", account);
        members.put("Scenario", scenario);
        members.put("Process", process);
        OlapCube.get(cube).save(members, "fmoney", new BigDecimal(value), false);
    }

    @Test
    void queriesTheAskedMembersOfTheReportScenarioAndProcess() {
        model("SQD_P3A");
        cell("SQD_P3A", "E1", "A1", "NoScenario", "IRpt", "100");
        cell("SQD_P3A", "E1", "A2", "NoScenario", "IRpt", "50");
        cell("SQD_P3A", "E2", "A1", "NoScenario", "IRpt", "7");
        cell("SQD_P3A", "E1", "A1", "NoScenario", "EIRpt", "999");
        cell("SQD_P3A", "E1", "A1", "S2", "IRpt", "888");

        // Asks for Process EIRpt, yet the expected rows below are E1's two NoScenario/IRpt cells.
        // The 999 EIRpt cell, the 888 S2 cell and the unasked E2 cell must all stay out.
        List<Map<String, String>> rows = SyncQueryDataService.getInstance().query(
                "{\"modelNumber\":\"SQD_P3A\",\"queryInfo\":{\"Entity\":[\"E1\"],\"Account\":[\"A1\",\"A2\"],\"Process\":[\"EIRpt\"]}}");

        assertEquals(2, rows.size());
        Map<String, String> byAccount = new LinkedHashMap<>();
        for (Map<String, String> row : rows) {
            assertEquals("E1", row.get("Entity"));
            assertEquals("NoScenario", row.get("Scenario"));
            assertEquals("IRpt", row.get("Process"));
            byAccount.put(row.get("Account"), row.get("value"));
        }
        // compareTo rather than equals, so a returned "100.00" still matches 100 despite its
        // different scale.
        assertEquals(0, new BigDecimal("100").compareTo(new BigDecimal(byAccount.get("A1"))));
        assertEquals(0, new BigDecimal("50").compareTo(new BigDecimal(byAccount.get("A2"))));
    }

    @Test
    void refusesMissingMembersUnknownModelsAndMoreThanTenThousandCells() {
        model("SQD_P3B");
        SyncQueryDataService service = SyncQueryDataService.getInstance();
        // Only Entity is given, and the message must name the missing Account dimension.
        KDBizException noMembers = assertThrows(KDBizException.class,
                () -> service.query("{\"modelNumber\":\"SQD_P3B\",\"queryInfo\":{\"Entity\":[\"E1\"]}}"));
        assertTrue(noMembers.getMessage().contains("Account"), noMembers.getMessage());
        // SQD_NONE was never saved, so the request must be refused.
        assertThrows(KDBizException.class,
                () -> service.query("{\"modelNumber\":\"SQD_NONE\",\"queryInfo\":{\"Entity\":[\"E1\"]}}"));

        // 101 accounts times 100 entities gives 10100 cells, just over the 10000 limit the message
        // must mention.
        StringBuilder accounts = new StringBuilder();
        for (int a = 0; a < 101; a++) {
            accounts.append(a == 0 ? "" : ",").append("\"A").append(a).append('"');
            for (int e = 0; e < 100; e++) {
                cell("SQD_P3B", "E" + e, "A" + a, "NoScenario", "IRpt", "1");
            }
        }
        StringBuilder entities = new StringBuilder();
        for (int e = 0; e < 100; e++) {
            entities.append(e == 0 ? "" : ",").append("\"E").append(e).append('"');
        }
        String json = "{\"modelNumber\":\"SQD_P3B\",\"queryInfo\":{\"Entity\":[" + entities + "],\"Account\":[" + accounts + "]}}";
        KDBizException tooMany = assertThrows(KDBizException.class, () -> service.query(json));
        assertTrue(tooMany.getMessage().contains("10000"), tooMany.getMessage());
    }
}
