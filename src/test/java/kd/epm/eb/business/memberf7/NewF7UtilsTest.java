/*
 * Opens the multi-select member picker for the Entity dimension of a fixture tree and reads back
 * the parameter the form was shown with. It builds that parameter's tree and checks the nodes and
 * the pre-checked member, then sends one picked row back through returnData. The shown parameter,
 * not the one built here, drives both the tree and the return, so the test covers what survives
 * opening the form.
 */
package kd.epm.eb.business.memberf7;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.business.tree.DynamicTreeBuilder;
import kd.epm.eb.business.tree.EntityTreeFixture;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

/** The range picker's form builds the member tree from the parameter it is opened with and returns the picked members. */
class NewF7UtilsTest {

    @Test
    void pickerTreeShowsTheMembersAndReturnsThePicked() {
        EntityTreeFixture t = new EntityTreeFixture("F7_M2");
        MemberF7Parameter f8 = NewF7Utils.multipleF8(t.model, "Entity", DynamicObject.class.getName());
        f8.setReturnAllData(true);
        // E11 is pre-selected with the value 10. The tree built from the shown parameter must show
        // it as the only checked node.
        f8.setSelectedData(Collections.singletonMap(t.e11, 10));
        FormView view = new FormView(null, null);
        NewF7Utils.openF8(view, f8, new CloseCallBack("plugin", "entity"));
        MemberF7Parameter shown = EntityTreeFixture.shownParameter(view);

        TreeView tree = new TreeView();
        // Each expected string is the node id, then "<" and the parent id (empty for the root),
        // then ":" and the member number and name. This gives root, E1 under root, E11 under E1
        // and E2 under root.
        assertEquals(Arrays.asList(t.root + "<:Entity Entity", t.e1 + "<" + t.root + ":E1 Org1", t.e11 + "<" + t.e1 + ":E11 Org11",
                t.e2 + "<" + t.root + ":E2 Org2"), EntityTreeFixture.nodes(DynamicTreeBuilder.get(shown).buildTree(tree, new PageCache("f7-page"))));
        assertEquals(Collections.singletonList(String.valueOf(t.e11)), tree.getTreeState().getCheckedNodes().stream()
                .map(m -> String.valueOf(m.get("id"))).collect(Collectors.toList()));

        // The picked row uses the short keys id, nu, na, ty and sc. Its "sc" of 20, not the
        // pre-selected 10, comes back as the scope.
        Map<String, String> picked = new HashMap<>();
        picked.put("id", String.valueOf(t.e11));
        picked.put("nu", "E11");
        picked.put("na", "Org11");
        picked.put("ty", "A");
        picked.put("sc", "20");
        DynamicObjectCollection back = (DynamicObjectCollection) NewF7Utils.returnData(shown, Collections.singletonMap("E11", picked), new HashMap<>());
        assertEquals(1, back.size());
        // pid and longnumber are not in the picked row, so they are resolved from the tree: parent
        // E1 and the long number Entity!E1!E11.
        assertEquals(t.e1, back.get(0).getLong("pid"));
        assertEquals("Entity!E1!E11", back.get(0).getString("longnumber"));
        assertEquals("20", back.get(0).getString("scope"));
    }
}
