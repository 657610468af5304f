package kd.epm.eb.common.message;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Sends notices to users through the message center.
 */
public class MessageUtils {

    /**
     * One shared instance; the class keeps no state between sends.
     */
    private static final MessageUtils INSTANCE = new MessageUtils();

    /** The channel a notice is pushed on besides the message center. */
    public enum MessageType {
        YUNZHIJIA("yunzhijia");

        private final String notifyType;

        MessageType(String notifyType) {
            this.notifyType = notifyType;
        }

        public String getNotifyType() {
            return notifyType;
        }
    }

    private MessageUtils() {
    }

    public static MessageUtils get() {
        return INSTANCE;
    }

    /** Sends a notice about a form to the users, from the current user; gives the message id. */
    public Long sendMessage(String entityNumber, String title, String content, List<Long> receivers, MessageType type) {
        // The sender is the user of the current request, and no tag or link is set.
        return sendMessageWithSender(entityNumber, title, content, receivers, type, RequestContext.get().getCurrUserId(), null, null);
    }

    /** Sends a notice about a form to the users from the given sender, with a tag; gives the message id. */
    public Long sendMessageWithSender(String entityNumber, String title, String content, List<Long> receivers, MessageType type,
                                      Long senderId, String tag) {
        return sendMessageWithSender(entityNumber, title, content, receivers, type, senderId, tag, null);
    }

    /** Sends a notice about a form to the users from the given sender, with a tag and a link; gives the message id. */
    public Long sendMessageWithSender(String entityNumber, String title, String content, List<Long> receivers, MessageType type,
                                      Long senderId, String tag, String url) {
        // With no receivers nothing is sent and null is returned, not a message id.
        if (receivers == null || receivers.isEmpty()) {
            return null;
        }
        MessageInfo info = new MessageInfo();
        info.setEntityNumber(entityNumber);
        info.setType("message");
        info.setMessageTitle(new LocaleString(title));
        info.setMessageContent(new LocaleString(content));
        info.setUserIds(receivers);
        info.setSenderId(senderId);
        // The send time is the time of this call.
        info.setSendTime(new Date());
        // Tag, link and channel are set only when given, so a null type sets no extra channel.
        if (tag != null) {
            info.setMessageTag(new LocaleString(tag));
        }
        if (url != null) {
            info.setContentUrl(url);
        }
        if (type != null) {
            info.setNotifyType(type.getNotifyType());
        }
        return MessageCenterServiceHelper.sendMessage(info);
    }
}
