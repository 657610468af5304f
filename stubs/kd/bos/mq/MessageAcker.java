// Stand-in for the host platform's type kd.bos.mq.MessageAcker.
package kd.bos.mq;

/** Tells the queue what became of a delivered message. */
public interface MessageAcker {

    /** The message was handled and leaves the queue. */
    void ack(String messageId);

    /** The message could not be handled now and is to be delivered again. */
    void deny(String messageId);

    /** The message is dropped without being handled. */
    void discard(String messageId);
}
