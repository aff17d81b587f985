/*
 * Identifies an object by a numeric ID within a silo, so equality, hashing and ordering all use
 * both parts.
 */
package com.belbeno.nexpose.repositories;

import com.belbeno.model.identity.typesafe.TypeSafeID;
import com.belbeno.multitenant.silo.SiloID;

import java.util.Objects;

public abstract class SiloScopeID<T extends Number> extends TypeSafeID<T> implements Comparable<SiloScopeID<T>>, ISiloScopeID<T>
{
	public static final String SILOID_PROPERTY = "siloID";
	protected SiloID m_siloID;
	
    public SiloScopeID(SiloID siloID, T id)
    {
        super(id);
        // super(id) must come first, so the null silo check follows it; hashCode and compareTo
        // then rely on a non-null silo.
        if (siloID == null)
        {
            throw new IllegalArgumentException("Silo ID cannot be null.");
        }
        m_siloID = siloID;
    }

    @Override
    public SiloID getSiloID()
    {
        return m_siloID;
    }
    
	@SuppressWarnings("unchecked")
    @Override
    public T getID()
    {
        return (T)super.getID();
    }

    @Override
    public int hashCode()
    {
        // Folds the ID's upper 32 bits into the lower ones and mixes in the silo hash; for an ID
        // of 5 the shifted term is 0, giving 5 XOR the silo hash.
        return (int)(getID().longValue() ^ (getID().longValue() >> 32) ^ m_siloID.hashCode());
    }

    /**
     * @param obj
     * @return boolean if SiloID and ID are the same
     */
    @Override
    public boolean equals(final Object obj)
    {
        // Any SiloScopeID subclass with the same ID and silo counts as equal, whatever its
        // concrete type.
        if (!(obj instanceof SiloScopeID))
            return false;
        SiloScopeID other = (SiloScopeID)obj;
        if (!getID().equals(other.getID()))
            return false;
        return Objects.equals(getSiloID(), other.getSiloID());
    }

    @Override
    public int compareTo(SiloScopeID<T> other)
    {
        // SiloID not guaranteed to be comparable. Downcast Object to String for compareTo extraction.
        int result = ((String) getSiloID().getID()).compareTo((String) other.getSiloID().getID());
        if (result != 0)
            return result;
        return Long.compare(getID().longValue(), other.getID().longValue());
    }
}
