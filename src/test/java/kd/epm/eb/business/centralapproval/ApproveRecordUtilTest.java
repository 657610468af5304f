/*
 * Builds a model with four dimensions, a dataset over them, one leaf member per dimension, an
 * apply template whose hidden Version panel fixes V1, and a central approval bill.
 * saveAdjustRecord writes an adjusted row from its row members, the hidden members per template id
 * and the column members per column key. getAppAdjustRecords then reads it back by row members,
 * and the bill gains an entry for the new row's org. A second save checks that a column's member
 * hash does not carry members over from the column before it.
 */
package kd.epm.eb.business.centralapproval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applybill.AuditRecordObj;
import kd.epm.eb.common.centralapproval.AdjustRecordColInfo;
import kd.epm.eb.common.centralapproval.AppAdjustRecord;
import kd.epm.eb.common.centralapproval.AppRecordColType;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;

/** An approver's adjustment of an apply-bill row is recorded on the central approval bill and found again by its members. */
class ApproveRecordUtilTest {

    /**
     * Each entry holds the dimension number, the member tree entity and the one member number
     * created for it. The array order also sets dseq.
     */
    private static final String[][] DIMS = {{"Entity", "epm_entitymembertree", "E1"}, {"Account", "epm_accountmembertree", "A1"},
            {"Version", "epm_versionmembertree", "V1"}, {"Metric", "epm_metricmembertree", "Money"}};

