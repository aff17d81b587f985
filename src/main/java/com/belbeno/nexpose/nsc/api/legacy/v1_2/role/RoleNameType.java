/*
 * Identifies a role by a required name and an optional scope, both mapped as XML attributes. Scope
 * defaults to SILO when no value is set. Both setters validate, and the two-argument constructor
 * routes through them.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.role;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.MultiTenancyScope;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "RoleNameType")
@XmlAccessorType(XmlAccessType.NONE)
public class RoleNameType
{

	protected String m_name;
	/**
	 * Stays SILO when the scope attribute is absent or the no-argument constructor is used.
	 */
	protected MultiTenancyScope m_scope = MultiTenancyScope.SILO;

    public RoleNameType()
    {
    }

    public RoleNameType(String name, MultiTenancyScope scope)
    {
    	setName(name);      
        setScope(scope);
    }

    @XmlAttribute(name = "name", required = true)
    public String getName()
    {
        return m_name;
    }
    public void setName(String name)
    {
    	// Blank names such as "   " are rejected, but an accepted name is stored untrimmed, so "
    	// admin " keeps its spaces.
    	if (name == null || name.trim().isEmpty())
        {
            throw new IllegalArgumentException("The role name must be specified");
        }
        m_name = name;
	}


	@XmlAttribute(name = "scope")
	public MultiTenancyScope getScope()
	{
		return m_scope;
	}

	public void setScope(MultiTenancyScope scope)
	{
		// An explicit null is refused rather than falling back to the SILO default.
		if (scope == null)
        {
            throw new IllegalArgumentException("The scope for the role cannot be null");
        }
        m_scope = scope;
	}
}
