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

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.analysiscanvas.model.BizModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

class ItemServiceTest {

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
        CustomItem otherDataset = indicator(model, dataset + 1);

        List<MemberQuoteDao> quotes = new ArrayList<>();
        service.buildItemQuote(77L, new ArrayList<>(Arrays.asList(item)), quotes);
        assertEquals(3, quotes.size());
        Set<Long> quoted = new HashSet<>();
        for (MemberQuoteDao q : quotes) {
            assertEquals(77L, (long) q.getResourceId());
            quoted.addAll(q.getMemberIds());
        }
        assertEquals(new HashSet<>(Arrays.asList(dataset, e1, a1)), quoted);

        service.addNoneMember(dataset, Arrays.asList(item, otherDataset), Arrays.asList("Entity", "Currency", "Version"));
        List<DimensionModel> added = ModelHelper.getModel(item, BizModel.class).getBizConfig().get(0).getDims();
        Map<String, String> members = new HashMap<>();
        added.forEach(d -> members.put(d.getDim(), d.getMems().get(0).getNum()));
        assertEquals("E1", members.get("Entity"));
        assertEquals("CNone", members.get("Currency"));
        assertEquals("VNone", members.get("Version"));
        assertEquals(1, ModelHelper.getModel(otherDataset, BizModel.class).getBizConfig().get(0).getDims().size());
        assertNull(ItemService.getInstance("unknown"));
    }
}
