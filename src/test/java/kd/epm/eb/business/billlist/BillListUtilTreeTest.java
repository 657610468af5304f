package kd.epm.eb.business.billlist;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;

/** The first visit presets the bills under control from billandfield/billper.json; top-level rows (parent 0) hang under the root. */
class BillListUtilTreeTest {

    @Test
    void theFirstVisitPresetsTheBillsUnderControl() {
        TreeNode root = new BillListUtil().getUserBillTree();
        // A null and an empty child list both fail; the preset must leave at least one top-level
        // row.
        assertFalse(root.getChildren() == null || root.getChildren().isEmpty());
        assertFalse(BillListUtil.queryNodeBySys(null).isEmpty());
    }
}
