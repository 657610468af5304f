/*
 * Checks how the scheduled integration task reads its number parameter and what it reports. The
 * parameter lists groups separated by commas, and the schemes within a group separated by vertical
 * bars. The task gathers every problem it finds and throws them together in one KDBizException.
 */
package kd.epm.eb.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The scheduled integration task runs its scheme groups and reports every group it cannot run. */
class DataIntegrationTaskBaseTest {

    /**
     * The task type has one method left to implement, given here as a lambda returning false. The
     * methods the test calls on it are therefore the interface's default methods.
     */
    private final DataIntegrationTaskBase inputTask = () -> false;

    /**
     * Saves an integration scheme of type 1 under model 12601, numbered with a T10_ prefix;
     * enabled sets its status.
     */
    private static long scheme(String number, boolean enabled) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_integration");
        scheme.set("number", "T10_" + number);
        scheme.set("name", number);
        scheme.set("type", "1");
        scheme.set("status", enabled);
        scheme.set("modelid", 12601L);
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        return scheme.getLong("id");
    }

    private static Map<String, Object> params(String numbers) {
        Map<String, Object> params = new HashMap<>();
        params.put("number", numbers);
        return params;
    }

    @Test
    void groupsThatCannotRunAreReported() {
        scheme("S1", true);
        scheme("S2", false);
        scheme("S3", true);
        long s4 = scheme("S4", true);
        // A query condition links S4 with schedule status 0. No condition links S1 or S3.
        DynamicObject condition = BusinessDataServiceHelper.newDynamicObject("eb_integration_query");
        condition.set("number", "C4");
        condition.set("schedulestatus", "0");
        condition.getDynamicObjectCollection("integrationids").addNew().set("fbasedataid_id", s4);
        SaveServiceHelper.save(new DynamicObject[]{condition});

        // "T10_S1|T10_S2,T10_S3" splits into the groups [T10_S1, T10_S2] and [T10_S3], in order.
        assertEquals(Arrays.asList(Arrays.asList("T10_S1", "T10_S2"), Arrays.asList("T10_S3")),
                inputTask.getAllSchemeNumbers(params("T10_S1|T10_S2,T10_S3")));
        // Four groups run at once. The first holds the disabled S2 and the unknown S9, and the
        // fourth the unknown S8; each of these is reported with all its numbers, including the
        // valid S1. S3 is enabled but no condition links it, and S4's condition has schedule
        // status 0.
        String message = assertThrows(KDBizException.class,
                () -> inputTask.execute(params("T10_S1|T10_S2|T10_S9,T10_S3,T10_S4,T10_S1|T10_S8"))).getMessage();
        assertTrue(message.contains("分组中有不存在的或未启用的方案：[T10_S1, T10_S2, T10_S9]"), message);
        assertTrue(message.contains("分组中有不存在的或未启用的方案：[T10_S1, T10_S8]"), message);
        assertTrue(message.contains("未匹配上启用的执行方案：[T10_S3]"), message);
        assertTrue(message.contains("未匹配上设置为定时任务状态的执行方案：[T10_S4]"), message);

        Map<String, Object> unknownModel = params("T10_S1");
        unknownModel.put("modelNumber", "T10_NONE");
        // A model number that matches no model is named in the error.
        assertTrue(assertThrows(KDBizException.class, () -> inputTask.execute(unknownModel)).getMessage().contains("T10_NONE"));
    }
}
