/*
 * Tests how the multi-dimension relation service combines a bill's entry columns with a model's
 * stored relation rows into a BillAllMultiRelationDomain. setup() saves a model whose scheme makes
 * Entity the main dimension and Account the related one. It then inserts relation headers and
 * member details directly into the database tables, one of them with status "0". bill() wraps
 * columns into a single entry named entry1. Each test calls getMultiDimRelationList with that bill
 * and the model id, then checks which column keys are main or related and which member items each
 * scheme holds.
 */
package kd.epm.eb.business.applybill.service;

import static kd.epm.eb.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.dimension.multidimrelation.domain.BillAllMultiRelationDomain;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationItem;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationScheme;

class MultiDimRelationServiceTest {

    /**
     * Route for the raw SQL inserts done in relation().
     */
    private static final DBRoute EPM = DBRoute.of("epm");

    /**
     * Inserts one relation header with its scheme and status, then one detail row per member
     * array, read as {dimension number, member number, member id}; all detail rows share the
     * header's fid.
     */
    private static void relation(long id, long model, long scheme, String status, Object[]... members) {
        DB.execute(EPM, "insert into t_eb_multidimmemrelation (fid, fmodelid, frelationid, fstatus) values (?, ?, ?, ?)",
                new Object[]{id, model, scheme, status});
        for (Object[] m : members) {
            DB.execute(EPM, "insert into t_eb_multidimmemrel_d (fid, fdimension, fmembernum, fmemberid) values (?, ?, ?, ?)",
                    new Object[]{id, m[0], m[1], m[2]});
        }
    }

    /** Model with Entity and Account, a scheme linking Entity (main) to Account, and its member rows. */
    private static long[] setup(long model, long relationBase) {
        // The model is saved with the id passed in, so the relation rows inserted later by that id
        // point at it.
        save("epm_model", "id", model, "number", "MDR" + model, "name", "MDR");
        DynamicObject entity = save("epm_dimension", "model", model, "number", "Entity", "name", "Entity", "dseq", 1);
        DynamicObject account = save("epm_dimension", "model", model, "number", "Account", "name", "Account", "dseq", 2);
        // E1 is a leaf and E2 is not, which the main member's getLeaf() must reflect.
        long e1 = save("epm_entitymembertree", "model", model, "number", "E1", "isleaf", true).getLong("id");
        long e2 = save("epm_entitymembertree", "model", model, "number", "E2", "isleaf", false).getLong("id");
        long a1 = save("epm_accountmembertree", "model", model, "number", "A1", "isleaf", true).getLong("id");
        long a2 = save("epm_accountmembertree", "model", model, "number", "A2", "isleaf", true).getLong("id");
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("epm_multidimrelation");
        DynamicObject mainRow = scheme.getDynamicObjectCollection("entryentity").addNew();
        mainRow.set("dimension", entity);
        mainRow.set("dimension_id", entity.getLong("id"));
        // ismaindim "1" marks Entity as the scheme's main dimension; the Account row below gets
        // "0".
        mainRow.set("ismaindim", "1");
        DynamicObject relRow = scheme.getDynamicObjectCollection("entryentity").addNew();
        relRow.set("dimension", account);
        relRow.set("dimension_id", account.getLong("id"));
        relRow.set("ismaindim", "0");
        long schemeId = save(scheme).getLong("id");
        // E1 is active with A1 and A2, and E2 is active with A2. The E2/A1 row has status "0" and
        // is expected to be dropped, which leaves two items and only A2 for E2.
        relation(relationBase, model, schemeId, "1", new Object[]{"Entity", "E1", e1}, new Object[]{"Account", "A1", a1},
                new Object[]{"Account", "A2", a2});
        relation(relationBase + 1, model, schemeId, "1", new Object[]{"Entity", "E2", e2}, new Object[]{"Account", "A2", a2});
        relation(relationBase + 2, model, schemeId, "0", new Object[]{"Entity", "E2", e2}, new Object[]{"Account", "A1", a1});
        // Returned as {Entity dim id, Account dim id, scheme id, E1 id, E2 id}; the tests index
        // into this order.
        return new long[]{entity.getLong("id"), account.getLong("id"), schemeId, e1, e2};
    }

    /**
     * Sets the key and column type every column kind has, and returns the same object typed as
     * passed in.
     */
    private static <T extends BaseColumn> T column(T c, String key, ColumnEnum type) {
        c.setKey(key);
        c.setType(type);
        return c;
    }

    /**
     * Related-dimension column keyed h_acct, pointing at the Account dimension and, through the
     * epm_multidimrelation type, at the scheme.
     */
    private static RelationDimensionColumn relationColumn(long accountDim, long scheme) {
        RelationDimensionColumn rel = column(new RelationDimensionColumn(), "h_acct", ColumnEnum.RelationDimension);
        rel.setDimensionId(accountDim);
        rel.setDimensionrelationidtype("epm_multidimrelation");
        rel.setDimensionBussSchemeId(scheme);
        return rel;
    }

