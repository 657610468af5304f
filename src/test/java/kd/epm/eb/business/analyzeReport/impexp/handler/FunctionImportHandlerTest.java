/*
 * Exports two ranking functions from business model FIH_SRC and imports them into FIH_BM of the
 * same model. Both business models hold a combination numbered C_ONE. A function's step JSON
 * refers to the source combination by id in its sort and its field layout, and the import must
 * point those references at the target's C_ONE. F_BAD's member filter names E9, which has no
 * member record, so one row is saved and one error naming E9 is logged.
 */
package kd.epm.eb.business.analyzeReport.impexp.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.impexp.ARptExportService;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;

/** A ranking function exported from one business model is imported into another, its indicators pointed at the target's. */
class FunctionImportHandlerTest {

    /**
     * Set by the test before comb is called, because comb reads it.
     */
    private long model;

    /**
     * Saves combination C_ONE under the given business model, with one Entity entry that has no
     * member and reffunctiondimnums set to Entity. It is called once for each business model,
     * giving source and target a combination with the same number but different ids.
     */
    private DynamicObject comb(long biz, DynamicObject entity) {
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
        return comb;
    }

    @Test
    void theExportedFunctionIsImportedWithTheTargetIndicators() throws Exception {
        model = save("epm_model", "number", "FIH_R6", "shownumber", "FIH_R6", "name", "FIH_R6").getLong("id");
        long source = save("eb_businessmodel", "model", model, "number", "FIH_SRC", "name", "FIH_SRC").getLong("id");
        long biz = save("eb_businessmodel", "model", model, "number", "FIH_BM", "name", "FIH_BM").getLong("id");
        DynamicObject entity = save("epm_dimension", "model", model, "number", "Entity", "name", "Entity", "dseq", 1);
        save("epm_entitymembertree", "model", model, "dimension", entity.getLong("id"), "number", "E1", "name", "E1", "isleaf", true);
        long sourceComb = comb(source, entity).getLong("id");
        long comb = comb(biz, entity).getLong("id");
        // Step data: filter Entity to E1, sort descending by the source combination's id, and show
        // up to 500 rows laid out as the Entity dimension and then the combination titled Amount.
        String steps = "{\"memberfilter\":{\"memberRanges\":[{\"dimNum\":\"Entity\",\"memberInfoList\":[{\"membNum\":\"E1\"}]}]},"
                + "\"sortway\":{\"sortWay\":\"desc\",\"sortAccord\":" + sourceComb + "},"
                + "\"showlayout\":{\"showAmount\":500,\"fieldLayoutList\":[{\"fieldType\":\"dimension\",\"showField\":\"Entity\"},"
                + "{\"fieldType\":\"dimgroup\",\"showField\":\"" + sourceComb + "\",\"title\":\"Amount\"}]}}";
        save(VariableTypeEnum.Function.getMetadata(), "model", model, "bizmodel", source, "number", "F_ONE", "name", "Top", "allstepdata_tag", steps);
        save(VariableTypeEnum.Function.getMetadata(), "model", model, "bizmodel", source, "number", "F_BAD", "name", "Bad",
                "allstepdata_tag", steps.replace("E1", "E9"));
        FormView view = new FormView(null, null);
        // Exported from the source business model; only the Function array of the file is kept.
        ARptExportService.getInstance().exportVar(view, model, source);
        JSONArray exported;
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(
                (String) view.getService(IClientViewProxy.class).getActions().get(0).get("param"))) {
            exported = JSON.parseObject(IOUtils.toString(in, "UTF-8")).getJSONArray("Function");
        }

        FunctionImportHandler handler = new FunctionImportHandler();
        handler.init(model, biz, VariableTypeEnum.Function, false);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rows = (List<Map<String, Object>>) (List<?>) exported;
        // One of the two rows is saved.
        assertEquals(1, handler.importData(rows), handler.getErrorLogs().toString());
        assertEquals(1, handler.getErrorLogs().size());
        assertTrue(handler.getErrorLogs().get(0).contains("E9"), handler.getErrorLogs().get(0));
        DynamicObject back = BusinessDataServiceHelper.loadSingle(VariableTypeEnum.Function.getMetadata(),
                new QFilter[]{new QFilter("bizmodel", "=", biz), new QFilter("number", "=", "F_ONE")});
        JSONObject saved = JSON.parseObject(back.getString("allstepdata_tag"));
        // The sort key now holds the target combination's id instead of sourceComb.
        assertEquals(comb, saved.getJSONObject("sortway").getLongValue("sortAccord"));
        JSONObject show = saved.getJSONObject("showlayout");
        // The exported 500 comes back as 100.
        assertEquals(100, show.getIntValue("showAmount"));
        assertEquals(String.valueOf(comb), show.getJSONArray("fieldLayoutList").getJSONObject(1).getString("showField"));
        // showfields lists the layout in order, with the dimension number Entity and then the
        // combination field's title Amount, joined by a comma.
        assertEquals("Entity,Amount", back.getString("showfields"));
        assertEquals("Entity", back.getString("reffunctiondimnums"));
    }
}