    @Test
    void adjustmentsAreRecordedAndFoundByTheirRowMembers() {
        long model = save("epm_model", "number", "ARU", "name", "ARU").getLong("id");
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("eb_dataset");
        ds.set("model", model);
        long[] dims = new long[DIMS.length];
        for (int i = 0; i < DIMS.length; i++) {
            // Dimensions are saved with dseq 1 to 4, and each is added to the dataset's dimension
            // collection.
            dims[i] = save("epm_dimension", "model", model, "number", DIMS[i][0], "name", DIMS[i][0], "dseq", i + 1).getLong("id");
            ds.getDynamicObjectCollection("datasetdim").addNew().set("fbasedataid", dims[i]);
        }
        SaveServiceHelper.save(new DynamicObject[]{ds});
        long dsId = ds.getLong("id");
        Map<String, Long> ids = new HashMap<>();
        for (int i = 0; i < DIMS.length; i++) {
            // Every member is a leaf tied to its dimension and to the dataset just saved.
            ids.put(DIMS[i][0], save(DIMS[i][1], "model", model, "dimension", dims[i], "number", DIMS[i][2], "name", DIMS[i][2],
                    "isleaf", true, "dataset", dsId).getLong("id"));
        }
        // The template's cachedata_tag lists Version V1 on the hidden-dimension panel under the
        // member's saved id.
        long template = save("eb_applytemplate", "model", model, "number", "AT", "cachedata_tag", "[{\"dimensionNumber\":\"Version\","
                + "\"memberId\":\"" + ids.get("Version") + "\",\"memberNumber\":\"V1\",\"panel\":\"hidedim\"}]").getLong("id");
        save("eb_centralappbill", "model", model, "billno", "ARU-001", "billstatus", "A", "itemstatus", "A");

        // a new row E1/A1 (hidden Version V1) whose Money column went from 100 to 80
        AuditRecordObj row = new AuditRecordObj();
        row.setTemplateId(template);
        row.setDataSetId(dsId);
        // The row is marked new, which is the case checked below where its org is added to the
        // bill.
        row.setNew(true);
        Map<String, Long> rowDims = new HashMap<>();
        rowDims.put("Entity", ids.get("Entity"));
        rowDims.put("Account", ids.get("Account"));
        row.setRowDimGroup(rowDims);
        AdjustRecordColInfo col = new AdjustRecordColInfo();
        col.setKey("c1");
        col.setType(AppRecordColType.MEASURE);
        col.setPreAdjust(100);
        col.setAfterAdjust(80);
        row.setChangeDataInfos(new ArrayList<>(Collections.singletonList(col)));
        ApproveRecordUtil util = ApproveRecordUtil.getInstance();
        // The arguments are, in order: rows, hidden members per template id, column members per
        // column key, plan numbers, scheme ids, model and bill number. Two further values are
        // passed as given, followed by the node number and node name.
        util.saveAdjustRecord(Collections.singletonList(row), Collections.singletonMap(template, Collections.singletonMap("Version", ids.get("Version"))),
                Collections.singletonMap("c1", Collections.singletonMap("Metric", ids.get("Metric"))),
                Collections.singleton("P1"), new HashSet<>(Arrays.asList(11L)), model, "ARU-001", "1", null, "N1", "Node 1");

        Map<String, Set<Long>> members = new HashMap<>();
        members.put("Entity", new HashSet<>(Arrays.asList(ids.get("Entity"), 77L)));
        members.put("Account", Collections.singleton(ids.get("Account")));
        // A record matches when each listed dimension's set contains its stored member, so Entity
        // {E1, 77} still finds the row.
        List<AppAdjustRecord> records = util.getAppAdjustRecords(members, template, dsId, model, null);
        assertEquals(1, records.size());
        AppAdjustRecord record = records.get(0);
        Map<String, Long> recorded = new HashMap<>(rowDims);
        recorded.put("Version", ids.get("Version"));
        // The stored member map is the row's Entity and Account plus Version from the template
        // map. The column's Metric member is not part of it.
        assertEquals(recorded, record.getDimMemberMap());
        // Plan numbers and scheme ids come back as strings, "P1" and "11", and the amounts 100 and
        // 80 come back as "100" and "80".
        assertEquals("P1", record.getCurPlans());
        assertEquals("11", record.getCurCentralScheme());
        assertEquals("100", record.getColDataInfos().get(0).getPreAdjust());
        assertEquals("80", record.getColDataInfos().get(0).getAfterAdjust());
        // Narrowing Account to 77, which no record has, returns nothing.
        members.put("Account", Collections.singleton(77L));
        assertTrue(util.getAppAdjustRecords(members, template, dsId, model, null).isEmpty());

        // the new row's org is added to the central approval bill
        List<ApproveBillEntry> entries = ApproveBillUtil.getInstance().getApproveBill(new QFilter("billno", "=", "ARU-001")).getApproveBillEntries();
        assertEquals(1, entries.size());
        // There is one entry, carrying the E1 member id and the template id.
        assertEquals(ids.get("Entity").longValue(), entries.get(0).getEntity());
        assertEquals(template, entries.get(0).getTemplate());

        // a later column without column dimensions hashes over the row's members only, as it does alone
        AdjustRecordColInfo after = new AdjustRecordColInfo();
        after.setKey("c2");
        after.setType(AppRecordColType.MEASURE);
        AdjustRecordColInfo alone = new AdjustRecordColInfo();
        alone.setKey("c2");
        alone.setType(AppRecordColType.MEASURE);
        List<AuditRecordObj> rows = new ArrayList<>();
        // The first row has columns c1 then c2, the second only c2. Both rows are saved in one
        // call, with c2 mapped to an empty column-member map.
        for (List<AdjustRecordColInfo> cols : Arrays.asList(Arrays.asList(col, after), Collections.singletonList(alone))) {
            AuditRecordObj r = new AuditRecordObj();
            r.setTemplateId(template);
            r.setDataSetId(dsId);
            r.setRowDimGroup(new HashMap<>(rowDims));
            r.setChangeDataInfos(new ArrayList<>(cols));
            rows.add(r);
        }
        Map<String, Map<String, Long>> colDims = new HashMap<>();
        colDims.put("c1", Collections.singletonMap("Metric", ids.get("Metric")));
        colDims.put("c2", Collections.<String, Long>emptyMap());
        util.saveAdjustRecord(rows, Collections.singletonMap(template, Collections.singletonMap("Version", ids.get("Version"))), colDims,
                Collections.singleton("P1"), new HashSet<>(Arrays.asList(11L)), model, "ARU-001", "1", null, "N1", "Node 1");
        // If c1's Metric member were still in effect when c2 is hashed, after's hash would differ
        // from alone's.
        assertEquals(alone.getMemberHashCode(), after.getMemberHashCode());
    }
}
