/*
 * Exercises the ItemService instances that getInstance picks by item type. It covers the member
 * quotes an item records, the none members added for dimensions an item leaves out, a chart's
 * dimension info, a table's result rows, and the clearing of changeMembers when a box has no data.
 * Items are built from JSON text, and results are read back through ModelHelper or from the item's
 * raw JSON.
 */
package kd.epm.eb.business.analysiscanvas.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static kd.epm.eb.TestStore.save;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.model.BizModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimInfoDto;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.TabModel;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

class ItemServiceTest {

    /**
     * Builds a bizindicator item whose single bizConfig entry points at account A1, with Entity
     * fixed to E1. The model and dataset ids go into the JSON as strings.
     */
    private static CustomItem indicator(long model, long dataset) {
        CustomItem item = new CustomItem();
        item.setId("biz1");
        item.setName("Revenue KPI");
        item.setType("bizindicator");
        item.setC(JSON.parseObject("{\"bizModel\":{\"model\":\"" + model + "\",\"dataset\":\"" + dataset + "\",\"bizConfig\":[{\"dim\":\"Account\","
                + "\"num\":\"A1\",\"dims\":[{\"dim\":\"Entity\",\"s\":true,\"mems\":[{\"num\":\"E1\",\"scope\":10}]}]}]}}"));
        return item;
    }

    @Test
    void indicatorsQuoteTheirMembersAndGetNoneMembersForMissingDimensions() {
        long model = save("epm_model", "number", "IS_C5", "name", "IS_C5").getLong("id");
        // Each row is a dimension number and its shortnumber. The test expects a none member named
        // by the shortnumber followed by None, so Currency's C gives CNone and Version's V gives
        // VNone.
        String[][] dims = {{"Entity", "E"}, {"Account", "A"}, {"Currency", "C"}, {"Version", "V"}};
        Map<String, Long> dimIds = new HashMap<>();
        for (int i = 0; i < dims.length; i++) {
            dimIds.put(dims[i][0], save("epm_dimension", "model", model, "number", dims[i][0], "name", dims[i][0],
                    "shortnumber", dims[i][1], "dseq", i + 1).getLong("id"));
        }
        long e1 = save("epm_entitymembertree", "model", model, "number", "E1", "name", "E1").getLong("id");
        long a1 = save("epm_accountmembertree", "model", model, "number", "A1", "name", "A1").getLong("id");
        long dataset = save("eb_dataset", "model", model, "number", "IS_DS", "name", "IS_DS").getLong("id");
        ItemService service = ItemService.getInstance("bizindicator");
        CustomItem item = indicator(model, dataset);
        // This item's dataset id differs from the one passed to addNoneMember below, so that call
        // must leave it unchanged.
        CustomItem otherDataset = indicator(model, dataset + 1);

        List<MemberQuoteDao> quotes = new ArrayList<>();
        // Expects three quotes, all for resource 77, whose member ids together are the dataset, E1
        // and A1. The dataset id is quoted alongside the member ids.
        service.buildItemQuote(77L, new ArrayList<>(Arrays.asList(item)), quotes);
        assertEquals(3, quotes.size());
        Set<Long> quoted = new HashSet<>();
        for (MemberQuoteDao q : quotes) {
            assertEquals(77L, (long) q.getResourceId());
            quoted.addAll(q.getMemberIds());
        }
        assertEquals(new HashSet<>(Arrays.asList(dataset, e1, a1)), quoted);

        // Entity already holds E1 in the indicator, so it keeps E1 and only Currency and Version
        // get their none members. The item of the other dataset keeps its single Entity entry.
        service.addNoneMember(dataset, Arrays.asList(item, otherDataset), Arrays.asList("Entity", "Currency", "Version"));
        List<DimensionModel> added = ModelHelper.getModel(item, BizModel.class).getBizConfig().get(0).getDims();
        Map<String, String> members = new HashMap<>();
        added.forEach(d -> members.put(d.getDim(), d.getMems().get(0).getNum()));
        assertEquals("E1", members.get("Entity"));
        assertEquals("CNone", members.get("Currency"));
        assertEquals("VNone", members.get("Version"));
        assertEquals(1, ModelHelper.getModel(otherDataset, BizModel.class).getBizConfig().get(0).getDims().size());
        // A type with no registered service gets null rather than a default service.
        assertNull(ItemService.getInstance("unknown"));
    }

