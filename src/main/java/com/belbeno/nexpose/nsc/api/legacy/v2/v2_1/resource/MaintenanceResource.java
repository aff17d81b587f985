package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The schedule of the database maintenance and the tasks it performs. The task flags are boxed,
 * so a request that omits one is reported by the validator instead of reading false.
 */
public class MaintenanceResource extends AbstractMaintenanceResource
{
	private Boolean m_cleanup;
	private Boolean m_reindex;
	private Boolean m_compression;

	@JsonProperty("cleanup")
	public Boolean getCleanup()
	{
		return m_cleanup;
	}

	@JsonProperty("cleanup")
	public void setDoCleanUp(Boolean cleanup)
	{
		m_cleanup = cleanup;
	}

	@JsonProperty("reindex")
	public Boolean getReindex()
	{
		return m_reindex;
	}

	@JsonProperty("reindex")
	public void setReindex(Boolean reindex)
	{
		m_reindex = reindex;
	}

	@JsonProperty("compression")
	public Boolean getCompression()
	{
		return m_compression;
	}

	@JsonProperty("compression")
	public void setDoCompress(Boolean compression)
	{
		m_compression = compression;
	}
}
