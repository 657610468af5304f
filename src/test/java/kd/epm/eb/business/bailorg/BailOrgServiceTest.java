/*
 * Exercises the bail-org relation service against the test store. Helper methods save entity
 * members and admin orgs, then build relations that link one entity to its orgs and a default org.
 * The first test saves relations for a model and reads them back three ways: by entity number, as
 * default ids for a set of numbers, and as a map keyed by entity id. It then checks that a
 * relation with no orgs disappears on the next save, and that saving a null map leaves stored
 * relations as they are. The second test checks how relations are allocated for newly added
 * members.
 */
package kd.epm.eb.business.bailorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.bailorg.pojo.BailOrgRelation;

class BailOrgServiceTest {

    /**
     * Saves an entity member whose name equals its number; relations later take their entity id
     * and number from the returned object.
     */
    private static DynamicObject member(long model, String number) {
        return save("epm_entitymembertree", "model", model, "number", number, "name", number);
    }

    private static SimpleObject org(String number) {
        // The SimpleObject is built from the stored id and name, so assertions compare against
        // what the store generated.
        DynamicObject org = save("bos_adminorg", "number", number, "name", "Org " + number, "status", "C", "enable", true);
        return new SimpleObject(org.getLong("id"), org.getString("name"), number);
    }

    /**
     * Orgs are added in argument order, so positions in getBailOrgs follow that order; a null
     * defaultOrg leaves the default id null, which with no orgs gives an empty relation.
     */
    private static BailOrgRelation relation(DynamicObject entity, SimpleObject defaultOrg, SimpleObject... orgs) {
        BailOrgRelation r = new BailOrgRelation();
        r.setEntityId(entity.getLong("id"));
        r.setEntityNumber(entity.getString("number"));
        for (SimpleObject o : orgs) {
            r.addBailOrg(o);
        }
        // For example, relation(e1, o1, o1, o2) holds two orgs, BO1 then BO2, with BO1's id as the
        // default.
        r.setDefaultBailId(defaultOrg == null ? null : defaultOrg.getId());
        return r;
    }

    @Test
    void savedRelationsReplaceTheModelsAndAreReadBackPerEntity() {
        long model = 8_480_001L;
        DynamicObject e1 = member(model, "BE1");
        DynamicObject e2 = member(model, "BE2");
        SimpleObject o1 = org("BO1");
        SimpleObject o2 = org("BO2");
        BailOrgService service = BailOrgService.getInstance();
        // Keys are entity numbers; the model id is distinct per test so the two tests never read
        // each other's relations.
        Map<String, BailOrgRelation> relations = new LinkedHashMap<>();
        relations.put("BE1", relation(e1, o1, o1, o2));
        relations.put("BE2", relation(e2, o2, o2));
        service.saveBailOrgRelation(model, relations);

        BailOrgRelation read = service.getBailOrgRelation(model, "BE1");
        assertEquals(e1.getLong("id"), (long) read.getEntityId());
        // BE1 was built with o1 and o2, so two orgs come back and index 1 is BO2, matching
        // insertion order.
        assertEquals(2, read.getBailOrgSize());
        assertEquals(o1.getId(), read.getDefaultBailId());
        assertEquals("BO2", read.getBailOrgs().get(1).getNumber());
        // Default ids come back keyed by entity number, while getBailOrgRelationMap below is keyed
        // by entity id.
        Map<String, Long> defaults = service.getDefaultBailOrgIds(model, new HashSet<>(Arrays.asList("BE1", "BE2")));
        assertEquals(o1.getId(), defaults.get("BE1"));
        assertEquals(o2.getId(), defaults.get("BE2"));
        assertEquals(o2.getId(), service.getBailOrgRelationMap(model, new HashSet<>(Arrays.asList("BE2")))
                .get(e2.getLong("id")).getDefaultBailId());

        // a relation without bail orgs is dropped on the next save
        Map<String, BailOrgRelation> again = service.getModelBailOrgRelation(model, null);
        assertEquals(2, again.size());
        // Replaces BE2 with a relation holding no orgs and no default, which the save below is
        // expected to drop.
        again.put("BE2", relation(e2, null));
        service.saveBailOrgRelation(model, again);
        assertNull(service.getBailOrgRelation(model, "BE2"));
        assertEquals(1, service.getModelBailOrgRelation(model, null).size());
        // A null map is expected to change nothing: the count stays at 1.
        service.saveBailOrgRelation(model, null);
        assertEquals(1, service.getModelBailOrgRelation(model, null).size());
    }

    @Test
    void newMembersGetTheAdminOrgOfTheirNumberUnlessAnotherEntityUsesIt() {
        long model = 8_480_002L;
        BailOrgService service = BailOrgService.getInstance();
        DynamicObject e1 = member(model, "CE1");
        SimpleObject used = org("CX9");
        Map<String, BailOrgRelation> existing = new HashMap<>();
        // CE1 already holds CX9 before allocation, so CX9 counts as an org used by another entity.
        existing.put("CE1", relation(e1, used, used));
        service.saveBailOrgRelation(model, existing);
        // The org CA1 is created after the existing relations are saved, and it shares its number
        // with the new member CA1.
        SimpleObject free = org("CA1");

        // Three new members: CA1 matches a free org, CX9 matches the org CE1 already uses, and CB2
        // matches no org.
        Map<String, BailOrgRelation> allocated = service.allocateBailOrgRelation(model,
                Arrays.asList(member(model, "CA1"), member(model, "CX9"), member(model, "CB2")));

        // The result holds the existing CE1 relation plus a new one for CA1; CX9 and CB2 get no
        // entry.
        assertEquals(new HashSet<>(Arrays.asList("CE1", "CA1")), allocated.keySet());
        assertEquals(free.getId(), allocated.get("CA1").getDefaultBailId());
        assertEquals(used.getId(), allocated.get("CE1").getDefaultBailId());
        service.saveBailOrgRelation(model, allocated);
        assertEquals(free.getId(), service.getBailOrgRelation(model, "CA1").getDefaultBailId());
        // A null member list yields null, and model 0 has no stored relations, so the defaults map
        // is empty.
        assertNull(service.allocateBailOrgRelation(model, null));
        assertTrue(service.getDefaultBailOrgIds(0L, new HashSet<>(Arrays.asList("CA1"))).isEmpty());
    }
}
