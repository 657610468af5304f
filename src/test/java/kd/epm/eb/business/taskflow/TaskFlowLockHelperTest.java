/*
 * Walks one flow's edit lock through two users. It starts free and the first user takes it. The
 * second user can neither take nor release it, but can take it once the holder unlocks.
 * getLockInfo reports the holder's id as a string under "userid", or an empty result when no lock
 * exists.
 */
package kd.epm.eb.business.taskflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;

/** The edit lock of a task flow belongs to the user who took it. */
class TaskFlowLockHelperTest {

    /**
     * Installs a new RequestContext carrying the given user id on this thread.
     */
    private static void actAs(long userId) {
        RequestContext ctx = new RequestContext();
        ctx.setCurrUserId(userId);
        RequestContext.set(ctx);
    }

    @AfterEach
    void resetUser() {
        RequestContext.set(null);
    }

    @Test
    void onlyTheHolderCanReleaseTheLock() {
        Long flowId = 9301L;
        Long modelId = 9300L;
        actAs(901L);
        assertTrue(TaskFlowLockHelper.getLockInfo(flowId, modelId).isEmpty());
        assertTrue(TaskFlowLockHelper.lock(flowId, modelId));
        assertEquals("901", TaskFlowLockHelper.getLockInfo(flowId, modelId).get("userid"));

        actAs(902L);
        // While 901 holds the lock, lock and unlock by 902 both return false and leave the holder
        // unchanged.
        assertFalse(TaskFlowLockHelper.lock(flowId, modelId));
        assertFalse(TaskFlowLockHelper.unlock(flowId, modelId));
        assertEquals("901", TaskFlowLockHelper.getLockInfo(flowId, modelId).get("userid"));

        actAs(901L);
        assertTrue(TaskFlowLockHelper.unlock(flowId, modelId));
        assertTrue(TaskFlowLockHelper.getLockInfo(flowId, modelId).isEmpty());
        actAs(902L);
        assertTrue(TaskFlowLockHelper.lock(flowId, modelId));
        assertTrue(TaskFlowLockHelper.unlock(flowId, modelId));
    }
}
