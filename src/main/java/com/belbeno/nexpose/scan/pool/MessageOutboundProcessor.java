package com.belbeno.nexpose.scan.pool;

import com.belbeno.nexpose.scan.pool.id.ScanPoolID;
import com.belbeno.nexpose.scan.pool.messages.IScanPoolMessage;

import org.apache.camel.Exchange;

/**
 * Scan pool outbound message processor.</br>
 *
 * This has the scan pool member ID to message ID collection, the message ID to message collection and a message ID
 * to message callback because most messages need to be categorized by an ID to avoid over submitting the same message
 * and the callbacks are so a scan member pool partner can be notified when replies to a message have been received.
 *
 */
public abstract class MessageOutboundProcessor extends BaseScanPoolMessageProcessor<ScanPoolID, IScanPoolMessage> {

    /**
     * Initializes the message processor for queuing messages.
     */
    public MessageOutboundProcessor() {
        // True keeps each message that has no callback under its categorization ID until
        // getMessages drains it.
        super(true);
    }

    @Override
    protected abstract ScanPoolID getCategorizationID(IScanPoolMessage message);

    @Override
    protected IScanPoolMessage getMessageBody(Exchange exchange) {
        // The body must be an IScanPoolMessage or the cast throws.
        return (IScanPoolMessage) exchange.getIn().getBody();
    }
}
