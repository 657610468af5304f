/*
 * Feeds CombinationImportHandler three rows that must each fail: an empty name, a number
 * containing @, and C_OLD, a number already saved for the same model and business model.
 * importData returns the count saved, here 0. getErrorLogs holds one message for each row, in
 * input order, and each message names the row's number. The final query finds only the earlier
 * C_OLD record.
 */
package kd.epm.eb.business.analyzeReport.impexp.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;

/** Imported member indicators are refused, one error a row, for a missing name, a reserved character or an existing number not to be replaced. */
class CombinationImportHandlerTest {

    /**
     * Builds a row with an empty member entry list and a fixed group type, so the number and the
     * name are the only fields that vary between rows.
     */
    private static Map<String, Object> row(String number, String name) {
        Map<String, Object> row = new HashMap<>();
        row.put("number", number);
        row.put("name", name);
        row.put("dimgrouptype", DimGroupTypeEnum.NUMBER.getIndex());
        row.put("memberentry", new ArrayList<>());
        return row;
    }

    @Test
    void badRowsAreLoggedAndNothingIsSaved() {
        long model = save("epm_model", "number", "CIH_R6", "shownumber", "CIH_R6", "name", "CIH_R6").getLong("id");
        long biz = save("eb_businessmodel", "model", model, "number", "CIH_BM", "name", "CIH_BM").getLong("id");
        save("eb_dimcombinationentity", "model", model, "bizmodel", biz, "number", "C_OLD", "name", "Old");
        CombinationImportHandler handler = new CombinationImportHandler();
        handler.init(model, biz, VariableTypeEnum.Combination, false);
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row("C_NONAME", ""));
        rows.add(row("C@1", "At sign"));
        rows.add(row("C_OLD", "Old again"));

        assertEquals(0, handler.importData(rows));

        List<String> errors = handler.getErrorLogs();
        assertEquals(3, errors.size(), errors.toString());
        assertTrue(errors.get(0).contains("C_NONAME"), errors.get(0));
        assertTrue(errors.get(1).contains("C@1"), errors.get(1));
        assertTrue(errors.get(2).contains("C_OLD"), errors.get(2));
        // A single record for the model means nothing new was saved beside C_OLD.
        assertEquals(1, QueryServiceHelper.query("eb_dimcombinationentity", "id",
                new QFilter[]{new QFilter("model", "=", model)}).size());
    }
}
