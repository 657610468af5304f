/*
 * Shared fixture for the tree tests. Constructing it saves a model, an Entity dimension and a
 * four-member tree, and keeps their ids in public fields. view() adds a dimension view that holds
 * only the root and E11. Two static helpers read the picker parameter back from an opened form and
 * flatten a tree into strings. Each instance saves new rows, so every test passes its own model
 * number.
 */
package kd.epm.eb.business.tree;

import static kd.epm.eb.TestStore.save;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

/** A model whose Entity dimension holds Entity > E1 (Org1) > E11 (Org11) and Entity > E2 (Org2). */
public final class EntityTreeFixture {

    public final long model;
    public final long dimension;
    public final long root;
    public final long e1;
    public final long e11;
    public final long e2;

    /**
     * The members must be saved in this order because each child needs its parent's id: root, then
     * E1 under root, E11 under E1, and E2 under root.
     */
    public EntityTreeFixture(String modelNumber) {
        model = save("epm_model", "number", modelNumber, "name", modelNumber).getLong("id");
        dimension = save("epm_dimension", "model", model, "number", "Entity", "name", "Entity", "dseq", 1,
                "membermodel", "epm_entitymembertree").getLong("id");
        root = member("Entity", "Entity", 0L, "Entity", 1, false, 1);
        e1 = member("E1", "Org1", root, "Entity!E1", 2, false, 1);
        e11 = member("E11", "Org11", e1, "Entity!E1!E11", 3, true, 1);
        e2 = member("E2", "Org2", root, "Entity!E2", 2, true, 2);
    }

    /**
     * Saves one member with its parent id, its long number joined by !, its level, leaf flag and
     * sequence. Parent 0 marks the root.
     */
    private long member(String number, String name, long parent, String longNumber, int level, boolean leaf, int seq) {
        return save("epm_entitymembertree", "model", model, "dimension", dimension, "number", number, "name", name, "parent", parent,
                "longnumber", longNumber, "level", level, "isleaf", leaf, "dseq", seq).getLong("id");
    }

    /** A view of the dimension holding Entity > E11 alone; its id. */
    public long view() {
        long view = save("eb_dimensionview", "model", model, "dimension", dimension, "number", "EV", "name", "EV", "source", "2").getLong("id");
        // View members get their own ids. memberid links back to the real member, while parent
        // points at the view member's id, not at the real member's.
        long viewRoot = save("eb_viewmember", "model", model, "dimension", dimension, "view", view, "memberid", root, "number", "Entity",
                "name", "Entity", "longnumber", "Entity", "parent", 0L, "isleaf", false, "level", 1, "dseq", 1).getLong("id");
        // In the view, E11 sits directly under the root with long number Entity!E11, skipping E1.
        save("eb_viewmember", "model", model, "dimension", dimension, "view", view, "memberid", e11, "number", "E11", "name", "Org11",
                "longnumber", "Entity!E11", "parent", viewRoot, "isleaf", true, "level", 2, "dseq", 1);
        return view;
    }

    /** The parameter the picker form opened from the view reads back. */
    public static MemberF7Parameter shownParameter(FormView view) {
        // Reads the Member_F7_Param custom parameter of the first shown form as JSON, so a form
        // must already have been shown.
        return JSON.parseObject((String) view.getShownForms().get(0).getCustomParam("Member_F7_Param"), MemberF7Parameter.class);
    }

    /** Each node of the tree as "id<parentid:text". */
    public static List<String> nodes(TreeNode node) {
        List<String> out = new ArrayList<>();
        // Pre-order listing: the node first, then every entry of each child. String concatenation
        // prints a null id or parent id as null.
        out.add(node.getId() + "<" + node.getParentid() + ":" + node.getText());
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> out.addAll(nodes(child)));
        }
        return out;
    }
}
