/*
 * Exercises TemplateTaskService, which works out the dimension scope of templates. For a report
 * template, the member scope comes from the page and partition members in the template's data
 * JSON. Its page entities come from tasks that report on the template and from scheme org
 * assignments. For an apply template, the scope comes from row-dimension column ranges,
 * data-column mappings and hidden members. Each test saves its own model, dimensions and member
 * trees through TestStore, so scope codes are expanded against real parent links.
 */
package kd.epm.eb.business.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static kd.epm.eb.TestStore.save;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.template.entity.TemplateTaskDto;
import kd.epm.eb.common.rule.relation.pojo.TemplateTaskMemberDto;

/** A template's scope: the members it references and the orgs its tasks and schemes give it. */
class TemplateTaskServiceTest {

    /**
     * Member numbers of a scope set, so assertions ignore ids and order.
     */
    private static Set<String> numbers(Set<TemplateTaskMemberDto> members) {
        return members.stream().map(TemplateTaskMemberDto::getMemberNumber).collect(Collectors.toSet());
    }

    @Test
    void scopeOfATemplateFromItsMembersTasksAndSchemes() {
        // The model gets the Entity tree E0 > E1 > E11 and E0 > E2, and the Account tree A0 > A1 >
        // A11.
        long m = save("epm_model", "number", "TTS", "name", "TTS").getLong("id");
        long ed = save("epm_dimension", "model", m, "number", "Entity", "name", "Entity", "dseq", 1).getLong("id");
        long ad = save("epm_dimension", "model", m, "number", "Account", "name", "Account", "dseq", 2).getLong("id");
        long e0 = save("epm_entitymembertree", "model", m, "dimension", ed, "number", "E0", "name", "E0").getLong("id");
        long e1 = save("epm_entitymembertree", "model", m, "dimension", ed, "number", "E1", "name", "E1", "parent", e0).getLong("id");
        save("epm_entitymembertree", "model", m, "dimension", ed, "number", "E11", "name", "E11", "parent", e1);
        long e2 = save("epm_entitymembertree", "model", m, "dimension", ed, "number", "E2", "name", "E2", "parent", e0).getLong("id");
        long a0 = save("epm_accountmembertree", "model", m, "dimension", ad, "number", "A0", "name", "A0").getLong("id");
        long a1 = save("epm_accountmembertree", "model", m, "dimension", ad, "number", "A1", "name", "A1", "parent", a0).getLong("id");
        save("epm_accountmembertree", "model", m, "dimension", ad, "number", "A11", "name", "A11", "parent", a1);
        // A0 with its direct children
        String data = "{\"pagemembentry\":[{\"dimension\":{\"number\":\"Entity\"},\"members\":[{\"number\":\"E0\",\"scope\":10}]}],"
                + "\"partitionSetting\":{\"rowPartition\":[{\"rowColDimensionEntries\":[{\"dimension\":{\"number\":\"Account\"},"
                + "\"members\":[{\"number\":\"A0\",\"scope\":50}]}]}]}}";
        // The page holds E0 with scope 10, and the row partition holds A0 with scope 50. The
        // assertions expect scope 10 to give E0 alone and scope 50 to give A0 and A1 but not A11.
        DynamicObject tpl = save("eb_templateentity", "model", m, "number", "T1", "name", "T1", "data", data);
        long tid = tpl.getLong("id");
        // a task of task list 1302 reports E1 (and below) on it; scheme S1 assigns it to E2
        DB.execute(DBRoute.of("epm"), "insert into t_eb_task (fid, ftasklistid) values (?, ?)", new Object[]{1301L, 1302L});
        DB.execute(DBRoute.of("epm"), "insert into t_eb_taskreftemplate (fid, ftemplateid) values (?, ?)", new Object[]{1301L, tid});
        DB.execute(DBRoute.of("epm"), "insert into t_eb_taskprocess (fid, ftaskid, forgid, forgviewid, ftemplateid) values (?, ?, ?, ?, ?)",
                new Object[]{1303L, 1301L, e1, 0L, tid});
        // Scheme S1 links the template to E2 through an eb_templateorg row, and the org is passed
        // as a loaded member object.
        DynamicObject scheme = save("eb_rptscheme", "model", m, "number", "S1");
        save("eb_templateorg", "scheme", scheme, "template", tpl, "org", BusinessDataServiceHelper.loadSingle(e2, "epm_entitymembertree"));

        TemplateTaskService service = TemplateTaskService.getInstance();
        // listTaskIds maps each template id to the task list ids of its tasks (1302), not to the
        // task ids.
        assertEquals(Collections.singleton(1302L), service.listTaskIds(Collections.singleton(tid)).get(tid));
        List<TemplateTaskDto> dtos = service.getTemplateOrTaskScope(
                Collections.singleton(BusinessDataServiceHelper.loadSingle(tid, "eb_templateentity")), 0L, false);

        // One dto is expected for the one template passed in.
        assertEquals(1, dtos.size());
        // Only the first dimension scope map is checked. Entity keeps only E0 because its page
        // scope is 10.
        Map<String, Set<TemplateTaskMemberDto>> scope = dtos.get(0).getDimScopeList().get(0);
        assertEquals(Collections.singleton("E0"), numbers(scope.get("Entity")));
        assertEquals(new HashSet<>(Arrays.asList("A0", "A1")), numbers(scope.get("Account")));
        // Page entities combine E1 and its descendant E11 from the task process with E2 from the
        // scheme. E0 itself is not included.
        assertEquals(new HashSet<>(Arrays.asList("E1", "E11", "E2")), numbers(dtos.get(0).getEntityInPageMemberSet()));
    }

