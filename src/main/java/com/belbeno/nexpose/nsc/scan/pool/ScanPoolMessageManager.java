package com.belbeno.nexpose.nsc.scan.pool;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.nsc.scan.pool.processors.EngineSourcedMessageProcessor;
import com.belbeno.nexpose.nsc.scan.pool.processors.EngineTargetedMessageProcessor;
import com.belbeno.nexpose.nsc.scan.pool.processors.NXProxyMessageProcessor;
import com.belbeno.nexpose.scan.pool.BaseScanPoolMessageManager;
import com.belbeno.nexpose.scan.pool.IScanPoolManager;
import com.belbeno.nexpose.scan.pool.MessageInboundProcessor;
import com.belbeno.nexpose.scan.pool.MessageOutboundProcessor;
import com.belbeno.nexpose.scan.pool.id.ScanPoolID;
import com.belbeno.nexpose.scan.pool.messages.IScanPoolMessage;
import com.belbeno.nexpose.scan.pool.messages.ScanPoolMessageType;
import com.belbeno.nexpose.scan.pool.utils.ScanPoolMessageCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.camel.builder.RouteBuilder;

/**
 * Console side message manager. It queues outbound messages per target engine and inbound messages
 * per source engine, and adds the NX proxy route.
 */
public class ScanPoolMessageManager extends BaseScanPoolMessageManager
{
    /**
     * Both processors live as long as the manager. getOutboundMessages and getInboundMessages
     * drain them by scan pool id.
     */
    private final MessageOutboundProcessor m_messageOutboundProcessor = new EngineTargetedMessageProcessor();
    private final MessageInboundProcessor m_messageInboundProcessor = new EngineSourcedMessageProcessor();

    /**
     * Adds in the required NSE/do routes to the camel context.
     * @param scanPoolManager The implementation specific scan pool manager.
     */
    @Override
    public boolean start(final IScanPoolManager scanPoolManager)
    {
        // The routes are registered before the base start. Any failure here returns false, and the
        // base start is then never called.
        try
        {
            // setup any required routes specific to the implementation
            RouteBuilder rb = new RouteBuilder()
            {
                @Override
                public void configure() throws Exception
                {
                    // Constructing this processor registers its message connection with the
                    // communication handler.
                    final NXProxyMessageProcessor nxProxyProcessor = new NXProxyMessageProcessor();

                    // outbound routes
                    from("direct:messageOutboundEndpoint").process(m_messageOutboundProcessor);

                    //inbound routes
                    from("direct:messageInboundEndpoint").choice().
                            when(header("message_type").isEqualTo(ScanPoolMessageType.NX_PROXY)).process(nxProxyProcessor).
                            endChoice();
                }
            };
            m_camelContext.addRoutes(rb);
        }
        catch (Exception e)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Scan pool message manager initialization failure: {}", e.getMessage(), e);
            return false;
        }

        return super.start(scanPoolManager);
    }

    /**
     * Retrieves the outbound messages for the requested {@link ScanPoolID}
     * @param toID - scan pool id
     * @return list of outbound messages
     */
    @Override
    public List<String> getOutboundMessages(ScanPoolID toID)
    {
        // An empty queue yields an empty list. Messages are encoded in the order the processor
        // returns them, and the result is read-only.
        List<IScanPoolMessage> messages = m_messageOutboundProcessor.getMessages(toID);
        List<String> encodedMessages = new ArrayList<>(messages.size());

        for (IScanPoolMessage message : messages)
            encodedMessages.add(encodeMessage(message));

        return Collections.unmodifiableList(encodedMessages);
    }

    /**
     * Get the inbound messages for the requested {@link ScanPoolID}
     * @param fromID - scan pool id
     * @return list of inbound messages
     */
    public List<String> getInboundMessages(ScanPoolID fromID)
    {
        List<IScanPoolMessage> messages = m_messageInboundProcessor.getMessages(fromID);
        List<String> encodedMessages = new ArrayList<>(messages.size());

        for (IScanPoolMessage message : messages)
            encodedMessages.add(encodeMessage(message));

        return Collections.unmodifiableList(encodedMessages);
    }

    /**
     * Decodes the scan pool message
     *
     * @param message The message to be translated to a camel body
     * @return The decoded scan pool message.
     */
    public IScanPoolMessage decodeInboundMessage(String message)
    {
        // A null from the codec is passed straight through, so callers must handle null. The
        // inbound and outbound directions use different codecs.
        IScanPoolMessage pm = ScanPoolMessageCodec.decodeNSCMessage(message);
        if (pm != null)
        {
            LoggerConstants.DEFAULT_LOGGER.trace("Decoded message service {} : {}", pm.getMessageType(), pm.getMessageID());
        }

        return pm;
    }

    /**
     * Decodes the scan pool message
     *
     * @param message The message to be translated to a camel body
     * @return The decoded scan pool message.
     */
    public IScanPoolMessage decodeOutboundMessage(String message)
    {
        IScanPoolMessage pm = ScanPoolMessageCodec.decodeNSEMessage(message);
        if (pm != null)
        {
            LoggerConstants.DEFAULT_LOGGER.trace("Decoded message service {} : {}", pm.getMessageType(), pm.getMessageID());
        }

        return pm;
    }
}
