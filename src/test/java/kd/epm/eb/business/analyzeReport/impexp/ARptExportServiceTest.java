package kd.epm.eb.business.analyzeReport.impexp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** R6: the variables of one business model are exported to one JSON download, by variable type. */
class ARptExportServiceTest {

    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    @Test
    void theVariablesOfTheBusinessModelAreDownloadedAsJson() throws Exception {
        long model = save("epm_model", "number", "ARE_R6", "shownumber", "ARE_R6", "name", "ARE_R6").getLong("id");
        long biz = save("eb_businessmodel", "model", model, "number", "BM1", "name", "Biz one").getLong("id");
        save("eb_dimensionparameter", "model", model, "bizmodel", biz, "number", "P_LAST", "name", "Last month", "offset", "-1");
        save("eb_dimensionparameter", "model", model, "bizmodel", biz + 1, "number", "P_OTHER", "name", "Other", "offset", "1");
        save("eb_dimcombinationentity", "model", model, "bizmodel", biz, "number", "C_ONE", "name", "Comb one");
        FormView view = new FormView(null, null);

        ARptExportService.getInstance().exportVar(view, model, biz);

        List<Map<String, Object>> actions = view.getService(IClientViewProxy.class).getActions();
        assertEquals(1, actions.size());
        assertEquals("download", actions.get(0).get("action"));
        JSONObject all;
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream((String) actions.get(0).get("param"))) {
            all = JSON.parseObject(IOUtils.toString(in, "UTF-8"));
        }
        assertEquals("ARE_R6", all.getString("model"));
        assertEquals("BM1", all.getString("bizModel"));
        JSONArray params = all.getJSONArray("Parameter");
        assertEquals(1, params.size());
        assertEquals("P_LAST", params.getJSONObject(0).getString("number"));
        assertEquals("-1", params.getJSONObject(0).getString("offset"));
        assertEquals("C_ONE", all.getJSONArray("Combination").getJSONObject(0).getString("number"));
        assertTrue(all.getJSONArray("Condition").isEmpty());
        assertTrue(all.getJSONArray("Function").isEmpty());
    }
}
