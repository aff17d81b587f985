package com.belbeno.nexpose.scan.pool;

import com.belbeno.nexpose.scan.pool.id.ScanPoolID;
import com.belbeno.nexpose.scan.pool.messages.IScanPoolMessage;

import org.apache.camel.Exchange;

/**
 * Scan pool inbound message processor.</br>
 *
 * This has the scan pool member ID to message ID collection, the message ID to message collection and a message ID
 * to message callback because most messages need to be categorized by an ID to avoid over submitting the same message
 * and the callbacks are so a scan member pool partner can be notified when replies to a message have been received.
 * </br>
 *
 * This processor should not queue up the messages, this only for immediate processing so callbacks should be registered
 * to get these messages.
 *
 */
public abstract class MessageInboundProcessor extends BaseScanPoolMessageProcessor<ScanPoolID, IScanPoolMessage> {

    /**
     * Initializes the message processor without queuing any messages.
     */
    public MessageInboundProcessor() {
        // False means a message whose ID has no registered callback is dropped. The callback must
        // be registered before the reply is processed.
        super(false);
    }

    @Override
    protected abstract ScanPoolID getCategorizationID(IScanPoolMessage message);

    /**
     * The body must be an IScanPoolMessage or the cast throws. BaseScanPoolMessageManager sends
     * the message object itself as the body.
     */
    @Override
    protected IScanPoolMessage getMessageBody(Exchange exchange) {
        return (IScanPoolMessage) exchange.getIn().getBody();
    }
}
