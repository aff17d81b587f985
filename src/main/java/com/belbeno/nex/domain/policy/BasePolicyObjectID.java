package com.belbeno.nex.domain.policy;

import com.belbeno.io.files.Files;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.silo.MultiTenancyScope;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

/**
 * The natural ID of an object of a policy benchmark: its name within its parent, the silo that
 * owns it (none for a global object) and, once stored, its unique (database) ID.
 */
public abstract class BasePolicyObjectID implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String m_id;
	private SiloID m_siloID;
	private Long m_uniqueID;

	protected BasePolicyObjectID(String id, SiloID siloID)
	{
		m_id = id;
		m_siloID = siloID;
	}

	/**
	 * @return The name of the object within its parent.
	 */
	public String getID()
	{
		return m_id;
	}

	/**
	 * @return The silo that owns the object, {@code null} for a global object.
	 */
	public SiloID getSiloID()
	{
		return m_siloID;
	}

	public void setSiloID(SiloID siloID)
	{
		m_siloID = siloID;
	}

	public MultiTenancyScope getScope()
	{
		return getSiloID() == null ? MultiTenancyScope.GLOBAL : MultiTenancyScope.SILO;
	}

	public boolean isGlobal()
	{
		return MultiTenancyScope.GLOBAL.equals(getScope());
	}

	public Long getUniqueID()
	{
		return m_uniqueID;
	}

	public void setUniqueID(Long uniqueID)
	{
		m_uniqueID = uniqueID;
	}

	public boolean hasUniqueID()
	{
		return m_uniqueID != null;
	}

	/**
	 * @return The ID made safe for use as a file name.
	 */
	public String getSafeFileName()
	{
		return Files.getSafeFileName(toString());
	}

	/**
	 * @param version The version of the copy.
	 * @return A new ID, unique to this ID and the version, for a copy of the object.
	 */
	public String generateID(long version)
	{
		return UUID.nameUUIDFromBytes((toString() + "#" + version).getBytes(StandardCharsets.UTF_8)).toString();
	}

	@Override
	public boolean equals(Object other)
	{
		if (other == null || other.getClass() != getClass())
			return false;
		BasePolicyObjectID that = (BasePolicyObjectID) other;
		return Objects.equals(m_id, that.m_id) && Objects.equals(getSiloID(), that.getSiloID());
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_id, getSiloID());
	}

	@Override
	public String toString()
	{
		return m_id;
	}
}
