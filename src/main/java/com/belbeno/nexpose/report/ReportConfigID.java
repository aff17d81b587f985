package com.belbeno.nexpose.report;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.belbeno.multitenant.silo.SiloID;

import java.util.Objects;

/**
 * Identifies a report configuration within a silo. Equality, hashing and ordering all use both the
 * silo and the config ID.
 */
public class ReportConfigID implements Comparable<ReportConfigID>
{
	/**
	 * The silo ID to which the report related. This property is not immutable.
	 */
	@Deprecated
	private SiloID m_siloID;

	/**
	 * Report config ID.
	 */
	private int m_configID = -1;

	/**
	 * Unique string representation of the report configuration ID.
	 */
	private transient String m_strConfigID;
	
	/**
	 * Default constructor.
	 */
	public ReportConfigID()
	{
		
	}

	/**
	 * @param siloID The silo with which the report and report schedule was associated.
	 * @param configID The identifier for the report schedule.
	 */
	public ReportConfigID(SiloID siloID, int configID)
	{
		// The silo is required and the config ID must be positive. The no-argument constructor
		// instead leaves the silo null and the ID at -1.
		m_siloID = Objects.requireNonNull(siloID, "Silo ID must be specified.");
		
		if (configID <= 0) {
			throw new IllegalArgumentException("Invalid report config ID specified.");
		}

		m_configID = configID;
	}

	/**
	 * Get the silo ID associated with the report configuration.
	 */
	@JsonIgnore
	public SiloID getSiloID()
	{
		return m_siloID;
	}

	/**
	 * Get the report configuration ID.
	 * 
	 * @return The report configuration ID, or -1 if not set.
	 */
	public int getConfigID()
	{
		return m_configID;
	}

	/**
	 * Set the report configuration ID.
	 * 
	 * @param configID The value of the report configuration ID.
	 */
	public void setConfigID(int configID)
	{
		m_configID = configID;
	}
	
	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Two IDs that are equal have the same config ID and equal silos, so this hash stays
		// consistent with equals.
		return m_configID ^ Objects.hashCode(m_siloID);
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof ReportConfigID)){
			return false;
		}
		
		ReportConfigID that = (ReportConfigID)other;
		if (getConfigID() != that.getConfigID()){
			return false;
		}
		
		return Objects.equals(this.getSiloID(), that.getSiloID());
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() 
	{
		// The "silo:configID" string is built once and cached. A later setConfigID call is not
		// reflected in it.
		if (m_strConfigID == null) {
			StringBuilder sb = new StringBuilder();
			sb.append(m_siloID.toString()).append(':');
			sb.append(Long.toString(m_configID));
			m_strConfigID = sb.toString();
		}
		return m_strConfigID;
	}

	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(ReportConfigID other)
	{
		// Orders by the silo ID string first, then by config ID. The silo ID must hold a String.
		String thisSiloID = (String)this.getSiloID().getID();
		String otherSiloID = (String)other.getSiloID().getID();
		
		int diff = thisSiloID.compareTo(otherSiloID);
		if (diff != 0){
			return diff;
		}
		return this.getConfigID() - other.getConfigID();
	}
}
