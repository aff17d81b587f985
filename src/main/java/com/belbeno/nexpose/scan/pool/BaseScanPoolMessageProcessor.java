package com.belbeno.nexpose.scan.pool;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.scan.pool.id.ScanPoolID;
import com.belbeno.nexpose.scan.pool.id.ScanPoolMessageID;
import com.belbeno.nexpose.scan.pool.messages.IScanPoolMessage;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

/**
 * Base scan pool message processor.</br>
 *
 * This has the scan pool member ID to message ID collection, the message ID to message collection and a message ID
 * to message callback because most messages need to be categorized by an ID to avoid over submitting the same message
 * and the callbacks are so a scan member pool partner can be notified when replies to a message have been received.
 *
 *
 */
public abstract class BaseScanPoolMessageProcessor<T1 extends ScanPoolID, T2 extends IScanPoolMessage> implements Processor {

    /**
     * TreeMap keys need a natural ordering, so T1 and ScanPoolMessageID must be Comparable and
     * never null. A message ID is kept both under its categorization ID here and as a key in
     * m_messageByMessageID.
     */
    private final Map<T1, Set<ScanPoolMessageID>> m_messageIDsByID = new TreeMap<>();
    private final Map<ScanPoolMessageID, T2> m_messageByMessageID = new TreeMap<>();
    private final Map<ScanPoolMessageID, Set<ScanPoolMessageCallback>> m_messageCallbackByMessageID = new TreeMap<>();

    private final boolean m_shouldQueue;

    /**
     * Initializes whether or not the message should be queued for later retrieval.
     *
     * @param shouldQueue True if message should be queued, false if not.
     */
    public BaseScanPoolMessageProcessor(boolean shouldQueue) {
        m_shouldQueue = shouldQueue;
    }

    /**
     * Registers a callback function that will execute when a message has been received is received with the
     * message ID in the callback.
     *
     * @param callback Callback with the message ID and callback function.
     */
    public synchronized void registerCallback(ScanPoolMessageCallback callback) {
        Set<ScanPoolMessageCallback> callbacks;
        ScanPoolMessageID messageID = callback.getMessageID();

        // There is one callback set per message ID. Callbacks compare by their own UUID, so
        // distinct callbacks for the same message ID all stay in the set.
        if (!m_messageCallbackByMessageID.containsKey(messageID)) {
            callbacks = new TreeSet<>();
            m_messageCallbackByMessageID.put(messageID, callbacks);
        } else {
            callbacks = m_messageCallbackByMessageID.get(messageID);
        }

        callbacks.add(callback);

        LoggerConstants.DEFAULT_LOGGER.debug("Registered message service callback: " + callback);
    }

    /**
     * Un-registers a callback function that will execute when a message has been received is received with the
     * message ID in the callback. Other callbacks registered for the same message ID are kept.
     *
     * @param callback Callback with the message ID and callback function.
     */
    public synchronized void unregisterCallback(ScanPoolMessageCallback callback) {
        Set<ScanPoolMessageCallback> callbacks;
        ScanPoolMessageID messageID = callback.getMessageID();

        if (m_messageCallbackByMessageID.containsKey(messageID)) {
            callbacks = m_messageCallbackByMessageID.get(messageID);

            // A warning appears only when this callback was not registered for this message ID; the
            // set is removed once it is empty.
            if (!callbacks.remove(callback)) {
                LoggerConstants.DEFAULT_LOGGER.warn("Unregistering callback that was not registered: " + callback);
            } else {
                LoggerConstants.DEFAULT_LOGGER.debug("Unregistered message service callback: " + callback);
            }

            if (callbacks.isEmpty()) {
                m_messageCallbackByMessageID.remove(messageID);
            }
        }
    }

    /**
     * Gets messages that are for a scan member pool ID and have been queued, this is useful if messages were never
     * causalized by the scan member ID and message ID.</br>
     *
     * This will remove the messages from the queue and the caller will be responsible for processing all the messages.
     *
     * @param id ID with queued messages.
     * @return Messages with the ID and will be removed from the queue.
     */
    public synchronized List<T2> getMessages(T1 id) {
        List<T2> messages = new LinkedList<>();

        if (m_messageIDsByID.containsKey(id)) {
            // The entry is removed from both maps, so a second call for the same ID returns an
            // empty list. Messages come back in message ID order.
            for (ScanPoolMessageID messageID : m_messageIDsByID.remove(id)) {
                messages.add(m_messageByMessageID.remove(messageID));
            }
        }

        // Always returns a list, empty when nothing is queued for the ID.
        return Collections.unmodifiableList(messages);
    }

    /**
     * Checks if there are messages that are for a scan member pool ID and have been queued.
     *
     * @param id ID with queued messages.
     * @return True if there are messages, false if not.
     */
    public synchronized boolean hasMessages(T1 id) {
        if (m_messageIDsByID.containsKey(id)) {
            return !m_messageIDsByID.get(id).isEmpty();
        }

        return false;
    }

    @Override
    public synchronized void process(Exchange exchange) throws Exception {
        T2 message = this.getMessageBody(exchange);
        T1 categorizationID = this.getCategorizationID(message);
        ScanPoolMessageID messageID = message.getMessageID();

        LoggerConstants.DEFAULT_LOGGER.trace("Message service processor received: " + messageID);

        // A message with a registered callback goes only to the callbacks and is never queued,
        // even when m_shouldQueue is true.
        if (m_messageCallbackByMessageID.containsKey(messageID)) {
            for (ScanPoolMessageCallback callback : m_messageCallbackByMessageID.get(messageID)) {
                LoggerConstants.DEFAULT_LOGGER.trace("Invoking message service callback: " + messageID);

                callback.handle(message);
            }
        } else {
            // With no callback and queueing off, the message is dropped without any log.
            if (m_shouldQueue) {
                Set<ScanPoolMessageID> scanPoolMessageIDs;

                if (!m_messageIDsByID.containsKey(categorizationID)) {
                    scanPoolMessageIDs = new TreeSet<>();
                    m_messageIDsByID.put(categorizationID, scanPoolMessageIDs);
                } else {
                    scanPoolMessageIDs = m_messageIDsByID.get(categorizationID);
                }

                // A repeated message ID adds no second entry here, and the later message replaces
                // the earlier one below.
                scanPoolMessageIDs.add(messageID);

                m_messageByMessageID.put(messageID, message);
            }
        }
    }

    /**
     * Gets the message body from the exchange.
     *
     * @param exchange Exchange with the message.
     * @return Message body.
     */
    protected abstract T2 getMessageBody(Exchange exchange);

    /**
     * Gets the categorization ID for a message.
     *
     * @param message Message to get categorization ID from.
     * @return Categorization ID for the message.
     */
    protected abstract T1 getCategorizationID(IScanPoolMessage message);
}
