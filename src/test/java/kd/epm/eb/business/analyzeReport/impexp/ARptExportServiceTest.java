/*
 * Exports the variables of business model BM1, reads the downloaded JSON back through the temp
 * file cache, then deletes the exported combination and imports it again with
 * CombinationImportHandler. The export writes the model and business model numbers, plus one array
 * for each variable type. Records are written as numbers, so the combination's account becomes A1
 * and its entries name Entity with E1 and BudgetPeriod with the parameter P_LAST. The import
 * resolves those numbers back to the same ids, which closes the round trip.
 */
package kd.epm.eb.business.analyzeReport.impexp;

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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.impexp.handler.CombinationImportHandler;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;

/** The variables of one business model are exported to one JSON download, by variable type, and imported back. */
class ARptExportServiceTest {

    @Test
    void theVariablesOfTheBusinessModelAreDownloadedAsJsonAndImportedBack() throws Exception {
        long model = save("epm_model", "number", "ARE_R6", "shownumber", "ARE_R6", "name", "ARE_R6").getLong("id");
        long biz = save("eb_businessmodel", "model", model, "number", "BM1", "name", "Biz one").getLong("id");
        long ds = save("eb_dataset", "model", model, "number", "ARE_DS", "name", "ARE_DS", "businessmodel", biz).getLong("id");
        DynamicObject entity = save("epm_dimension", "model", model, "number", "Entity", "name", "Entity", "dseq", 1);
        long acc = save("epm_dimension", "model", model, "number", "Account", "name", "Account", "dseq", 2).getLong("id");
        long met = save("epm_dimension", "model", model, "number", "Metric", "name", "Metric", "dseq", 3).getLong("id");
        DynamicObject e1 = save("epm_entitymembertree", "model", model, "dimension", entity.getLong("id"), "number", "E1", "name", "E1", "isleaf", true);
        DynamicObject a1 = save("epm_accountmembertree", "model", model, "dimension", acc, "number", "A1", "name", "A1", "dataset", ds);
        DynamicObject money = save("epm_metricmembertree", "model", model, "dimension", met, "number", "Money", "name", "Money", "datatype", "1");
        DynamicObject period = save("epm_dimension", "model", model, "number", "BudgetPeriod", "name", "BudgetPeriod", "dseq", 4);
        long last = save("eb_dimensionparameter", "model", model, "bizmodel", biz, "dimension", period.getLong("id"),
                "number", "P_LAST", "name", "Last month", "offset", "-1").getLong("id");
        // Saved under biz + 1, a different business model id, so it must be left out of the
        // export.
        save("eb_dimensionparameter", "model", model, "bizmodel", biz + 1, "number", "P_OTHER", "name", "Other", "offset", "1");
        DynamicObject comb = BusinessDataServiceHelper.newDynamicObject("eb_dimcombinationentity");
        // Field and value pairs, set in turn on the combination. The account and the metric are
        // given as whole member objects.
        Object[] kv = {"model", model, "bizmodel", biz, "number", "C_ONE", "name", "Comb one", "dimgrouptype", "1",
                "account", a1, "metric", money, "metricdatatype", "1"};
        for (int i = 0; i < kv.length; i += 2) {
            comb.set((String) kv[i], kv[i + 1]);
        }
        // Each entry records which entity class its member id belongs to. The first points into
        // the entity member tree; the second points at the dimension parameter record rather than
        // at a period member.
        DynamicObject row = comb.getDynamicObjectCollection("memberentry").addNew();
        row.set("dimension", entity);
        row.set("dimmembertype", "1");
        row.set("memberclasstype", "epm_entitymembertree");
        row.set("member", e1.getLong("id"));
        row = comb.getDynamicObjectCollection("memberentry").addNew();
        row.set("dimension", period);
        row.set("dimmembertype", "2");
        row.set("memberclasstype", "eb_dimensionparameter");
        row.set("member", last);
        SaveServiceHelper.save(new DynamicObject[]{comb});
        // Built with null arguments only to collect the client actions that the export issues on
        // it.
        FormView view = new FormView(null, null);

        ARptExportService.getInstance().exportVar(view, model, biz);

        // Exactly one action is expected: a download whose param is the temp file cache key of the
        // JSON file.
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
        // Only P_LAST appears, because the parameter saved under the other business model id is
        // filtered out.
        assertEquals(1, params.size());
        assertEquals("P_LAST", params.getJSONObject(0).getString("number"));
        assertEquals("-1", params.getJSONObject(0).getString("offset"));
        JSONObject c = all.getJSONArray("Combination").getJSONObject(0);
        assertEquals("C_ONE", c.getString("number"));
        assertEquals("A1", c.getString("account"));
        JSONArray exported = c.getJSONArray("memberentry");
        assertEquals("Entity", exported.getJSONObject(0).getString("dimension"));
        assertEquals("E1", exported.getJSONObject(0).getString("member"));
        assertEquals("BudgetPeriod", exported.getJSONObject(1).getString("dimension"));
        assertEquals("P_LAST", exported.getJSONObject(1).getString("member"));
        // No condition or function variables were saved, and the export still writes their arrays,
        // empty.
        assertTrue(all.getJSONArray("Condition").isEmpty());
        assertTrue(all.getJSONArray("Function").isEmpty());

        // Deleted first, so the import creates the combination again instead of finding its number
        // already present.
        DeleteServiceHelper.delete("eb_dimcombinationentity", new QFilter[]{new QFilter("id", "=", comb.getLong("id"))});
        CombinationImportHandler handler = new CombinationImportHandler();
        handler.init(model, biz, VariableTypeEnum.Combination, false);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rows = (List<Map<String, Object>>) (List<?>) all.getJSONArray("Combination");
        // importData returns the count saved; if it is not 1, the message shows the handler's
        // error log.
        assertEquals(1, handler.importData(rows), handler.getErrorLogs().toString());
        DynamicObject back = BusinessDataServiceHelper.loadSingle("eb_dimcombinationentity",
                new QFilter[]{new QFilter("model", "=", model), new QFilter("number", "=", "C_ONE")});
        // The member numbers in the file resolve back to the original ids for the account and both
        // entries.
        assertEquals(a1.getLong("id"), back.getLong("account.id"));
        DynamicObjectCollection entries = back.getDynamicObjectCollection("memberentry");
        assertEquals(2, entries.size());
        assertEquals("Entity", entries.get(0).getString("dimension.number"));
        assertEquals(e1.getLong("id"), entries.get(0).getLong("member.id"));
        assertEquals("BudgetPeriod", entries.get(1).getString("dimension.number"));
        assertEquals(last, entries.get(1).getLong("member.id"));
    }
}
