/*
 * One user takes the edit lock of a saved flow, then a second user meets it through two checks.
 * checkIsLock throws a KDBizException naming the flow number and the holder. checkIsLockInPage
 * instead disables saving, adds a notice and sets a page-cache flag. Run again as the holder, the
 * page check adds no notice, and unlock then succeeds.
 */
package kd.epm.eb.business.taskflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A flow locked by another user is refused (checkIsLock) or opened read-only (checkIsLockInPage). */
class TaskFlowLockCheckTest {

    /**
     * The lock helper is seen to act on the user in the thread's RequestContext, so switching
     * users means installing a fresh context.
     */
    private static void actAs(long userId) {
        RequestContext ctx = new RequestContext();
        ctx.setCurrUserId(userId);
        RequestContext.set(ctx);
    }

    /**
     * Clearing the context after each test stops the last user leaking into other tests on the
     * same thread.
     */
    @AfterEach
    void resetUser() {
        RequestContext.set(null);
    }

    @Test
    void aFlowLockedByAnotherUserIsRefusedOrReadOnly() {
        // The user row is saved so the lock messages can show its name, and the flow row so they
        // can show its number.
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", 911L);
        user.set("name", "Zhang");
        DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("eb_bgmtaskflow");
        flow.set("id", 9311L);
        flow.set("number", "TF-01");
        SaveServiceHelper.save(new DynamicObject[]{user, flow});

        actAs(911L);
        // The lock is keyed by flow 9311 and model 9310, and the same pair is passed to every
        // check and to unlock.
        assertTrue(TaskFlowLockHelper.lock(9311L, 9310L));
        actAs(912L);
        KDBizException e = assertThrows(KDBizException.class, () -> TaskFlowLockHelper.checkIsLock(9311L, 9310L));
        assertTrue(e.getMessage().contains("TF-01") && e.getMessage().contains("Zhang"), e.getMessage());

        // A FormView built with null arguments suffices, as the check works on its controls,
        // notices and page cache.
        FormView view = new FormView(null, null);
        TaskFlowLockHelper.checkIsLockInPage(9311L, 9310L, view);
        assertFalse(view.isEnable("btn_save"));
        assertEquals("用户Zhang正在编辑，只能查看。", view.getNotices().get(0).getMessage());
        // The flag is the string "false" when another user holds the lock.
        assertEquals("false", view.getPageCache().get("checkIsLockInPage"));

        actAs(911L);
        FormView own = new FormView(null, null);
        TaskFlowLockHelper.checkIsLockInPage(9311L, 9310L, own);
        assertTrue(own.getNotices().isEmpty());
        assertTrue(TaskFlowLockHelper.unlock(9311L, 9310L));
    }
}
