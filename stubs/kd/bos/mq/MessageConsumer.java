// Stand-in for the host platform's type kd.bos.mq.MessageConsumer.
package kd.bos.mq;

/** Handles the messages of a queue. */
public interface MessageConsumer {
    void onMessage(Object body, String messageId, boolean resend, MessageAcker acker);
}
