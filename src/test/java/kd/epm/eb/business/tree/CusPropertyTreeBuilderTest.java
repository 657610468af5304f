/*
 * Tests CusPropertyTreeBuilder, which builds the custom-property picker tree for one model and
 * dimension. buildTree lists the dimension's properties in dseq order. stepLoadTree then loads one
 * property's values under the cached tree key and marks the preselected values as checked. The
 * same builder, TreeView and PageCache are reused across both calls, so the second call works from
 * what the first one stored.
 */
package kd.epm.eb.business.tree;

import static kd.epm.eb.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.cache.PageCache;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

/** The custom-property picker lists a dimension's properties, expandable when they have values, and loads the values on expanding. */
class CusPropertyTreeBuilderTest {

    @Test
    void propertiesAndTheirValuesAreLoadedStepByStep() {
        save("eb_customproperty", "id", 11601L, "model", 11600L, "dimension", 11610L, "number", "Color", "name", "Color", "dseq", 1);
        save("eb_customproperty", "id", 11602L, "model", 11600L, "dimension", 11610L, "number", "Size", "name", "Size", "dseq", 2);
        // Other belongs to dimension 11611, so it must not appear for dimension 11610.
        save("eb_customproperty", "id", 11603L, "model", 11600L, "dimension", 11611L, "number", "Other", "name", "Other", "dseq", 3);
        save("eb_custompropertyvalue", "id", 11621L, "property", 11601L, "number", "Red", "name", "Red", "dseq", 1);
        save("eb_custompropertyvalue", "id", 11622L, "property", 11601L, "number", "Blue", "name", "Blue", "dseq", 2);
        // A second row for value 11621 is written straight into t_eb_custompropertyvalue, with
        // only its id and property id.
        DB.execute(BgBaseConstant.epm, "insert into t_eb_custompropertyvalue (fid, fpropertyid) values (?, ?)", new Object[]{11621L, 11601L});

        MemberF7Parameter f7 = new MemberF7Parameter();
        f7.setModelId(11600L);
        f7.setDimensionId(11610L);
        f7.setShowType("name");
        f7.setFunctionType(1);
        // Value 11622 (Blue) is preselected; the map value 1 is passed as given.
        f7.setSelectedData(Collections.singletonMap(11622L, 1));
        CusPropertyTreeBuilder builder = CusPropertyTreeBuilder.get(f7);
        TreeView tree = new TreeView();
        PageCache cache = new PageCache("cusprop-page");

        TreeNode root = builder.buildTree(tree, cache);
        List<TreeNode> properties = root.getChildren();
        // Only Color and Size belong to dimension 11610.
        assertEquals(2, properties.size());
        TreeNode color = properties.get(0);
        assertEquals("Color", color.getText());
        assertFalse(color.isLeaf());
        // Color has values, so it is not a leaf; it is also expected to be disabled.
        assertTrue(color.isDisabled());
        // Size has no values, so it is a leaf with no child list at all, rather than an empty one.
        assertTrue(properties.get(1).isLeaf());
        assertNull(properties.get(1).getChildren());

        // Expanding node id 11601 loads Color's values into the tree control. The builder's cache
        // key ties this call to the tree cached by buildTree.
        builder.stepLoadTree(tree, Collections.singletonList("11601"), builder.getCacheTreeKey(), null, null, cache);
        List<String> loaded = tree.getNodes().stream().map(TreeNode::getText).collect(Collectors.toList());
        assertTrue(loaded.contains("Red") && loaded.contains("Blue"), loaded.toString());
        // Only the preselected Blue (11622) comes back as checked.
        assertEquals(Collections.singletonList("11622"), tree.getTreeState().getCheckedNodes().stream()
                .map(m -> String.valueOf(m.get("id"))).collect(Collectors.toList()));
    }
}
