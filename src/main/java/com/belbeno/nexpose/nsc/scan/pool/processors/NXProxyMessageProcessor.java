/*
 * Bridges NX proxy traffic between the service layer's communication handler and the scan engines.
 * Outgoing content goes through the inner MessageManager.sendMessage. That method records the
 * scan-pool-to-engine id mapping and queues an NXProxyRequest on the scan pool message manager.
 * Incoming NXProxyResponse bodies arrive through process(). They are mapped back to an engine,
 * wrapped in a ProviderID and handed to the single registered listener. A response can be resolved
 * only for an engine this instance has already sent a request to.
 */
package com.belbeno.nexpose.nsc.scan.pool.processors;

import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.NSEScanManager;
import com.belbeno.nexpose.nsc.scan.pool.ProviderID;
import com.belbeno.nexpose.nsc.scan.pool.ScanPoolManager;
import com.belbeno.nexpose.scan.IScanManager;
import com.belbeno.nexpose.scan.pool.id.ScanPoolEngineID;
import com.belbeno.nexpose.scan.pool.messages.requests.impl.NXProxyRequest;
import com.belbeno.nexpose.scan.pool.messages.responses.impl.NXProxyResponse;
import com.belbeno.service.api.IProviderID;
import com.belbeno.service.api.SPILookup;
import com.belbeno.service.api.remote.ICommunicationHandler;
import com.belbeno.service.api.remote.IProviderMessageConnection;
import com.belbeno.service.api.remote.IProviderMessageListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message processor that relays NX proxy messages between the provider message connection and the scan engines
 */
public class NXProxyMessageProcessor implements Processor
{
    private static Logger ms_logger = LoggerFactory.getLogger(NXProxyMessageProcessor.class);

    /**
     * Looked up when the instance is created. The constructor then registers MessageManager as
     * this handler's message connection.
     */
    private ICommunicationHandler m_serviceProxyManager = SPILookup.getService(ICommunicationHandler.class);
    private MessageManager m_messageManager = new MessageManager();
    /**
     * Fetched at construction, so NSC must already hold a scan pool manager by then.
     */
    private ScanPoolManager m_scanPoolManager = NSC.getScanPoolManager();
    /**
     * Written in sendMessage and read in process(), mapping scan pool engine ids back to NSE
     * engine ids.
     */
    private Map<ScanPoolEngineID, EngineID> m_scanPoolEngineMap = new HashMap<>();

    public NXProxyMessageProcessor()
    {
        m_serviceProxyManager.setMessageConnection(m_messageManager);
    }

    @Override
    public void process(Exchange exchange) throws Exception
    {
        // The route must deliver an NXProxyResponse body. Any other body type fails this cast with
        // a ClassCastException.
        final NXProxyResponse nxProxyResponse = (NXProxyResponse)exchange.getIn().getBody();
        ms_logger.debug("Received Msg.: {}", exchange.getClass().getSimpleName());

        final ScanPoolEngineID engineID = nxProxyResponse.getEngineID();
        // Null when no request has yet been sent to this engine through sendMessage.
        final EngineID nseEngineID = m_scanPoolEngineMap.get(engineID);
        final IScanManager scanManager = m_scanPoolManager.getNSEManager().getScanManager(nseEngineID);

        // Without a scan manager, the response is logged and dropped rather than delivered.
        if (scanManager == null)
        {
            ms_logger.error("Unable to process message. Failed to retrieve NSE manager for {}. {}",
                            engineID, exchange.getClass().getSimpleName());
            return;
        }

        // Repeats the map lookup to get the NSE engine id and pairs it with the engine name, so
        // the listener can tell which engine replied.
        final ProviderID providerID = new ProviderID(m_scanPoolEngineMap.get(engineID), scanManager.getScanEngineName());

        m_messageManager.deliverMessage(providerID, nxProxyResponse.getMessageContent());
    }

    /**
     * Holds at most one listener at a time. It is both the connection the handler sends through
     * and the path that replies come back on.
     */
    private class MessageManager implements IProviderMessageConnection
    {
        private IProviderMessageListener m_providerMessageListener;

        @Override
        public void addMessageListener(IProviderMessageListener messageListener)
        {
            // Registering a second listener fails instead of replacing the first one.
            if (m_providerMessageListener != null)
            {
                throw new IllegalStateException("already received message listener");
            }

            m_providerMessageListener = messageListener;
        }

        @Override
        public void removeMessageListener(IProviderMessageListener messageListener)
        {
            // The argument is not compared. Whatever listener is registered gets cleared.
            if (m_providerMessageListener == null)
            {
                throw new IllegalStateException("no message listener currently exists");
            }

            m_providerMessageListener = null;
        }

        @Override
        public void sendMessage(IProviderID providerID, Object content)
        {
            // The caller must pass a ProviderID, otherwise this cast throws.
            final EngineID engineID = ((ProviderID)providerID).getEngineID();
            final NSEScanManager nseScanManager = (NSEScanManager)m_scanPoolManager.getNSEManager().getScanManager(engineID);

            try
            {
                // Recording the mapping before queuing means the later response can be traced back
                // to this engine. A missing scan manager shows up here as a RuntimeException,
                // which is caught below.
                m_scanPoolEngineMap.put(nseScanManager.getScanPoolEngineID(), engineID);

                NXProxyRequest nxProxyRequest = new NXProxyRequest(m_scanPoolManager.getConsoleID(),
                                                                   nseScanManager.getScanPoolEngineID(),
                                                                   (String)content);

                m_scanPoolManager.getMessageManager().queueOutboundMessage(nxProxyRequest);
            }
            catch (IOException | RuntimeException ex) // don't re-throw runtime exceptions
            {
                // Failures are only logged, so the handler gets no signal that the message was not
                // queued.
                ms_logger.error("Message exchange failed.", ex);
            }
        }

        private void deliverMessage(IProviderID providerID, String content)
        {
            // With no listener registered, the content is logged and then discarded.
            if (m_providerMessageListener != null)
            {
                m_providerMessageListener.messageReceived(providerID, content);
            }
            else
            {
                ms_logger.warn("No message listener to deliver message {}", content);
            }
        }
    }
}
