package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine.pool;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.MultiTenancyScope;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Used represents an engine pool in a scope and to transmit the fields to update on an engine pool.
 * 
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class EnginePoolTypeID extends BaseEnginePool
{
	//
	//  Fields
	//
	
	/**
	 * Identifier of the engine pool.
	 */
	protected Integer m_id;
	
	/**
	 * Starts as an empty list so getEngines does not return null for a new instance. setEngines
	 * can still replace it with null.
	 */
	protected List<EngineName> m_engineNames = new ArrayList<>();
	
	//
	//  Constructors
	//
	
	/**
	 * Default constructor. Required for some frameworks.
	 */
	public EnginePoolTypeID()
	{
	}
	
	/**
	 * Convenience constructor.  
	 * 
	 * @param    id      Identifier of the engine pool.
	 * @param    name    Name of the engine pool.
	 * @param    scope   Scope in which the engine pool exists.
	 */
	public EnginePoolTypeID(Integer id, String name, MultiTenancyScope scope)
	{
		// setId stores the id without any check, so null or non-positive values are kept as given.
		this.setId(id);
		
		this.setName(name);

		this.setScope(scope);
	}

	
	//
	//  Public interface
	//

	/**
	 * @return  Identifier of the engine pool.
	 */
	@XmlAttribute(name = "id", required = true)
	@XmlSchemaType(name = "positiveInteger")
	public Integer getId()
	{
		return m_id;
	}

	/**
	 * @param   id   Identifier of the engine pool.
	 */
	public void setId(Integer id)
	{
		m_id = id;
	}
	
	/**
	 * @return  The list of engines in this pool.
	 */
	@XmlElement(name = "Engine")
	public List<EngineName> getEngines()
	{
		// Returns the stored list itself, so changes to it change this pool. Each entry is written
		// as an Engine element.
		return m_engineNames;
	}
	
	/**
	 * @param  engineNames   The list of engines in this pool.
	 */
	public void setEngines(List<EngineName> engineNames)
	{
		m_engineNames = engineNames;
	}
}
