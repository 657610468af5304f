/*
 * Covers four ApproveTypeUtils reads against data saved through TestStore. These are the default
 * approval type, the central scheme lookup for a budget org by walking up its parents, central org
 * names joined per scheme and shortened, and allocated templates read at each type's current data
 * version.
 */
package kd.epm.eb.business.approvetype;

import static kd.epm.eb.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

class ApproveTypeUtilsTest {

    /**
     * Saves an entity member tree node in the model; a null parent is stored as parent 0, as for
     * the root below.
     */
    private static DynamicObject org(long model, String number, String name, DynamicObject parent) {
        return save("epm_entitymembertree", "model", model, "number", number, "name", name,
                "parent", parent == null ? 0L : parent.getLong("id"));
    }

    @Test
    void theDefaultApprovalTypeIsCreatedOnce() {
        ApproveTypeUtils utils = ApproveTypeUtils.getInstance();
        // A second call returns the same id as the first, so the default type is created only
        // once.
        Long first = utils.getDefaultApproveType();
        assertEquals(first, utils.getDefaultApproveType());
        assertEquals("default", BusinessDataServiceHelper.loadSingle(first, "eb_approvaltypeentity").getString("number"));
    }

    @Test
    void submitOrgsWithoutTheirOwnRelationTakeTheNearestRelatedParents() {
        long model = save("epm_model", "number", "ATU_V7", "name", "ATU_V7").getLong("id");
        save("epm_dimension", "model", model, "number", "Entity", "name", "Entity", "dseq", 1);
        // The org tree has All at the root, E1 under it, E11 under E1, E111 under E11, and EX as a
        // second child of All.
        DynamicObject root = org(model, "Entity", "All", null);
        DynamicObject e1 = org(model, "E1", "Group", root);
        DynamicObject e11 = org(model, "E11", "Division", e1);
        DynamicObject e111 = org(model, "E111", "Team", e11);
        DynamicObject other = org(model, "EX", "Other", root);
        long s1 = save("eb_centralrelscheme", "number", "S1").getLong("id");
        long s2 = save("eb_centralrelscheme", "number", "S2").getLong("id");
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("eb_approvaltypeentity");
        type.set("number", "ATU_T1");
        type.set("name", "Capex approval");
        // E1 is related to S1 with valid status true, and E11 to S2 with valid status false; each
        // pair becomes one relation row of the type.
        Object[][] relations = {{e1, s1, true}, {e11, s2, false}};
        for (Object[] r : relations) {
            DynamicObject row = type.getDynamicObjectCollection("entryentity_relation").addNew();
            row.set("budgetorg", r[0]);
            row.set("centralschema", BusinessDataServiceHelper.loadSingle(r[1], "eb_centralrelscheme"));
            row.set("validstatus", r[2]);
        }
        long typeId = save(type).getLong("id");
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(model);
        ApproveTypeUtils utils = ApproveTypeUtils.getInstance();

        // E1 finds its own relation, S1.
        assertEquals(Collections.singleton(s1), utils.getCentralSchemaIds(cache, typeId, e1.getLong("id"), 0L));
        // E111 has no row, so the lookup climbs: its parent E11 has only an invalid row, and the
        // result is S1 from E1.
        assertEquals(Collections.singleton(s1), utils.getCentralSchemaIds(cache, typeId, e111.getLong("id"), 0L));
        // Neither EX nor any parent of it up to the root has a relation, which gives an empty set.
        assertTrue(utils.getCentralSchemaIds(cache, typeId, other.getLong("id"), 0L).isEmpty());
        // An approval type id that does not exist gives null rather than an empty set.
        assertNull(utils.getCentralSchemaIds(cache, typeId + 999, e1.getLong("id"), 0L));
        // S1 maps to the type's name, and the unknown id s2 + 999 adds nothing.
        assertEquals(Collections.singleton("Capex approval"),
                utils.getApproveTypeNameByCentralSchema(new HashSet<>(Arrays.asList(s1, s2 + 999))));
    }

