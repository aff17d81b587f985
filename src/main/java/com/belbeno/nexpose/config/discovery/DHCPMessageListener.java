/*
 * Collects DHCP configuration results as they arrive, keyed by result ID, and lets a caller take
 * each one out once. Every arrival wakes threads waiting on this listener's monitor, so a caller
 * can wait and then call get until its ID appears.
 */
package com.belbeno.nexpose.config.discovery;

import com.belbeno.service.dhcp.api.IDHCPConfigureResult;
import com.belbeno.service.dhcp.api.IDHCPListener;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DHCPMessageListener implements IDHCPListener {
	private static final Logger ms_logger = LoggerFactory.getLogger(DHCPMessageListener.class);
	private Map<UUID, IDHCPConfigureResult> m_dhcpStatusMap = new ConcurrentHashMap<>();

	public DHCPMessageListener() {
		super();
	}

	public IDHCPConfigureResult get(UUID configID) {
		Objects.requireNonNull(configID, "The config id cannot be null");
		// Removes as it reads, so each result is handed out at most once; null means nothing has
		// arrived for that ID or it was already taken.
		return m_dhcpStatusMap.remove(configID);
	}
	
	@Override
	public void configurationResult(IDHCPConfigureResult message) {
		Objects.requireNonNull(message, "The message cannot be null");
		Objects.requireNonNull(message.getName(), "The message name cannot be null");
		// A later result with the same ID replaces an unread earlier one; a null ID throws, since
		// ConcurrentHashMap rejects null keys.
		m_dhcpStatusMap.put(message.getID(), message);
		ms_logger.trace("Configuration Result Received: {}", message);
		// notifyAll requires holding this object's monitor, hence the synchronized block.
		synchronized (this) {
			this.notifyAll();
		}
	}
}
