/*
 * Runs scan pool message traffic through an Apache Camel context and producer template that this
 * class owns. start brings the context up and then the template, and stop takes them down in the
 * reverse order. Messages go onto one of two direct endpoints with their type in a header. Encoded
 * strings are first decoded by subclass hooks, and any string that decodes to null is dropped with
 * a warning.
 */
package com.belbeno.nexpose.scan.pool;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.scan.pool.id.ScanPoolMessageID;
import com.belbeno.nexpose.scan.pool.messages.IScanPoolMessage;
import com.belbeno.nexpose.scan.pool.messages.ScanPoolMessageType;
import com.belbeno.nexpose.scan.pool.utils.ScanPoolMessageCodec;

import java.util.Map;
import java.util.TreeMap;

import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.model.ModelCamelContext;

/**
 * Base message manager for a scan member pool.
 *
 */
public abstract class BaseScanPoolMessageManager implements IScanPoolMessageManager {

	/**
	 * Outbound and inbound traffic use separate direct endpoints, so routes on each side only see
	 * their own messages.
	 */
	protected static final String OUTBOUND_MESSAGE_ENDPOINT = "direct:messageOutboundEndpoint";
	protected static final String INBOUND_MESSAGE_ENDPOINT = "direct:messageInboundEndpoint";

	/**
	 * The context and the template are created with the object but stay idle until start; the
	 * template is bound to this context.
	 */
	protected final ModelCamelContext m_camelContext = new DefaultCamelContext();
	protected final ProducerTemplate m_producerTemplate = m_camelContext.createProducerTemplate();

	protected boolean m_isStarted = false;

	@Override
	public boolean start(IScanPoolManager scanPoolManager) {
		try {
			m_camelContext.start();
		} catch (Exception e) {
			LoggerConstants.DEFAULT_LOGGER.error(e.getLocalizedMessage());
			return false;
		}

		// The template is started only after the context has started successfully.
		try {
			m_producerTemplate.start();
		} catch (Exception e) {
			LoggerConstants.DEFAULT_LOGGER.error(e.getLocalizedMessage());

			// If the template fails to start, the already started context is stopped so that a
			// false result leaves nothing running.
			try {
				m_camelContext.stop();
			} catch (Exception excep) {
				LoggerConstants.DEFAULT_LOGGER.error(excep.getLocalizedMessage());
			}

			return false;
		}

		// Set only when both parts have started.
		m_isStarted = true;

		return true;
	}

	@Override
	public boolean isStarted() {
		return m_isStarted;
	}

	@Override
	public void stop() {
		// Each part is stopped in its own try block, so a failure in the template still lets the
		// context stop, and the flag is cleared either way.
		try {
			m_producerTemplate.stop();
		} catch (Exception e) {
			LoggerConstants.DEFAULT_LOGGER.warn(e.getLocalizedMessage());
		}

		try {
			m_camelContext.stop();
		} catch (Exception e) {
			LoggerConstants.DEFAULT_LOGGER.warn(e.getLocalizedMessage());
		}

		m_isStarted = false;
	}

	@Override
	public String encodeMessage(IScanPoolMessage message) {
		LoggerConstants.DEFAULT_LOGGER.trace("Encoding message {} : {}", message.getMessageType(), message.getMessageID());
		return ScanPoolMessageCodec.encodeMessage(message);
	}

	@Override
	public abstract IScanPoolMessage decodeInboundMessage(String encodedMessage);

	@Override
	public void queueOutboundMessage(IScanPoolMessage message) {
		Map<String, Object> headers = new TreeMap<>();
		ScanPoolMessageType messageType = message.getMessageType();
		ScanPoolMessageID messageID = message.getMessageID();

		// The message object itself is the body, not its encoded string; the header lets routes
		// branch on the type.
		headers.put(MESSAGE_TYPE_HEADER, messageType);

		LoggerConstants.DEFAULT_LOGGER.trace("Queueing out bound message {} : {}", messageType, messageID);

		m_producerTemplate.sendBodyAndHeaders(OUTBOUND_MESSAGE_ENDPOINT, message, headers);

		LoggerConstants.DEFAULT_LOGGER.trace("Queued out bound message {} : {}", messageType, messageID);
	}

	@Override
	public void queueOutboundMessage(String encodedMessage) {
		// A null result means the subclass does not support the message, so it is logged and not
		// queued.
		IScanPoolMessage message = decodeOutboundMessage(encodedMessage);

		if (message == null) {
			LoggerConstants.DEFAULT_LOGGER.warn("Unsupported JSON message.");
		} else {
			queueOutboundMessage(message);
		}
	}

	@Override
	public void queueInboundMessage(IScanPoolMessage message) {
		Map<String, Object> headers = new TreeMap<>();
		ScanPoolMessageType messageType = message.getMessageType();

		headers.put(MESSAGE_TYPE_HEADER, messageType);

		LoggerConstants.DEFAULT_LOGGER.trace("Queuing {} inbound message: {}", messageType, message.getMessageID());

		m_producerTemplate.sendBodyAndHeaders(INBOUND_MESSAGE_ENDPOINT, message, headers);

		LoggerConstants.DEFAULT_LOGGER.trace("Queued {} inbound message: {}", messageType, message.getMessageID());
	}

	@Override
	public void processMessage(String encodedMessage) {
		IScanPoolMessage message = decodeInboundMessage(encodedMessage);

		if (message == null) {
			LoggerConstants.DEFAULT_LOGGER.warn("Unsupported JSON message.");
		} else {
			queueInboundMessage(message);
		}
	}
}