    @Test
    void centralOrgNamesAreJoinedAndCutAt75Characters() {
        long model = save("epm_model", "number", "ATU_V7B", "name", "ATU_V7B").getLong("id");
        DynamicObject entityDim = save("epm_dimension", "model", model, "number", "Entity", "name", "Entity", "dseq", 1);
        // A central range whose only dimension entry is Entity is shared by both schemes.
        DynamicObject range = BusinessDataServiceHelper.newDynamicObject("eb_centralrelrange");
        range.getDynamicObjectCollection("entryentity").addNew().set("dimension", entityDim);
        long rangeId = save(range).getLong("id");
        long few = save("eb_centralrelscheme", "centralrange", rangeId, "number", "FEW").getLong("id");
        long many = save("eb_centralrelscheme", "centralrange", rangeId, "number", "MANY").getLong("id");
        // Eight root orgs, Organisation 0 to 7, are related to MANY; the first two are also
        // related to FEW.
        for (int i = 0; i < 8; i++) {
            DynamicObject org = org(model, "C" + i, "Organisation " + i, null);
            save("eb_centralrelation", "scheme", many, "entity", org.getLong("id"), "status", true, "entryseq", i);
            if (i < 2) {
                save("eb_centralrelation", "scheme", few, "entity", org.getLong("id"), "status", true, "entryseq", i);
            }
        }

        Map<Long, String> names = ApproveTypeUtils.getInstance().getCentralOrgMap(model, new HashSet<>(Arrays.asList(few, many)));

        String fewNames = names.get(few);
        // The order of names within a scheme is not fixed, so both semicolon-joined orders are
        // accepted for FEW.
        assertTrue(fewNames.equals("Organisation 0;Organisation 1") || fewNames.equals("Organisation 1;Organisation 0"), fewNames);
        // Eight names of 14 characters plus seven semicolons make 119 characters. That is cut to
        // 75 and three dots are added, giving 78.
        assertEquals(78, names.get(many).length());
        assertTrue(names.get(many).endsWith("..."));
    }

    /**
     * Saves an approval type of audit type 0 at the given current data version. Each entry is id,
     * template type and data version; type 0 puts the id in template, and any other type puts it
     * in applytemplate.
     */
    private static long approvalType(String name, long curVersion, Object[][] entries) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("eb_approvaltypeentity");
        type.set("number", name);
        type.set("name", name);
        type.set("audit_type", "0");
        type.set("curdataversion", curVersion);
        for (Object[] e : entries) {
            DynamicObject row = type.getDynamicObjectCollection("entryentity").addNew();
            row.set("0".equals(e[1]) ? "template" : "applytemplate", e[0]);
            row.set("templatetype", e[1]);
            row.set("dataversion", e[2]);
            row.set("audittype", "0");
        }
        return save(type).getLong("id");
    }

    @Test
    void allocatedTemplatesAreReadFromTheCurrentVersionOfEachApprovalType() {
        // Capex is at version 2, with 8_560_001 and 8_560_002 at version 2 and 8_560_009 at
        // version 1. Opex is at version 1, with 8_560_003.
        long capex = approvalType("ATU_CAPEX", 2, new Object[][]{{8_560_001L, "0", 2L}, {8_560_002L, "1", 2L}, {8_560_009L, "0", 1L}});
        long opex = approvalType("ATU_OPEX", 1, new Object[][]{{8_560_003L, "0", 1L}});

        kd.epm.eb.common.approveBill.Entity.AllocateRecord record = ApproveTypeUtils.getInstance()
                .buildAllocatedRecordFromDB(new kd.bos.orm.query.QFilter("id", "in", Arrays.asList(capex, opex)));

        Map<String, java.util.Set<Long>> templates = new java.util.HashMap<>();
        // Template ids are grouped by record name, which is the approval type's name.
        for (kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord r : record.getTemplateRecords()) {
            java.util.Set<Long> ids = new HashSet<>();
            r.getTemplates().forEach(t -> ids.add(t.getId()));
            templates.put(r.getRecordName(), ids);
        }
        // 8_560_009 is left out because its version 1 is not Capex's current version 2, and the
        // apply template 8_560_002 is listed with the templates.
        assertEquals(new HashSet<>(Arrays.asList(8_560_001L, 8_560_002L)), templates.get("ATU_CAPEX"));
        assertEquals(Collections.singleton(8_560_003L), templates.get("ATU_OPEX"));
    }
}
