package com.belbeno.nexpose.scan.pool;

import com.belbeno.nexpose.scan.pool.id.ScanPoolMessageID;
import com.belbeno.nexpose.scan.pool.messages.IScanPoolMessage;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Data structure to hold a scan pool message for a callback function.
 *
 */
public class ScanPoolMessageCallback implements Comparable<ScanPoolMessageCallback> {

    /**
     * Identity is this random UUID, not the message ID, so two callbacks for the same message ID
     * are never equal.
     */
    private final UUID m_uniqueID = UUID.randomUUID();
    /**
     * A count of one means only the first handle() releases waiters; later calls just replace the
     * message.
     */
    private final CountDownLatch m_messageReceived = new CountDownLatch(1);

    private final ScanPoolMessageID m_messageID;

    private IScanPoolMessage m_message;

    /**
     * Initializes the callback function with a message ID.
     *
     * @param messageID Message ID to callback message ID and function.
     */
    public ScanPoolMessageCallback(ScanPoolMessageID messageID) {
        m_messageID = messageID;
    }

    /**
     * Gets the message ID that can trigger the callback.
     *
     * @return Message ID.
     */
    public ScanPoolMessageID getMessageID() {
        return m_messageID;
    }

    /**
     * Gets the callback function message that has been received.
     *
     * @return Message.
     */
    public IScanPoolMessage getMessage() {
        return m_message;
    }

    /**
     * Checks if a message has been received.
     *
     * @return True if a message has been received, false if not.
     */
    public boolean hasMessage() {
        return m_message != null;
    }

    /**
     * Waits for the message to be received.
     *
     * @param timeout Time to wait.
     * @param unit Time unit.
     * @throws InterruptedException Waiting was interrupted.
     */
    public void await(int timeout, TimeUnit unit) throws InterruptedException {
        // The timed wait can end with no message, so check hasMessage() afterwards.
        m_messageReceived.await(timeout, unit);
    }

    /**
     * Waits for the message to be received.
     *
     * @throws InterruptedException Waiting was interrupted.
     */
    public void await() throws InterruptedException {
        m_messageReceived.await();
    }

    /**
     * Sets the message that will trigger the function.
     *
     * @param message Message that will trigger the function.
     */
    public void handle(IScanPoolMessage message) {
        // The message must be written before countDown(). The latch then makes the write visible
        // to threads returning from await().
        m_message = message;

        m_messageReceived.countDown();
    }

    @Override
    public int compareTo(ScanPoolMessageCallback other) {
        // Ordering by UUID is consistent with equals and hashCode, which the TreeSet in the
        // processor relies on.
        return m_uniqueID.compareTo(other.m_uniqueID);
    }

    @Override
    public String toString() {
        return m_uniqueID.toString() + "[" + m_messageID + "]";
    }

    @Override
    public int hashCode() {
        return m_uniqueID.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (other == this) {
            return true;
        }

        if (!(other instanceof ScanPoolMessageCallback)) {
            return false;
        }

        ScanPoolMessageCallback callback = (ScanPoolMessageCallback) other;

        if (!this.m_uniqueID.equals(callback.m_uniqueID)) {
            return false;
        }

        return true;
    }
}
