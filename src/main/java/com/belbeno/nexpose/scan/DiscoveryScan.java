/*
 * A BaseScan that carries a discovery configuration; getConfigID reads the ID through that
 * configuration, returns null while none is set, and is left out of JSON.
 */
package com.belbeno.nexpose.scan;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;

import java.util.Objects;

public class DiscoveryScan extends BaseScan {
	private DiscoveryConfig m_config;

	public void setDiscoveryConfig(DiscoveryConfig config){
		m_config = config;
	}
	public DiscoveryConfig getDiscoveryConfig(){
		return m_config;
	}

	@JsonIgnore
	public ConfigID getConfigID() {
		if (Objects.nonNull(m_config))
			return m_config.getConfigID();

		return null;
	}
		
}
