/*
 * Marks scan pool messages as inbound and keys each one by the id of the engine it came from.
 */
package com.belbeno.nexpose.nsc.scan.pool.processors;

import com.belbeno.nexpose.scan.pool.MessageInboundProcessor;
import com.belbeno.nexpose.scan.pool.id.ScanPoolID;
import com.belbeno.nexpose.scan.pool.messages.IScanPoolMessage;

/**
 * EngineSourced messages are inbound
 */
public class EngineSourcedMessageProcessor extends MessageInboundProcessor
{
    @Override
    protected ScanPoolID getCategorizationID(IScanPoolMessage scanPoolMessage)
    {
        // The engine id becomes the categorization key the inbound base processor uses for this
        // message.
        return scanPoolMessage.getEngineID();
    }
}
