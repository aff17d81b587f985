/*
 * Marks scan pool messages as outbound and keys each one by the id of the engine it targets.
 */
package com.belbeno.nexpose.nsc.scan.pool.processors;

import com.belbeno.nexpose.scan.pool.MessageOutboundProcessor;
import com.belbeno.nexpose.scan.pool.id.ScanPoolID;
import com.belbeno.nexpose.scan.pool.messages.IScanPoolMessage;

/**
 * EngineTargeted messages are outbound
 */
public class EngineTargetedMessageProcessor extends MessageOutboundProcessor
{
    @Override
    protected ScanPoolID getCategorizationID(IScanPoolMessage scanPoolMessage)
    {
        // The engine id becomes the categorization key the outbound base processor uses for this
        // message.
        return scanPoolMessage.getEngineID();
    }
}