    @Test
    void scopeOfAnApplyTemplateFromItsHiddenRowAndDataColumns() {
        // Only an Entity dimension and its tree are saved. The Account and Version numbers
        // expected later come straight from the JSON, not from saved members.
        long m = save("epm_model", "number", "TTA", "name", "TTA").getLong("id");
        long ed = save("epm_dimension", "model", m, "number", "Entity", "name", "Entity", "dseq", 1).getLong("id");
        long e0 = save("epm_entitymembertree", "model", m, "dimension", ed, "number", "E0", "name", "E0").getLong("id");
        save("epm_entitymembertree", "model", m, "dimension", ed, "number", "E1", "name", "E1", "parent", e0);
        // Hidden members are read from cachedata_tag; each entry names a dimension number and a
        // member number.
        String hidden = "[{\"key\":\"hid_1\",\"dimensionNumber\":\"Version\",\"memberNumber\":\"V1\"}]";
        // Column h_1 is a row dimension on Entity with range E0 at scope 50. Column h_2 is a data
        // column that maps Account to A1.
        String columns = "{\"columns\":[{\"type\":\"RowDimension\",\"category\":\"h\",\"key\":\"h_1\",\"dimNumber\":\"Entity\","
                + "\"dimensionMemberRanges\":[{\"number\":\"E0\",\"scope\":\"50\"}]},{\"type\":\"DimensionData\",\"category\":\"h\","
                + "\"key\":\"h_2\",\"dataMapDimensions\":[{\"dimNum\":\"Account\",\"membNum\":\"A1\"}]}]}";
        long tpl = save("eb_applytemplate", "model", m, "number", "AT1", "name", "AT1", "cachedata_tag", hidden,
                "entrycfgjson_tag", columns).getLong("id");

        List<TemplateTaskDto> dtos = TemplateTaskService.getInstance().getApplyTemplateScope(
                Collections.singleton(BusinessDataServiceHelper.loadSingle(tpl, "eb_applytemplate")));

        assertEquals(1, dtos.size());
        Map<String, Set<String>> scope = dtos.get(0).getDimScope();
        // Scope 50 on E0 expands to E0 and its child E1. The data column and the hidden member
        // each add a single number.
        assertEquals(new HashSet<>(Arrays.asList("E0", "E1")), scope.get("Entity"));
        assertEquals(Collections.singleton("A1"), scope.get("Account"));
        assertEquals(Collections.singleton("V1"), scope.get("Version"));
    }

    @Test
    void aHiddenMemberOfARowDimensionJoinsTheRowMembers() {
        // Here the hidden member E9 sits on Entity, the same dimension as the row column, and no
        // E9 member is saved.
        long m = save("epm_model", "number", "TTH", "name", "TTH").getLong("id");
        long ed = save("epm_dimension", "model", m, "number", "Entity", "name", "Entity", "dseq", 1).getLong("id");
        save("epm_entitymembertree", "model", m, "dimension", ed, "number", "E0", "name", "E0");
        String hidden = "[{\"key\":\"hid_1\",\"dimensionNumber\":\"Entity\",\"memberNumber\":\"E9\"}]";
        // Row scope 10 on E0 is expected to yield E0 alone.
        String columns = "{\"columns\":[{\"type\":\"RowDimension\",\"category\":\"h\",\"key\":\"h_1\",\"dimNumber\":\"Entity\","
                + "\"dimensionMemberRanges\":[{\"number\":\"E0\",\"scope\":\"10\"}]},{\"type\":\"DimensionData\",\"category\":\"h\","
                + "\"key\":\"h_2\",\"dataMapDimensions\":[{\"dimNum\":\"Account\",\"membNum\":\"A1\"}]}]}";
        long tpl = save("eb_applytemplate", "model", m, "number", "AT2", "name", "AT2", "cachedata_tag", hidden,
                "entrycfgjson_tag", columns).getLong("id");

        List<TemplateTaskDto> dtos = TemplateTaskService.getInstance().getApplyTemplateScope(
                Collections.singleton(BusinessDataServiceHelper.loadSingle(tpl, "eb_applytemplate")));

        assertEquals(1, dtos.size());
        // The hidden E9 is added to the Entity set alongside the row member instead of replacing
        // it.
        assertEquals(new HashSet<>(Arrays.asList("E9", "E0")), dtos.get(0).getDimScope().get("Entity"));
    }
}
