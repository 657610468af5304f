/*
 * Checks the per-user category tree for analysis canvases. The first call to getCateTree creates a
 * root and one default child for the current user, and later calls reuse them; query returns only
 * the current user's rows. The helpers below save categories with the creator set to the current
 * user, so they depend on the user id the test puts in the request context. The second test traces
 * next-sequence values, number and name checks scoped to the user, and a delete that moves canvas
 * links up to the deleted category's parent.
 */
package kd.epm.eb.business.analysiscanvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AnalysisCanvasCateServiceTest {

    private final AnalysisCanvasCateService service = AnalysisCanvasCateService.getInstance();
    /**
     * Read when the test instance is built, before any test switches the user, so restoreUser can
     * put the context back. JUnit builds a new instance for each test method by default.
     */
    private final long savedUser = RequestContext.get().getCurrUserId();

    @AfterEach
    void restoreUser() {
        RequestContext.get().setCurrUserId(savedUser);
    }

    /**
     * Saves a category under parent and returns its generated id. The name is set equal to the
     * number, so checkNameExisted("B1") can find it by name. The creator is the user currently set
     * in the context, which the per-user assertions rely on.
     */
    private static long category(long parent, String number, int sequence) {
        DynamicObject cate = BusinessDataServiceHelper.newDynamicObject("eb_analysiscanvas_cate");
        cate.set("parent", parent);
        cate.set("number", number);
        cate.set("name", number);
        cate.set("sequence", sequence);
        cate.set("creator", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{cate});
        return cate.getLong("id");
    }

    /**
     * Links one canvas id to one category. The same canvas may be linked to several categories, as
     * 9_001 is below.
     */
    private static void canvasIn(long cate, long canvas) {
        DynamicObject cmp = BusinessDataServiceHelper.newDynamicObject("eb_analysiscanvas_cmp");
        cmp.set("cate", cate);
        cmp.set("canvas", canvas);
        SaveServiceHelper.save(new DynamicObject[]{cmp});
    }

    @Test
    void firstVisitSeedsRootAndDefaultPerUserOnlyOnce() {
        RequestContext.get().setCurrUserId(8_420_001L);
        TreeNode tree = service.getCateTree();
        assertEquals("全部分类", tree.getText());
        assertEquals("", tree.getParentid());
        assertEquals(1, tree.getChildren().size());
        TreeNode def = tree.getChildren().get(0);
        assertEquals("默认分类", def.getText());
        assertTrue(service.isDefault(Long.valueOf(def.getId())));
        assertFalse(service.isDefault(Long.valueOf(tree.getId())));

        TreeNode again = service.getCateTree();
        assertEquals(tree.getId(), again.getId());
        assertEquals(def.getId(), again.getChildren().get(0).getId());
        // Two rows, the root and the default, show that the second call seeded nothing new.
        assertEquals(2, service.query().size());

        RequestContext.get().setCurrUserId(8_420_002L);
        TreeNode other = service.getCateTree();
        assertNotEquals(tree.getId(), other.getId());
        // Still two: query counts only the new user's root and default, not the first user's.
        assertEquals(2, service.query().size());
    }

    @Test
    void sequencesUniquenessAndDeleteMovingCanvasesToTheParent() {
        RequestContext.get().setCurrUserId(8_420_003L);
        TreeNode tree = service.getCateTree();
        long root = Long.parseLong(tree.getId());
        // With only the seeded default under a fresh root, the next sequence is 1.
        assertEquals(1, service.getCurNodeSequence(root));
        long a = category(root, "A1", service.getCurNodeSequence(root));
        category(root, "A3", 3);
        long b = category(a, "B1", service.getCurNodeSequence(a));
        // The root now holds the default, A1 at sequence 1 and A3 set to 3, and the next value is
        // 4. B1 has no children, so its next value is 1.
        assertEquals(4, service.getCurNodeSequence(root));
        assertEquals(1, service.getCurNodeSequence(b));
        // B1 sits under A1, so the root's direct children are the default, A1 and A3.
        assertEquals(3, service.getCateTree().getChildren().size());

        // A null id checks the number against all of this user's categories. Passing A1's own id
        // leaves A1 out, so keeping its number on edit is not a clash.
        assertTrue(service.checkNumberExisted(null, "A1"));
        assertFalse(service.checkNumberExisted(a, "A1"));
        // 0L matches no category, so the name B1 counts as taken.
        assertTrue(service.checkNameExisted(0L, "B1"));
        RequestContext.get().setCurrUserId(8_420_004L);
        // Another user sees no A1, which shows that uniqueness is per user.
        assertFalse(service.checkNumberExisted(null, "A1"));
        RequestContext.get().setCurrUserId(8_420_003L);

        canvasIn(a, 9_001L);
        canvasIn(b, 9_002L);
        canvasIn(b, 9_001L);
        // A is deleted together with the listed subtree ids. The links of A and B move to A's
        // parent, the root. The HashSet comparison below ignores whether 9_001, linked to both,
        // ends up once or twice.
        service.delete(a, Arrays.asList(a, b));
        assertEquals(null, service.load(a));
        assertEquals(null, service.load(b));
        AnalysisCanvasCollectService collect = AnalysisCanvasCollectService.getInstance();
        assertEquals(new HashSet<>(Arrays.asList(9_001L, 9_002L)),
                new HashSet<>(collect.queryCanvasIdByCate(Collections.singletonList(root))));
        assertTrue(collect.queryCanvasIdByCate(Arrays.asList(a, b)).isEmpty());

        // the root has no parent: nothing is deleted
        long def = Long.parseLong(tree.getChildren().get(0).getId());
        service.delete(root, Collections.singletonList(def));
        assertNotNull(service.load(def));
    }
}
