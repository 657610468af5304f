/*
 * Builds a source model and a target model in the store, links their Account dimensions through a
 * dimension mapping that carries a member map and an excluded member, and checks how
 * DataReleaseUtils.buildAdjustDecomposeRecord turns a source adjustment into a target record. The
 * mapping lookups getAllDataMapping and getAllMemberMapping run first, and their results, together
 * with the source model's cache, feed every build call. The cases are an active member-map entry,
 * a fallback to the same number, a member missing from the target, and an excluded member.
 */
package kd.epm.eb.business.dataupload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static kd.epm.eb.TestStore.save;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeRecord;

/** A source adjustment is released to the target model through the dimension and member mappings. */
class DataReleaseUtilsTest {

    /**
     * These are fixed ids for the two epm_model rows, which are saved explicitly below so that the
     * caches and mappings can refer to them.
     */
    private static final long SRC = 11002L;
    private static final long TAR = 11001L;

    /**
     * Saves a dimension whose members live in the given member-tree entity, then saves each member
     * number into that tree under the same model. It returns the dimension id.
     */
    private static long dimension(long model, String number, String tree, String... members) {
        DynamicObject dim = save("epm_dimension", "model", model, "number", number, "name", number, "membermodel", tree);
        for (String member : members) {
            save(tree, "model", model, "number", member, "name", member);
        }
        return dim.getLong("id");
    }

    /**
     * Holds the source member numbers of one cell. BudgetPeriod and AuditTrail use numbers that
     * also exist in the target, so only Account varies between the cases.
     */
    private static Map<String, String> source(String account) {
        Map<String, String> members = new HashMap<>();
        members.put("Account", account);
        members.put("BudgetPeriod", "FY2026.M01");
        members.put("AuditTrail", "EntityInput");
        return members;
    }

    @Test
    void adjustmentsAreMappedToTheTargetModel() {
        save("epm_model", "id", TAR, "number", "REL_TAR");
        save("epm_model", "id", SRC, "number", "REL_SRC");
        // The target Account dimension holds TA1, TA2 and SC. SC also exists in the source, which
        // makes it the same-number case.
        long tarAccount = dimension(TAR, "Account", "epm_accountmembertree", "TA1", "TA2", "SC");
        dimension(TAR, "BudgetPeriod", "epm_bperiodmembertree", "FY2026.M01");
        dimension(TAR, "AuditTrail", "epm_audittrialmembertree", "EntityInput");
        // The source Account dimension holds SA1, SC and SX. SB exists in neither model.
        long srcAccount = dimension(SRC, "Account", "epm_accountmembertree", "SA1", "SC", "SX");

        // SA1 gets two entries, one to TA1 with state false and one to TA2 with state true. The
        // asserts expect TA2, so only the entry in the true state is applied.
        DynamicObject memberMap = save("eb_dim_membermap", "srcmodel", SRC, "status", Boolean.TRUE);
        DynamicObject off = memberMap.getDynamicObjectCollection("membermapentity").addNew();
        off.set("srcmembernumber", "SA1");
        off.set("tarmembernumber", "TA1");
        off.set("state", Boolean.FALSE);
        DynamicObject on = memberMap.getDynamicObjectCollection("membermapentity").addNew();
        on.set("srcmembernumber", "SA1");
        on.set("tarmembernumber", "TA2");
        on.set("state", Boolean.TRUE);
        SaveServiceHelper.save(new DynamicObject[]{memberMap});
        // Links the source and target Account dimensions through the member map, with maponly
        // false and SX named in memberexclude. Under these settings the SC case below resolves by
        // number and the SX case yields an empty record.
        DynamicObject mapping = save("eb_datarelease_dimmap", "srcdim", srcAccount, "tardim", tarAccount,
                "membermap", memberMap.getLong("id"), "maponly", Boolean.FALSE, "memberexclude", "SX");

        DynamicObject bizModel = save("eb_businessmodel", "model", TAR, "number", "BM");
        DynamicObject version = save("epm_versionmembertree", "number", "V1");
        DynamicObject dataType = save("epm_datatypemembertree", "number", "DT1");
        // The scheme is never saved. It supplies the target model, the target business model, the
        // receiving version and data type, and a datareleasemap entry pointing at the dimension
        // mapping.
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_datarelease_scheme");
        scheme.set("tarmodel", TAR);
        scheme.set("tarbizmodel", bizModel.getLong("id"));
        scheme.set("receiveversion", version);
        scheme.set("receivedatatype", dataType);
        scheme.getDynamicObjectCollection("datareleasemap").addNew().set("fbasedataid_id", mapping.getLong("id"));
        // The adjustment is of type 1 with amount 100. Its entryid is expected back as the
        // detail's source adjust id.
        DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("eb_decomposeadjust");
        adjust.set("type", 1);
        adjust.set("adjusttrial", new BigDecimal("100"));
        adjust.set("entryid", 11061L);

        IModelCacheHelper srcCache = ModelCacheContext.getOrCreate(SRC);
        IModelCacheHelper tarCache = ModelCacheContext.getOrCreate(TAR);
        Map<Long, DynamicObject> dimMappings = DataReleaseUtils.getAllDataMapping(SRC, 0L);
        Map<Long, DynamicObject> memberMappings = DataReleaseUtils.getAllMemberMapping(SRC);
        // Only the one dimension mapping saved for the source model is returned.
        assertEquals(1, dimMappings.size());

        AdjustDecomposeRecord mapped = DataReleaseUtils.buildAdjustDecomposeRecord(srcCache, dimMappings, memberMappings,
                source("SA1"), scheme, adjust);
        // Ids are checked against the target cache, so the record must carry target member ids and
        // not source ones.
        assertEquals(tarCache.getMember("Account", null, "TA2").getId(), mapped.getAccountId());
        assertEquals("TA2", mapped.getMemberMap().get("Account"));
        // Version comes from the scheme's receiving version V1, because the source cell has no
        // Version member.
        assertEquals("V1", mapped.getMemberMap().get("Version"));
        assertEquals(TAR, mapped.getModelId());
        assertEquals(tarCache.getMember("BudgetPeriod", null, "FY2026.M01").getId(), mapped.getBudgetPeriodId());
        assertEquals(1, mapped.getDetails().size());
        assertEquals(Long.valueOf(SRC), mapped.getDetails().get(0).getSourceModelId());
        assertEquals(11061L, mapped.getDetails().get(0).getSourceAdjustId());

        // no member mapping: the target member of the same number
        assertEquals(tarCache.getMember("Account", null, "SC").getId(), DataReleaseUtils.buildAdjustDecomposeRecord(
                srcCache, dimMappings, memberMappings, source("SC"), scheme, adjust).getAccountId());
        // no such target member: nothing is released; an excluded member gives an empty record
        assertNull(DataReleaseUtils.buildAdjustDecomposeRecord(srcCache, dimMappings, memberMappings, source("SB"), scheme, adjust));
        AdjustDecomposeRecord excluded = DataReleaseUtils.buildAdjustDecomposeRecord(srcCache, dimMappings, memberMappings,
                source("SX"), scheme, adjust);
        // The excluded member still returns a record, but one with no details and model id 0. The
        // SB case above returns null instead.
        assertNull(excluded.getDetails());
        assertEquals(0L, excluded.getModelId());
    }
}
