package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class is used to represent a response carrying the configuration of the
 * scan engine.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "EngineConfigResponse")
public class EngineConfigResponse extends Response {
	/**
	 * A default constructor is necessary for serialization. Throw an exception
	 * if it is ever used to avoid undefined state.
	 */
	EngineConfigResponse() {
		// The super call must precede the throw, so this constructor never returns.
		super(null);
		throw new RuntimeException("The default constructor may not be invoked.");
	}

	/**
	 * Constructor for EngineConfigResponse
	 * 
	 * @param syncID The synchronized identifier for the request resulting in this 
	 *               response.
	 * @param engineConfig The engine configuration. 
	 */
	public EngineConfigResponse(String syncID, EngineConfig engineConfig) {
		super(syncID);
		setEngineConfig(engineConfig);
	}

	public EngineConfig m_engineConfig;

	/** 
	 * @return The engine configuration for the engine specified by the previous 
	 *         request. 
	 */
	@XmlElement(name = "EngineConfig", required = true)
	public EngineConfig getEngineConfig() {
		return m_engineConfig;
	}

	/**
	 * @param m_engineConfig sets the required engine configuration related to 
	 *                       this response.
	 */
	public void setEngineConfig(EngineConfig m_engineConfig) {
		// A response without a configuration cannot be built, which keeps the required
		// EngineConfig element present.
		if (m_engineConfig == null) {
			throw new IllegalArgumentException("The engine configuration must be specified.");
		}
		this.m_engineConfig = m_engineConfig;
	}
}
