/*
 * Tests `CustomF7utils.openCustomF7Range` against an `EntityTreeFixture` model and reads back the
 * `MemberF7Parameter` it hands to the form it shows. Each test opens the picker on a fresh
 * `FormView` and pulls the parameter out with `EntityTreeFixture.shownParameter`. It then either
 * checks the parameter's selection maps or passes it to `DynamicTreeBuilder` to build the member
 * tree. Tree nodes are compared as strings of the form id<parentId:text, where the root's parent
 * part is empty. As the asserts show, the fixture's tree is a root with E1 and E2 under it and E11
 * under E1.
 */
package kd.epm.eb.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.business.tree.DynamicTreeBuilder;
import kd.epm.eb.business.tree.EntityTreeFixture;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.F7PatternEnum;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.RowColDimMember;

/** The range picker opens with the members chosen before (range and level apart) and loads a node's children on expanding; on a view it shows the view's tree; a float picker gets the float's members and parent. */
class CustomF7utilsTest {

    @Test
    void rangePickerOpensWithTheChosenMembers() {
        // The fixture key only tells fixtures apart; `t.e1`, `t.e2`, `t.e11` and `t.root` are the
        // ids that the node strings below are built from.
        EntityTreeFixture t = new EntityTreeFixture("CF7_M2");
        MemberCondition chosen = new MemberCondition();
        chosen.setNumber("E1");
        // The range is given as text and comes back as the number 20 in `getSelectedData`, while
        // the range level 2 is kept apart in `getRangeLevels`, both keyed by E1's id.
        chosen.setRange("20");
        chosen.setRangeLevel(2);
        RangeF7Param range = new RangeF7Param();
        range.setCon_list(Collections.singletonList(chosen));
        range.setCloseCallBack(new CloseCallBack("plugin", "range"));
        // A `FormView` with no parent; it keeps the forms it is asked to show, which is where
        // `shownParameter` finds the picker's parameter.
        FormView view = new FormView(null, null);
        CustomF7utils.openCustomF7Range(t.model, "Entity", null, view, range);

        MemberF7Parameter shown = EntityTreeFixture.shownParameter(view);
        assertEquals(Collections.singletonMap(t.e1, 20), shown.getSelectedData());
        assertEquals(Collections.singletonMap(t.e1, 2), shown.getRangeLevels());

        // With a default stop level of 2 the first build goes no deeper than the root's children,
        // so E1 and E2 appear but E11 does not until E1 is expanded.
        shown.setDefaultStopLevel(2);
        TreeView tree = new TreeView();
        PageCache cache = new PageCache("range-page");
        DynamicTreeBuilder builder = DynamicTreeBuilder.get(shown);
        assertEquals(Arrays.asList(t.root + "<:Entity Entity", t.e1 + "<" + t.root + ":E1 Org1", t.e2 + "<" + t.root + ":E2 Org2"),
                EntityTreeFixture.nodes(builder.buildTree(tree, cache)));
        // Expanding E1 must reuse the same page cache and the builder's cache key from
        // `buildTree`; the loaded child is then appended as the last node of the tree view.
        DynamicTreeBuilder.get(shown).stepLoadTree(tree, Collections.singletonList(String.valueOf(t.e1)), builder.getCacheTreeKey(), null, null, cache);
        TreeNode loaded = tree.getNodes().get(tree.getNodes().size() - 1);
        assertEquals(t.e11 + "<" + t.e1 + ":E11 Org11", loaded.getId() + "<" + loaded.getParentid() + ":" + loaded.getText());
    }

    @Test
    void rangePickerOnAViewShowsTheViewsTree() {
        EntityTreeFixture t = new EntityTreeFixture("CF7V_M2");
        RangeF7Param range = new RangeF7Param();
        range.setCloseCallBack(new CloseCallBack("plugin", "range"));
        FormView formView = new FormView(null, null);
        // Passing the fixture's view in place of null narrows the tree to what the view holds: the
        // root and E11, with E11 hung straight under the root.
        CustomF7utils.openCustomF7Range(t.model, "Entity", t.view(), formView, range);

        MemberF7Parameter shown = EntityTreeFixture.shownParameter(formView);
        assertEquals(Arrays.asList(t.root + "<:Entity Entity", t.e11 + "<" + t.root + ":E11 Org11"),
                EntityTreeFixture.nodes(DynamicTreeBuilder.get(shown).buildTree(new TreeView(), new PageCache("view-page"))));
    }

    @Test
    void floatPickerOpensWithTheFloatsMembersAndParent() {
        EntityTreeFixture t = new EntityTreeFixture("CF7F_M2");
        // A float member carries a default parent E1 and one member E11 with scope 10. The picker
        // should report E1 as the float parent and select E11 with 10.
        RowColDimMember floatMember = new RowColDimMember();
        floatMember.setFloat(true);
        DefaultDimMember parent = new DefaultDimMember();
        parent.setId(t.e1);
        floatMember.setDefaultParent(parent);
        DefaultDimMember member = new DefaultDimMember();
        member.setId(t.e11);
        member.setScope(10);
        floatMember.getMembers().add(member);
        RangeF7Param range = new RangeF7Param();
        range.setPattern(F7PatternEnum.FLOAT);
        // The float member reaches the picker only as a base64-serialised string, so the float
        // pattern must be set for it to be read as a float.
        range.setMemberInfo(SerializationUtils.serializeToBase64(floatMember));
        range.setCloseCallBack(new CloseCallBack("plugin", "float"));
        FormView formView = new FormView(null, null);
        CustomF7utils.openCustomF7Range(t.model, "Entity", null, formView, range);

        // The float pattern opens a different form id from the plain range picker.
        assertEquals("eb_memberf8_template", formView.getShownForms().get(0).getFormId());
        MemberF7Parameter shown = EntityTreeFixture.shownParameter(formView);
        assertTrue(shown.isFloatMember());
        assertEquals(t.e1, shown.getFloatParentId());
        assertEquals(Collections.singletonMap(t.e11, 10), shown.getSelectedData());
    }

    @Test
    void olderRangePickerOpensWithoutAView() {
        EntityTreeFixture t = new EntityTreeFixture("CF7N_M2");
        FormView view = new FormView(null, null);
        // The older overload takes the callback, the chosen members and a sign string as separate
        // arguments. With no stop level set, its tree comes out whole, E11 included.
        CustomF7utils.openCustomF7Range(t.model, "Entity", null, false, null, new CloseCallBack("plugin", "range"),
                view, Collections.emptyList(), "range-sign");

        MemberF7Parameter shown = EntityTreeFixture.shownParameter(view);
        assertEquals(Arrays.asList(t.root + "<:Entity Entity", t.e1 + "<" + t.root + ":E1 Org1", t.e11 + "<" + t.e1 + ":E11 Org11",
                t.e2 + "<" + t.root + ":E2 Org2"), EntityTreeFixture.nodes(DynamicTreeBuilder.get(shown).buildTree(new TreeView(), new PageCache("older-page"))));
    }
}
