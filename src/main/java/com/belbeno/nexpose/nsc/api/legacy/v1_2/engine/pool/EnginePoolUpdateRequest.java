package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine.pool;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Update the specified engine pool.
 * 
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "EnginePoolUpdateRequest")
public class EnginePoolUpdateRequest extends Request
{
	//
	//  Fields
	//
	
	/**
	 * The engine pool to be updated.
	 */
	protected EnginePoolTypeID m_enginePoolTypeID;
	
	
	//
	//  Public interface
	//
	
	/**
	 * @return  The engine pool to be updated.
	 */
	@XmlElement(name = "EnginePool", required = true)
	public EnginePoolTypeID getEnginePoolTypeID()
	{
		// Required in the XML. It is null only if the setter was never called.
		return m_enginePoolTypeID;
	}
	
	/**
	 * @param  enginePoolTypeID   The engine pool to be updated.
	 */
	public void setEnginePoolTypeID(EnginePoolTypeID enginePoolTypeID)
	{
		// Rejects a null pool so the handler has something to convert. This check guards only the
		// setter.
		if (enginePoolTypeID == null)
		{
			throw new IllegalArgumentException("The engine pool must be specified");
		}
		
		m_enginePoolTypeID = enginePoolTypeID;
	}
}
