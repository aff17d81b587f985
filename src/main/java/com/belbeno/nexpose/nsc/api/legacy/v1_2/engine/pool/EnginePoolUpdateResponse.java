package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine.pool;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;

/**
 * Used to transmit back the engine pool identifier as well as sync identifier to the requestor.
 * 
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "EnginePoolUpdateResponse")
public class EnginePoolUpdateResponse extends Response
{
	//
	//  Fields
	//
	
	/**
	 * The engine pool identifier.
	 */
	protected long m_enginePoolID;
	
	
	//
	//  Constructors
	//
	
	/**
	 * Default constructor.
	 */
	public EnginePoolUpdateResponse()
	{
		super(null);
		// Always throws after the super call, so the response must be built with a syncId.
		// Creating it through this public no-argument constructor fails.
		throw new RuntimeException("The default constructor may not be invoked.");
	}
	
	/**
	 * Response constructor.  
	 * 
	 * Used when the request syncId should be included 
	 * in the response stream.
	 * 
	 * @param syncId   Synchronization identifier.
	 */
	public EnginePoolUpdateResponse(String syncId)
	{
		// This form leaves the pool identifier at 0.
		super(syncId);
	}
	
	/**
	 * Response constructor.  
	 * 
	 * Used when the request syncId should be included 
	 * in the response stream.
	 * 
	 * @param syncId           Synchronization identifier.
	 * @param enginePoolID     Engine pool identifier.
	 */
	public EnginePoolUpdateResponse(String syncId, long enginePoolID)
	{
		super(syncId);
		// Stored without a range check. The handler passes the int identifier from the service,
		// widened to long.
		m_enginePoolID = enginePoolID;
	}
	
	
	//
	//  Public interface
	//
	
	/**
	 * @return  the identifier of the engine pool.
	 */
	@XmlAttribute(name = "id", required = true)
	@XmlSchemaType(name = "positiveInteger")
	public long getEnginePoolID()
	{
		// Declared as long, but written out with the positiveInteger schema type.
		return m_enginePoolID;
	}

	/**
	 * @param  enginePoolID     Engine pool identifier.
	 */
	public void setEnginePoolID(long enginePoolID)
	{
		m_enginePoolID = enginePoolID;
	}
}
