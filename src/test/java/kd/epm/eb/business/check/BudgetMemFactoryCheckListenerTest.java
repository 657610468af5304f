/*
 * Tests BudgetMemFactoryCheckListener on a model with one Account dimension and a dataset whose
 * cube holds only A1. A FactoryChangeEvent for A1 and A2 is posted on the event bus, and the test
 * polls the model creator's messages until one arrives. That message must name the dataset and
 * list A2 alone. A second, direct listener call for A1 alone must add no message.
 */
package kd.epm.eb.business.check;

import static kd.epm.eb.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.OlapCube;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.FactoryChangeEvent;

/** Changed members missing from (or stored wrongly in) a dataset's cube are reported to the model's creator. */
class BudgetMemFactoryCheckListenerTest {

    /**
     * Fixed ids for the model and its creator field. Messages are read for CREATOR.
     */
    private static final long MODEL = 12401L;
    private static final long CREATOR = 12409L;

    @Test
    void wrongFactorsAreReportedToTheCreator() throws InterruptedException {
        save("epm_model", "id", MODEL, "number", "FAC", "name", "Factors", "reporttype", "0", "creator", CREATOR);
        long dim = save("epm_dimension", "model", MODEL, "number", "Account", "name", "Account", "membermodel", "epm_accountmembertree").getLong("id");
        long a1 = save("epm_accountmembertree", "model", MODEL, "number", "A1", "name", "A1").getLong("id");
        long a2 = save("epm_accountmembertree", "model", MODEL, "number", "A2", "name", "A2").getLong("id");
        long ds = save("eb_dataset", "model", MODEL, "number", "DSF", "name", "Factors data").getLong("id");
        // A1 is added to the dataset's cube as a Stored member, with the cube name built from the
        // dataset id. A2 is never added.
        MemberMetadataItem stored = new MemberMetadataItem("A1");
        stored.setStorageType(MemberStorageTypes.Stored);
        OlapCube.get("eb_cube_" + ds).putMember("Account", stored);

        // posted on the module's event bus, as MemberAddServiceHelper does
        EventBusUtil.asyncPost(new FactoryChangeEvent(MODEL, dim, new HashSet<>(Arrays.asList(a1, a2)), 1L, "trace-1"));
        List<MessageInfo> inbox = MessageCenterServiceHelper.getMessages(CREATOR);
        // The event is handled asynchronously, so the inbox is polled every 50 ms up to 100 times,
        // about 5 seconds, and polling stops at the first message.
        for (int wait = 0; inbox.isEmpty() && wait < 100; wait++) {
            Thread.sleep(50);
            inbox = MessageCenterServiceHelper.getMessages(CREATOR);
        }
        assertEquals(1, inbox.size());
        String content = inbox.get(0).getMessageContent().getLocaleValue();
        // The message names the dataset as number-name and lists only A2 as a JSON array. A1,
        // which is stored correctly, must not be listed.
        assertTrue(content.contains("DSF-Factors data") && content.contains("[\"A2\"]") && !content.contains("A1\""), content);

        // The count is checked right after this direct call. Only the stored A1 changed, so the
        // inbox stays at one message.
        BudgetMemFactoryCheckListener.getInstance().memberChangeListener(
                new FactoryChangeEvent(MODEL, dim, new HashSet<>(Arrays.asList(a1)), 1L, "trace-2"));
        assertEquals(1, MessageCenterServiceHelper.getMessages(CREATOR).size());
    }
}
