/*
 * Tests VirtualTreeBuilder through the virtual member picker. Each test gives a single-select
 * Entity parameter a list of virtual members, as maps with id, parent.id, number, name, dseq,
 * isleaf and level. It opens the picker with NewF7Utils.openVirtualF7 and builds the builder from
 * the parameter the shown form received. The tree is then built and flattened with
 * EntityTreeFixture.nodes. The first test also expands one node step by step.
 */
package kd.epm.eb.business.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

/** The virtual picker's form orders the given members by their sequence under their parents and loads deeper ones on expanding. */
class VirtualTreeBuilderTest {

    @Test
    void virtualMembersAreShownAsATree() {
        // The fixture only supplies a model with an Entity dimension; the virtual members below do
        // not come from its tree.
        MemberF7Parameter f7 = NewF7Utils.singleF7(new EntityTreeFixture("VT_M2").model, "Entity");
        f7.setReturnClassName(DynamicObject.class.getName());
        f7.setShowLeaf(true);
        List<Map<String, Object>> members = new ArrayList<>();
        // Columns are id, parent, name, dseq, isleaf and level, all as strings. A is the top. B
        // and C sit under A with dseq 2 and 1. D is a leaf under C at level 3.
        String[][] rows = {{"A", null, "Top", "1", "0", "1"}, {"B", "A", "Bee", "2", "1", "2"}, {"C", "A", "Cee", "1", "0", "2"},
                {"D", "C", "Dee", "1", "1", "3"}};
        for (String[] row : rows) {
            Map<String, Object> member = new HashMap<>();
            member.put("id", row[0]);
            member.put("parent.id", row[1]);
            member.put("number", row[0]);
            member.put("name", row[2]);
            member.put("dseq", row[3]);
            member.put("isleaf", row[4]);
            member.put("level", row[5]);
            members.add(member);
        }
        f7.setVirtualMembers(members);
        FormView view = new FormView(null, null);
        NewF7Utils.openVirtualF7(view, f7, new CloseCallBack("plugin", "virtual"));
        // The builder is made from the parameter as the opened form received it, so the JSON round
        // trip of the virtual members is covered too.
        MemberF7Parameter shown = EntityTreeFixture.shownParameter(view);

        TreeView tree = new TreeView();
        PageCache cache = new PageCache("virtual-page");
        VirtualTreeBuilder builder = VirtualTreeBuilder.get(shown);
        // Children are ordered by dseq, so C (1) comes before B (2), and node text is the number
        // followed by the name. D, at level 3 under the non-leaf C, is not part of the first
        // build.
        assertEquals(Arrays.asList("A<:A Top", "C<A:C Cee", "B<A:B Bee"), EntityTreeFixture.nodes(builder.buildTree(tree, cache)));
        // Expanding C loads its children. A fresh builder from the same parameter uses the same
        // cache key and page cache.
        VirtualTreeBuilder.get(shown).stepLoadTree(tree, Collections.singletonList("C"), builder.getCacheTreeKey(), null, null, cache);
        // The loaded node D is expected to be the last node in the control.
        TreeNode loaded = tree.getNodes().get(tree.getNodes().size() - 1);
        assertEquals("D<C:D Dee", loaded.getId() + "<" + loaded.getParentid() + ":" + loaded.getText());
    }

    @Test
    void membersWithoutATextLevelAreAllShown() {
        MemberF7Parameter f7 = NewF7Utils.singleF7(new EntityTreeFixture("VT_M2L").model, "Entity");
        f7.setReturnClassName(DynamicObject.class.getName());
        f7.setShowLeaf(true);
        List<Map<String, Object>> members = new ArrayList<>();
        // No level column here; the loop supplies the levels itself.
        String[][] rows = {{"A", null, "Top", "1", "0"}, {"B", "A", "Bee", "1", "0"}, {"C", "B", "Cee", "1", "1"}};
        for (int i = 0; i < rows.length; i++) {
            Map<String, Object> member = new HashMap<>();
            member.put("id", rows[i][0]);
            member.put("parent.id", rows[i][1]);
            member.put("number", rows[i][0]);
            member.put("name", rows[i][2]);
            member.put("dseq", rows[i][3]);
            member.put("isleaf", rows[i][4]);
            // Levels become 1, 2 and 3 as Integers rather than strings.
            member.put("level", i + 1);
            members.add(member);
        }
        f7.setVirtualMembers(members);
        FormView view = new FormView(null, null);
        NewF7Utils.openVirtualF7(view, f7, new CloseCallBack("plugin", "virtual"));

        VirtualTreeBuilder builder = VirtualTreeBuilder.get(EntityTreeFixture.shownParameter(view));
        // With integer levels, all three members appear in the first build: C under B under A.
        assertEquals(Arrays.asList("A<:A Top", "B<A:B Bee", "C<B:C Cee"),
                EntityTreeFixture.nodes(builder.buildTree(new TreeView(), new PageCache("virtual-level-page"))));
    }
}
