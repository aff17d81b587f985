/*
 * Models a JAXB response naming one silo: its ID goes out as the required "id" attribute beside
 * the sync ID held by Response, and only a non-empty ID is accepted.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class SiloInstanceResponse extends Response
{
	protected String m_siloID;

	/**
	 * Always throws after the super call, so every instance has to come from a constructor that
	 * takes a sync ID.
	 */
	SiloInstanceResponse()
	{
		super(null);

		throw new RuntimeException("The default constructor may not be invoked.");
	}

	public SiloInstanceResponse(String syncID)
	{
		super(syncID);
	}
	
	public SiloInstanceResponse(String syncID, String siloID)
	{
		super(syncID);
		
		setSiloID(siloID);
	}
	
	@XmlAttribute(name = "id", required = true)
	public String getSiloID()
	{
		return m_siloID;
	}
	
	public void setSiloID(String siloID)
	{
		if((siloID == null) || siloID.isEmpty()) throw new IllegalArgumentException("The silo ID cannot be null or empty.");
		
		m_siloID = siloID;
	}
}
