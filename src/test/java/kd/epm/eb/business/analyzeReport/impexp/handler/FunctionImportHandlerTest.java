package kd.epm.eb.business.analyzeReport.impexp.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;

/** R6: an imported ranking function is saved with its shown member indicator pointed at the target model's object. */
class FunctionImportHandlerTest {

    @Test
    void theFunctionIsSavedWithTheTargetIndicatorIdAndItsShownFields() {
        long model = save("epm_model", "number", "FIH_R6", "shownumber", "FIH_R6", "name", "FIH_R6").getLong("id");
        long biz = save("eb_businessmodel", "model", model, "number", "FIH_BM", "name", "FIH_BM").getLong("id");
        DynamicObject entity = save("epm_dimension", "model", model, "number", "Entity", "name", "Entity", "dseq", 1);
        save("epm_entitymembertree", "model", model, "dimension", entity.getLong("id"), "number", "E1", "name", "E1", "isleaf", true);
        DynamicObject comb = BusinessDataServiceHelper.newDynamicObject("eb_dimcombinationentity");
        Object[] kv = {"model", model, "bizmodel", biz, "number", "C_ONE", "name", "Comb one", "dimgrouptype", "1",
                "metricdatatype", "1", "reffunctiondimnums", "Entity"};
        for (int i = 0; i < kv.length; i += 2) {
            comb.set((String) kv[i], kv[i + 1]);
        }
        DynamicObject er = comb.getDynamicObjectCollection("memberentry").addNew();
        er.set("dimension", entity);
        er.set("dimmembertype", "3");
        SaveServiceHelper.save(new DynamicObject[]{comb});

        String steps = "{\"memberfilter\":{\"memberRanges\":[{\"dimNum\":\"Entity\",\"memberInfoList\":[{\"membNum\":\"E1\"}]}]},"
                + "\"sortway\":{\"sortWay\":\"desc\"},"
                + "\"showlayout\":{\"showAmount\":500,\"fieldLayoutList\":[{\"fieldType\":\"dimension\",\"showField\":\"Entity\"},"
                + "{\"fieldType\":\"dimgroup\",\"showField\":\"C_ONE\",\"title\":\"Amount\"}]}}";
        // the same function in the source business model
        save(VariableTypeEnum.Function.getMetadata(), "model", model, "bizmodel", biz + 1, "number", "F_ONE", "name", "Source", "allstepdata_tag", steps);
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row("F_ONE", steps));
        rows.add(row("F_BAD", steps.replace("C_ONE", "C_NONE")));
        FunctionImportHandler handler = new FunctionImportHandler();
        handler.init(model, biz, VariableTypeEnum.Function, false);
        assertEquals(1, handler.importData(rows), handler.getErrorLogs().toString());
        assertEquals(1, handler.getErrorLogs().size());
        assertTrue(handler.getErrorLogs().get(0).contains("C_NONE"), handler.getErrorLogs().get(0));
        DynamicObject back = BusinessDataServiceHelper.loadSingle(VariableTypeEnum.Function.getMetadata(),
                new QFilter[]{new QFilter("bizmodel", "=", biz), new QFilter("number", "=", "F_ONE")});
        JSONObject show = JSON.parseObject(back.getString("allstepdata_tag")).getJSONObject("showlayout");
        assertEquals(100, show.getIntValue("showAmount"));
        assertEquals(String.valueOf(comb.getLong("id")), show.getJSONArray("fieldLayoutList").getJSONObject(1).getString("showField"));
        assertEquals("Entity,Amount", back.getString("showfields"));
        assertEquals("Entity", back.getString("reffunctiondimnums"));
    }

    private static Map<String, Object> row(String number, String steps) {
        Map<String, Object> row = new HashMap<>();
        row.put("number", number);
        row.put("name", number);
        row.put("allstepdata_tag", steps);
        return row;
    }
}
