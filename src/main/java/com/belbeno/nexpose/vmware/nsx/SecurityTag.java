/*
 * Holds a tag's name, description and id, checked once in the constructor and never changed after.
 * Name and id must be non-empty; the description must be non-null but may be empty, and any
 * invalid value makes the constructor throw IllegalArgumentException.
 */
package com.belbeno.nexpose.vmware.nsx;

import javax.annotation.concurrent.Immutable;
import javax.validation.constraints.NotNull;

@Immutable
public class SecurityTag
{
    @NotNull
    private String m_name;
    @NotNull
    private String m_desc;
    @NotNull
    private String m_id;
    
    public SecurityTag(@NotNull final String name, @NotNull final String desc, @NotNull final String id)
    {
        setName(name);
        setDescription(desc);
        setID(id);
    }
    
    @NotNull
    public String getName()
    {
        return m_name;
    }
    
    @NotNull
    public String getDescription()
    {
        return m_desc;
    }
    
    @NotNull
    public String getID()
    {
        return m_id;
    }
    
    /**
     * Private and called only from the constructor, which is what keeps the object unchanged after
     * construction.
     */
    private void setID(@NotNull final String id)
    {
        if(id == null || id.isEmpty())
        {
            throw new IllegalArgumentException("invalid id: " + id);
        }
        
        m_id = id;
    }

    private void setDescription(@NotNull final String desc)
    {
        // Unlike name and id, an empty description is accepted.
        if(desc == null)
        {
            throw new IllegalArgumentException("invalid description: " + desc);
        }
        
        m_desc = desc;
    }

    private void setName(@NotNull final String name)
    {
        if(name == null || name.isEmpty())
        {
            throw new IllegalArgumentException("invalid name: " + name);
        }
        
        m_name = name;
    }
}