    @Test
    void chartsTakeASeriesDimensionWithATrailingCommaAndTheirConfigsOwnDataset() {
        long model = save("epm_model", "number", "IS_CH", "name", "IS_CH").getLong("id");
        // The first dataset gets Entity and Account, and the second also gets Currency, because
        // the inner loop runs 2 + d times.
        String[][] dims = {{"Entity", "E"}, {"Account", "A"}, {"Currency", "C"}};
        long[] dimIds = new long[dims.length];
        for (int i = 0; i < dims.length; i++) {
            dimIds[i] = save("epm_dimension", "model", model, "number", dims[i][0], "name", dims[i][0],
                    "shortnumber", dims[i][1], "dseq", i + 1).getLong("id");
        }
        long e1 = save("epm_entitymembertree", "model", model, "number", "E1", "name", "E1").getLong("id");
        long a1 = save("epm_accountmembertree", "model", model, "number", "A1", "name", "A1").getLong("id");
        long[] datasets = new long[2];
        for (int d = 0; d < 2; d++) {
            DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("eb_dataset");
            ds.set("model", model);
            ds.set("number", "IS_CH_DS" + d);
            for (int i = 0; i < 2 + d; i++) {
                ds.getDynamicObjectCollection("datasetdim").addNew().set("fbasedataid", dimIds[i]);
            }
            SaveServiceHelper.save(new DynamicObject[]{ds});
            datasets[d] = ds.getLong("id");
        }
        CustomItem chart = new CustomItem();
        chart.setId("chart1");
        chart.setName("Sales chart");
        chart.setType("chart");
        // chartModel names the first dataset while its chartConfig names the second, and serDim
        // "Account," carries a trailing comma.
        chart.setC(JSON.parseObject("{\"chartModel\":{\"model\":\"" + model + "\",\"dataset\":\"" + datasets[0] + "\",\"type\":\"bar\","
                + "\"chartConfig\":[{\"dataset\":\"" + datasets[1] + "\",\"serDim\":\"Account,\",\"serMems\":[{\"num\":\"A1\",\"scope\":10}],"
                + "\"dims\":[{\"dim\":\"Entity\",\"s\":true,\"mems\":[{\"num\":\"E1\",\"scope\":10}]}]}]}}"));
        ItemService service = ItemService.getInstance("chart");

        List<MemberQuoteDao> quotes = new ArrayList<>();
        // Quotes take the dataset named on chartModel, not the one inside chartConfig.
        service.buildItemQuote(78L, new ArrayList<>(Arrays.asList(chart)), quotes);
        Set<Long> quoted = new HashSet<>();
        quotes.forEach(q -> quoted.addAll(q.getMemberIds()));
        assertEquals(new HashSet<>(Arrays.asList(datasets[0], e1, a1)), quoted);

        // getDimInfo takes the config's dataset and reads Account out of "Account,". It fills
        // Currency, which only the second dataset has and the chart never sets, with the none
        // member CNone.
        DimInfoDto info = service.getDimInfo(null, chart, new ArrayList<>(), new JSONObject(), null);
        assertEquals(datasets[1], (long) info.getDatasetId());
        Map<String, String> members = new HashMap<>();
        members.put("Entity", "E1");
        members.put("Account", "A1");
        members.put("Currency", "CNone");
        assertEquals(members, info.getMemberInfo());
    }

    @Test
    void aTableWithoutDimensionViewsGetsTheNamesOfItsMembers() {
        long model = save("epm_model", "number", "IS_TAB", "name", "IS_TAB").getLong("id");
        save("epm_dimension", "model", model, "number", "Account", "name", "Account", "dseq", 1);
        save("epm_accountmembertree", "model", model, "number", "A1", "name", "Cash");
        CustomItem table = new CustomItem();
        table.setId("table1");
        table.setType("table");
        // Each rawDatas row is a member number followed by its value; A1 is saved with the name
        // Cash.
        table.setC(JSON.parseObject("{\"tabModel\":{\"model\":\"" + model + "\",\"tabs\":[{\"dim\":\"Account\"}],\"rawDatas\":[[\"A1\",5]]}}"));

        // No dimension views are given, so each member is written by its name: A1 becomes Cash,
        // and the value 5 is kept under "value".
        ItemService.getInstance("table").processQueryResult(null, "table", Arrays.asList(table), new ArrayList<>(), new ArrayList<>(),
                AnalysisCanvasConstants.OptType.INIT, new JSONObject(), null);

        assertEquals("[{\"Account\":\"Cash\",\"value\":5}]", ModelHelper.getModel(table, TabModel.class).getDatas().toJSONString());
    }

    @Test
    void itemsWithNoDataInTheBoxComeBackWithoutChangeMembers() {
        // Each row pairs an item type with the key its model sits under in the item's JSON; for
        // example, table2 keeps its model under tableModel.
        String[][] items = {{"dupontnode", "dupontModel"}, {"report", "reportModel"}, {"table2", "tableModel"}, {"slider", "varModel"}};
        for (String[] typeAndKey : items) {
            CustomItem item = new CustomItem();
            item.setId(typeAndKey[0] + "1");
            item.setType(typeAndKey[0]);
            item.setC(JSON.parseObject("{\"" + typeAndKey[1] + "\":{\"changeMembers\":[{\"Account\":\"A1\"}]}}"));

            // With a null box and empty inputs there is no data, and every type must come back
            // with no changeMembers value.
            ItemService.getInstance(typeAndKey[0]).getDataFromBox(Arrays.asList(item), null, new ArrayList<>(), new HashMap<>(), null);

            assertNull(item.getC().getJSONObject(typeAndKey[1]).get("changeMembers"), typeAndKey[0]);
        }
    }
}
