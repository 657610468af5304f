/*
 * Tests how CentralRelationService reads and deletes relation records, and how it numbers default
 * schemes. The first test saves four records across two schemes, with enable and disable dates one
 * day either side of now. It then reads them unfiltered and filtered by validity, as relations, as
 * entity members, and by managing entity, and finally deletes one scheme's records. The second
 * test saves schemes numbered default_EA_8 to default_EA_10 and expects the next default number to
 * be default_EA_11. The record helper builds records, and entities reduces a read result to its
 * entity ids.
 */
package kd.epm.eb.business.centralrelation;

import static kd.epm.eb.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralrelation.CentralRelation;
import kd.epm.eb.common.centralrelation.CentralRelationRecord;

class CentralRelationServiceTest {

    /**
     * One day in milliseconds, used to place the enable and disable dates on either side of now.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private static CentralRelationRecord record(long scheme, long entity, boolean status, Date enable, Date disable, int seq, String json) {
        CentralRelationRecord r = new CentralRelationRecord();
        r.setSchemeId(scheme);
        r.setEntityId(entity);
        r.setStatus(status);
        r.setEnableDate(enable);
        r.setDisableDate(disable);
        r.setSeq(seq);
        r.setCentralDimMemberInfoJson(json);
        return r;
    }

    private static List<Long> entities(List<CentralRelationRecord> records) {
        return records.stream().map(CentralRelationRecord::getEntityId).collect(Collectors.toList());
    }

    @Test
    void relationsAreReadWithinTheirValidityAndDeletedPerScheme() {
        long model = save("epm_model", "number", "CRS_V11", "name", "CRS_V11").getLong("id");
        DynamicObject entityDim = save("epm_dimension", "model", model, "number", "Entity", "name", "Entity", "dseq", 1);
        long ea = save("epm_entitymembertree", "model", model, "number", "EA", "name", "Org A").getLong("id");
        long eb = save("epm_entitymembertree", "model", model, "number", "EB", "name", "Org B").getLong("id");
        long ec = save("epm_entitymembertree", "model", model, "number", "EC", "name", "Org C").getLong("id");
        DynamicObject range = BusinessDataServiceHelper.newDynamicObject("eb_centralrelrange");
        range.getDynamicObjectCollection("entryentity").addNew().set("dimension", entityDim);
        long rangeId = save(range).getLong("id");
        long s1 = save("eb_centralrelscheme", "centralrange", rangeId, "entity", ea, "number", "S1").getLong("id");
        long s2 = save("eb_centralrelscheme", "centralrange", rangeId, "entity", eb, "number", "S2").getLong("id");
        Date now = new Date();
        Date yesterday = new Date(now.getTime() - DAY);
        Date tomorrow = new Date(now.getTime() + DAY);
        CentralRelationService service = CentralRelationService.getInstance();
        // s1 is saved out of seq order: EB (seq 2, enabled from tomorrow), EA (seq 1, valid from
        // yesterday to tomorrow, with an Account member), then EC (seq 3, status false). s2 holds
        // EB with no enable date and a disable date of yesterday.
        service.saveCentralRelationRecord(Arrays.asList(
                record(s1, eb, true, tomorrow, null, 2, null),
                record(s1, ea, true, yesterday, tomorrow, 1, "{\"Account\":{\"number\":\"A1\",\"viewId\":\"0\"}}"),
                record(s1, ec, false, yesterday, null, 3, null),
                record(s2, eb, true, null, yesterday, 1, null)));

        Set<Long> both = new HashSet<>(Arrays.asList(s1, s2));
        // Unfiltered reads return every s1 record ordered by seq, giving EA, EB, EC even though
        // they were saved as EB, EA, EC.
        assertEquals(Arrays.asList(ea, eb, ec), entities(service.getCentralRelationRecords(both, false).get(s1)));
        // With validity on, only EA remains for s1: EB's enable date lies in the future and EC's
        // status is false.
        List<CentralRelationRecord> valid = service.getCentralRelationRecord(s1, true);
        assertEquals(Collections.singletonList(ea), entities(valid));
        assertEquals("A1", valid.get(0).getCentralDimMemberInfo().get("Account").getNumber());
        // For s2, the record with no enable date and a disable date of yesterday is still returned
        // when validity is on.
        assertEquals(Collections.singletonList(eb), entities(service.getCentralRelationRecord(s2, true)));
        // An unknown scheme id gives an empty list rather than null.
        assertTrue(service.getCentralRelationRecord(s2 + 1000, true).isEmpty());

        // getCentralRelations keeps one relation for s1, matching the valid read above, and EB for
        // s2.
        Map<Long, List<CentralRelation>> relations = service.getCentralRelations(both);
        assertEquals(1, relations.get(s1).size());
        assertEquals(eb, relations.get(s2).get(0).getEntityId());

        // Entity members are resolved per scheme within the model, and names reduces them to their
        // numbers.
        Map<Long, Set<Member>> orgs = service.getCentralRelationEntities(model, both);
        assertEquals(Collections.singleton("EA"), names(orgs.get(s1)));
        assertEquals(Collections.singleton("EB"), names(orgs.get(s2)));
        // Looking up by range and managing entity EA finds only s1, the scheme saved with entity
        // EA.
        assertEquals(Collections.singleton(s1), service.getCentralRelationByManageEntity(rangeId, ea).keySet());

        // Deleting s1 removes all of its records, while s2 keeps its single record.
        service.delCentralRelation(Collections.singleton(s1));
        assertTrue(service.getCentralRelationRecord(s1, false).isEmpty());
        assertEquals(1, service.getCentralRelationRecord(s2, false).size());
    }

    @Test
    void theDefaultSchemeNumberFollowsTheLargestSuffix() {
        long model = save("epm_model", "number", "CRS_DEF", "name", "CRS_DEF").getLong("id");
        DynamicObject entityDim = save("epm_dimension", "model", model, "number", "Entity", "name", "Entity", "dseq", 1);
        long ea = save("epm_entitymembertree", "model", model, "number", "EA", "name", "Org A").getLong("id");
        DynamicObject range = BusinessDataServiceHelper.newDynamicObject("eb_centralrelrange");
        range.set("model", model);
        range.getDynamicObjectCollection("entryentity").addNew().set("dimension", entityDim);
        long rangeId = save(range).getLong("id");
        // Existing default numbers for EA end in 8, 9 and 10, and the expected next number is 11.
        // This shows the suffix is compared as a number, since as text "9" would sort after "10"
        // and give 10.
        for (int i = 8; i <= 10; i++) {
            save("eb_centralrelscheme", "centralrange", rangeId, "entity", ea, "number", "default_EA_" + i);
        }

        assertEquals("default_EA_11", CentralRelationService.getInstance().getDefaultRelSchemeNumber(model, ea, rangeId));
    }

    /**
     * Collects member numbers into a set of strings, so the comparison does not depend on Member
     * equality.
     */
    private static Set<String> names(Set<Member> members) {
        Set<String> out = new HashSet<>();
        for (Member m : new ArrayList<>(members)) {
            out.add(m.getNumber());
        }
        return out;
    }
}
