package com.belbeno.nexpose.scan.pool;

import com.belbeno.nexpose.scan.pool.id.ScanPoolID;
import com.belbeno.nexpose.scan.pool.messages.IScanPoolMessage;

import java.util.List;

/**
 * Scan member pool message manager.</br>
 *
 * This manager will handle the execution of a scan pool partner group discovery, collect outbound messages to send to
 * the scan member pool partners and process inbound messages.
 *
 */
public interface IScanPoolMessageManager {

    /**
     * Header key under which BaseScanPoolMessageManager stores each message's ScanPoolMessageType
     * before sending it to the inbound or outbound endpoint. Any route or processor that reads the
     * type must use this exact name, so renaming it changes what every consumer of those endpoints
     * sees.
     */
    static final String MESSAGE_TYPE_HEADER = "message_type";

    /**
     * Starts the scan member pool message manager.
     *
     * @param scanPoolManager Scan pool associated with the message manager.
     * @return True if the scan member message partner manager started, false if there were errors.
     */
    public boolean start(IScanPoolManager scanPoolManager);

    /**
     * Checks if the scan pool message manager is the started state.
     *
     * @return True if scan pool message manager is started, false if not started.
     */
    public boolean isStarted();

    /**
     * Stops the scan member pool message manager.
     *
     */
    public void stop();

    /**
     * Encodes a scan pool discovery message.
     *
     * @param message Message to encode.
     * @return Sting form of encoded message.
     */
    public String encodeMessage(IScanPoolMessage message);

    /**
     * Decodes a scan pool discovery message.
     *
     * @param message Message to decode.
     * @return Scan pool decoded message.
     */
    public IScanPoolMessage decodeInboundMessage(String message);

    /**
     * Decodes a scan pool discovery message.
     *
     * @param message Message to decode.
     * @return Scan pool decoded message.
     */
    public IScanPoolMessage decodeOutboundMessage(String message);

    /**
     * Queues an outbound message for processing.
     *
     * @param message Message to queue.
     */
    public void queueOutboundMessage(IScanPoolMessage message);

    /**
     * Queues an outbound message for processing.
     *
     * @param message Encoded message to queue.
     */
    public void queueOutboundMessage(String message);

    /**
     * Queues an inbound message for processing.
     *
     * @param message Message to queue.
     */
    public void queueInboundMessage(IScanPoolMessage message);

    /**
     * Queues an inbound message for processing.
     *
     * @param message Encoded message to queue.
     */
    public void processMessage(String message);

    /**
     * Gets the outbound messages for a scan member pool partner ID. After the messages are retrieved the outbound
     * message queue will be cleared of all the queued messages.
     *
     * @param partnerID ID of the partner to get messages for.
     * @return Messages in the queue for the partner, the queue will be empty after the messages are retrieved.
     */
    public List<String> getOutboundMessages(ScanPoolID partnerID);

    /**
     * Gets the inbound messages for a scan member pool partner ID. After the messages are retrieved the inbound
     * message queue will be cleared of all the queued messages.
     *
     * @param partnerID ID of the partner to get messages for.
     * @return Messages in the queue for the partner, the queue will be empty after the messages are retrieved.
     */
    public List<String> getInboundMessages(ScanPoolID partnerID);
}
