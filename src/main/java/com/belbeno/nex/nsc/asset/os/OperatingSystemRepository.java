package com.belbeno.nex.nsc.asset.os;

import com.belbeno.nex.nsc.asset.os.dao.IdentifiableOperatingSystemRowMapper;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

/**
 * Reads the stored operating systems and the number of assets that run each.
 */
public class OperatingSystemRepository extends DatabaseRepository<OperatingSystemRepository>
{
	@Override
	protected OperatingSystemRepository self()
	{
		return this;
	}

	/**
	 * @return The operating systems with the IDs; unknown IDs are left out.
	 */
	public List<IdentifiableOperatingSystem> getOperatingSystems(Collection<OperatingSystemID> ids)
	{
		if (ids.isEmpty())
			return new ArrayList<>();
		List<Long> osIDs = new ArrayList<>();
		for (OperatingSystemID id : ids)
			osIDs.add(id.getID());
		return m_queryExecutor.query(getSQL("q_getOperatingSystems"), Parameters.params().setCollection("osIDs", osIDs),
			new IdentifiableOperatingSystemRowMapper());
	}

	/**
	 * @return Each operating system that an asset runs, with the number of assets that run it (the
	 *         "asset_count" column).
	 */
	public List<OperatingSystemSummary> getOSDetails()
	{
		final IdentifiableOperatingSystemRowMapper mapper = new IdentifiableOperatingSystemRowMapper();
		RowMapper<OperatingSystemSummary> summaryMapper = (ResultSet rs, int rowNum) -> {
			IdentifiableOperatingSystem os = mapper.mapRow(rs, rowNum);
			return new OperatingSystemSummary(os.getID(), os, os.getCPE(), rs.getInt("asset_count"));
		};
		return m_queryExecutor.query(getSQL("q_getOSDetails"), Parameters.noParams(), summaryMapper);
	}

	/**
	 * @return The products of the operating systems with the IDs, each once.
	 */
	public List<String> getOSProduct(List<Long> osIDs)
	{
		if (osIDs.isEmpty())
			return new ArrayList<>();
		return m_queryExecutor.queryForList(getSQL("q_getOSProducts"), Parameters.params().setCollection("osIDs", osIDs),
			String.class);
	}
}
