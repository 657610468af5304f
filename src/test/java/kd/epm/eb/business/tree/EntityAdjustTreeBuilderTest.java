/*
 * Checks that EntityAdjustTreeBuilder shows each entity member's membersource value as its node's
 * long text. It saves a two-level Entity tree in which the root has source 1 and the leaf Org1 has
 * source 5, builds the tree, and flattens it depth first into text=longText strings.
 */
package kd.epm.eb.business.tree;

import static kd.epm.eb.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.cache.PageCache;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

/** The entity-adjust tree shows each org's member source as the node's long text. */
class EntityAdjustTreeBuilderTest {

    /**
     * Depth first, with each parent listed before its children. A null child list ends the branch.
     */
    private static void collect(TreeNode node, List<String> out) {
        out.add(node.getText() + "=" + node.getLongText());
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> collect(c, out));
        }
    }

    @Test
    void nodesCarryTheirMemberSource() {
        long model = save("epm_model", "number", "EAT_M2", "name", "EAT_M2").getLong("id");
        long dim = save("epm_dimension", "model", model, "number", "Entity", "name", "Entity", "dseq", 1,
                "membermodel", "epm_entitymembertree").getLong("id");
        long root = save("epm_entitymembertree", "model", model, "dimension", dim, "number", "Entity", "name", "Entity",
                "parent", 0L, "longnumber", "Entity", "level", 1, "isleaf", false, "dseq", 1, "membersource", "1").getLong("id");
        save("epm_entitymembertree", "model", model, "dimension", dim, "number", "E1", "name", "Org1", "parent", root,
                "longnumber", "Entity!E1", "level", 2, "isleaf", true, "dseq", 1, "membersource", "5");

        // Parameter for the Entity dimension, shown by name with leaves visible; function type 1
        // is passed as given.
        MemberF7Parameter f7 = new MemberF7Parameter();
        f7.setModelId(model);
        f7.setDimensionId(dim);
        f7.setDimensionNumber("Entity");
        f7.setShowType("name");
        f7.setFunctionType(1);
        f7.setShowLeaf(true);
        List<String> nodes = new ArrayList<>();
        collect(EntityAdjustTreeBuilder.get(f7).buildTree(new TreeView(), new PageCache("entity-adjust-page")), nodes);
        // The root comes first, then its single child, each paired with its saved membersource.
        assertEquals("[Entity=1, Org1=5]", nodes.toString());
    }
}
