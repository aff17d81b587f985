package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine.pool;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.MultiTenancyScope;
import com.belbeno.util.NumberUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Used represents an engine pool in a scope.
 * 
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class EnginePoolSummary
{
	//
	//  Fields
	//
	
	/**
	 * Scope in which the engine pool exists.
	 */
	protected MultiTenancyScope m_scope;

	/**
	 * Identifier of the engine pool.
	 */
	protected int m_id;
	
	/**
	 * Name of the engine pool.
	 */
	protected String m_name;

	
	//
	//  Constructors
	//
	
	/**
	 * Default constructor. Required for some frameworks.
	 */
	public EnginePoolSummary()
	{
	}
	
	/**
	 * Convenience constructor.  
	 * 
	 * @param    id      Identifier of the engine pool.
	 * @param    name    Name of the engine pool.
	 * @param    scope   Scope in which the engine pool exists.
	 */
	public EnginePoolSummary(Integer id, String name, MultiTenancyScope scope)
	{
		// The setters check their values, so a bad argument throws IllegalArgumentException and no
		// object is returned. The id is checked first, so it is the one reported when several
		// arguments are bad. A null id is unboxed to int and throws NullPointerException instead.
		this.setID(id);
		
		this.setName(name);

		this.setScope(scope);
	}

	
	//
	//  Public interface
	// 
	
	/**
	 * @return  Scope in which the engine pool exists.
	 */
	@XmlAttribute(name = "scope", required = true)
	public MultiTenancyScope getScope()
	{
		return m_scope;
	}

	/**
	 * @param  scope  Scope in which the engine pool exists.
	 */
	public void setScope(MultiTenancyScope scope)
	{
		// Null is refused because scope is a required XML attribute.
		if (scope == null)
		{
			throw new IllegalArgumentException("The engine pool scope cannot be null.");
		}
		
		m_scope = scope;
	}

	/**
	 * @return  Identifier of the engine pool.
	 */
	@XmlAttribute(name = "id", required = true)
	@XmlSchemaType(name = "positiveInteger")
	public int getID()
	{
		// Returns 0 when the default constructor was used and setID was never called.
		return m_id;
	}

	/**
	 * @param   id   Identifier of the engine pool.
	 */
	public void setID(int id)
	{
		// Any id that NumberUtils.isPositive refuses is rejected, in line with the positiveInteger
		// schema type on the getter.
		if (NumberUtils.isPositive(id) == false)
		{
			throw new IllegalArgumentException("The engine pool identifier must be a positive integer");
		}
		
		m_id = id;
	}

	/**
	 * @return  Name of the engine pool.
	 */
	@XmlAttribute(name = "name", required = true)
	public String getName()
	{
		return m_name;
	}
	
	/**
	 * @param   name   Name of the engine pool.
	 */
	public void setName(String name)
	{
		// Both null and empty names are rejected. A name made only of spaces is accepted.
		if ((name == null) || (name.isEmpty()))
		{
			throw new IllegalArgumentException("The engine pool name must be specified");
		}
		
		m_name = name;
	}
}
