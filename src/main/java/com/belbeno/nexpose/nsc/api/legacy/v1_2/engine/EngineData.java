package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.MultiTenancyScope;
import com.belbeno.util.NumberUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * This class contains the base configuration data about an engine. It does not 
 * contain assigned sites or the scan activity for the engine.
 */
@XmlType()
@XmlAccessorType(XmlAccessType.NONE)
public class EngineData {
	/** The identifier used to create an engine. */
	private static final int CREATE_ID = -1;

	/** The minimum acceptable port value. */
	private static final int MIN_PORT = 0;

	/** The maximum acceptable port value. */
	private static final int MAX_PORT = 65535;

	/** The unique identifier for the engine. */
	protected int m_id;

	/** The unique name of the engine. */
	protected String m_name;

	/** The IP address of the engine. */
	protected String m_address;

	/** The port for the engine. */
	protected int m_port;

	/** The scope of the engine. */
	protected MultiTenancyScope m_scope;
	/**
	 * Constructor for EngineData, a default constructor is necessary for
	 * serialization.
	 */
	public EngineData() { }

	/**
	 * The scope is not set here; subclasses set it after this call.
	 */
	public EngineData(final int id, final String name, final String address, final int port) {
		setID(id);
		setName(name);
		setAddress(address);
		setPort(port);
	}

	/**
	 * @return the unique identifier for the engine.
	 */
	@XmlAttribute(name="id",required=true)
	public int getID() {
		return m_id;
	}

	/**
	 * @param id Set the unique identifier for the engine.
	 */
	public void setID(final int id) {
		// Positive IDs address existing engines. -1 is the only other accepted value and marks an
		// engine to be created. 0 and other negatives are rejected.
		if (NumberUtils.isPositive(id) || (id == CREATE_ID)) {
			m_id = id;
		} else {
			throw new IllegalArgumentException(
											   "The engine identifier must be "+
													   CREATE_ID + " or a positive integer");
		}
	}

	/**
	 * @return the unique name of the engine.
	 */
	@XmlAttribute(name="name",required=true)
	public String getName() {
		return m_name;
	}

	/**
	 * @param name Set the unique name of the engine.
	 */
	public void setName(final String name) {
		// Only null or empty is rejected here, so a name of spaces passes. The address check below
		// trims first.
		if ((name == null) || name.isEmpty()) {
			throw new IllegalArgumentException("The engine name must be specified");
		}
		m_name = name;
	}

	/**	 
	 * @return the IP address of the engine.
	 */
	@XmlAttribute(name="address",required=true)
	public String getAddress() {
		return m_address;
	}

	/**
	 * @param address Set the IP address of the engine.
	 */
	public void setAddress(final String address) {
		// A blank or whitespace-only address is rejected, but the format is not checked.
		if ((address == null) || address.trim().isEmpty()) {
			throw new IllegalArgumentException("The engine address must be specified");
		}
		m_address = address;
	}

	/**
	 * @return the port for the engine.
	 */
	@XmlAttribute(name="port",required=true)
	@XmlSchemaType(name = "nonNegativeInteger")
	public int getPort() {
		return m_port;
	}

	/**
	 * @param port Set the port for the engine.
	 */
	public void setPort(final int port) {
		// Both bounds are inclusive, so 0 and 65535 are accepted and 65536 is not.
		if ((port < MIN_PORT) || (port > MAX_PORT)) {
			throw new IllegalArgumentException("The specified port '"+ port +
					"' is invalid. Acceptable port values are between "+
					MIN_PORT +" and "+ MAX_PORT);
		}
		m_port = port;
	}

	/**
	 * @return the scope of the engine.
	 */
	@XmlAttribute(name="scope",required=true)
	public MultiTenancyScope getScope() {
		return m_scope;
	}

	/**
	 * @param scope Sets the scope of the engine.
	 */
	public void setScope(final MultiTenancyScope scope) {
		// Null is rejected, yet the no-argument constructor leaves the scope null until something
		// sets it.
		if(scope == null) {
			throw new IllegalArgumentException("The engine scope is invalid.");
		}
		m_scope = scope;
	}

	public EnginePriority getPriority() { //stub
		return EnginePriority.NORMAL;
	}

	public void setPriority(final EnginePriority priority) { //stub

	}
}