    /**
     * entry1 is the key the result's scheme map is read back by.
     */
    private static BgApplyENtryInfo bill(BaseColumn... columns) {
        EntryTemplateConfig cfg = new EntryTemplateConfig();
        cfg.setEntryColumns(Arrays.asList(columns));
        Map<String, EntryTemplateConfig> map = new HashMap<>();
        map.put("entry1", cfg);
        BgApplyENtryInfo info = new BgApplyENtryInfo();
        info.setEntryTemplateConfig(map);
        return info;
    }

    @Test
    void activeRelationRowsBecomeMainToRelatedItemsOnTheBillColumns() {
        // Each test uses its own model id and relation id base, so the raw rows of different tests
        // share no fid or model values.
        long model = 8_490_001L;
        long[] ids = setup(model, 8_490_100L);
        DimensionColumn entityCol = column(new DimensionColumn(), "h_org", ColumnEnum.Dimension);
        entityCol.setDimensionId(ids[0]);

        BillAllMultiRelationDomain result = MultiDimRelationService.getInstance()
                .getMultiDimRelationList(bill(entityCol, relationColumn(ids[1], ids[2])), model);

        assertEquals(Collections.singletonList("h_org"), result.getMainRelationColumnKeyList());
        assertEquals(Collections.singletonList("h_acct"), result.getRelationColumnKeyList());
        MultiDimRelationScheme scheme = result.getSchemeMap().get("entry1");
        assertEquals(ids[2], scheme.getMultiDimRelationSchemeId());
        assertEquals("h_org", scheme.getMainDimColumnKey());
        assertEquals(2, scheme.getDimRelationItems().size());
        // toMap throws on a repeated main member number, so this also checks that each main member
        // appears in only one item.
        Map<String, MultiDimRelationItem> byMain = scheme.getDimRelationItems().stream()
                .collect(Collectors.toMap(i -> i.getMainDimMember().getDimMemberNumber(), i -> i));
        // Sorted because the order of related members is not part of the expectation.
        List<String> relatedToE1 = byMain.get("E1").getRelationDimMembers().stream()
                .map(m -> m.getDimMemberNumber()).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("A1", "A2"), relatedToE1);
        assertEquals(ids[3], (long) byMain.get("E1").getMainDimMember().getDimMemberId());
        assertTrue(byMain.get("E1").getMainDimMember().getLeaf());
        assertFalse(byMain.get("E2").getMainDimMember().getLeaf());
        assertEquals(1, byMain.get("E2").getRelationDimMembers().size());

        // a scheme dimension without a column on the bill is refused
        assertThrows(KDBizException.class, () -> MultiDimRelationService.getInstance()
                .getMultiDimRelationList(bill(relationColumn(ids[1], ids[2])), model));
        // A null bill still yields a domain, but with no scheme map.
        assertTrue(MultiDimRelationService.getInstance().getMultiDimRelationList(null, model).getSchemeMap() == null);
    }

    @Test
    void aRowDimensionColumnCarriesTheMainDimension() {
        long model = 8_490_002L;
        long[] ids = setup(model, 8_490_200L);
        // A row dimension column on the Entity dimension takes the place of the plain dimension
        // column.
        RowDimensionColumn rowCol = column(new RowDimensionColumn(), "h_row", ColumnEnum.RowDimension);
        rowCol.setDimensionId(ids[0]);

        BillAllMultiRelationDomain result = MultiDimRelationService.getInstance()
                .getMultiDimRelationList(bill(rowCol, relationColumn(ids[1], ids[2])), model);

        assertEquals(Collections.singletonList("h_row"), result.getMainRelationColumnKeyList());
    }

    @Test
    void eachRelationColumnOfAnEntryGetsItsOwnScheme() {
        long model = 8_490_003L;
        long[] ids = setup(model, 8_490_300L);
        DimensionColumn entityCol = column(new DimensionColumn(), "h_org", ColumnEnum.Dimension);
        entityCol.setDimensionId(ids[0]);
        // A second relation column on the same dimension and scheme, differing only in its key.
        RelationDimensionColumn second = relationColumn(ids[1], ids[2]);
        second.setKey("h_acct2");

        List<MultiDimRelationScheme> schemes = MultiDimRelationService.getInstance()
                .getMultiDimRelationList(bill(entityCol, relationColumn(ids[1], ids[2]), second), model)
                .getBillAllMultiDimMainColumnRelation();

        assertEquals(2, schemes.size());
        // Two distinct scheme objects, not one shared by both relation columns of entry1.
        assertNotSame(schemes.get(0), schemes.get(1));
    }
}
