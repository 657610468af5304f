// Stand-in for the host platform's type kd.bos.servicehelper.workflow.MessageCenterServiceHelper.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.workflow.engine.msg.info.MessageInfo;

/** The message center of this process: sent messages are kept, each with a new id. */
public class MessageCenterServiceHelper {

    private static final AtomicLong SEQ = new AtomicLong(1000L);
    private static final List<MessageInfo> SENT = new ArrayList<>();

    public static Long sendMessage(MessageInfo message) {
        if (message.getUserIds() == null || message.getUserIds().isEmpty()) {
            throw new IllegalArgumentException("a message needs receivers");
        }
        long id = SEQ.incrementAndGet();
        message.setId(id);
        synchronized (SENT) {
            SENT.add(message);
        }
        return id;
    }

    /** The messages sent to a user, oldest first. */
    public static List<MessageInfo> getMessages(Long userId) {
        List<MessageInfo> out = new ArrayList<>();
        synchronized (SENT) {
            for (MessageInfo m : SENT) {
                if (m.getUserIds().contains(userId)) {
                    out.add(m);
                }
            }
        }
        return out;
    }
}
