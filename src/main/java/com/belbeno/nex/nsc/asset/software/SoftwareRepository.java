package com.belbeno.nex.nsc.asset.software;

import com.belbeno.model.asset.Software;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.software.dao.SoftwareSynopsisRowMapper;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.sql.ResultSet;
import java.util.List;

/**
 * Reads the stored software of assets and the software inventory.
 */
public class SoftwareRepository extends DatabaseRepository<SoftwareRepository>
{
	@Override
	protected SoftwareRepository self()
	{
		return this;
	}

	/**
	 * @return The software of the asset, from rows of "software_id", "vendor", "family", "product", "version"
	 *         and "type".
	 */
	public List<IdentifiableSoftware> getSoftware(AssetID assetID)
	{
		return m_queryExecutor.query(getSQL("q_getAssetSoftware"), Parameters.params().set("assetID", assetID.getID()),
			(ResultSet rs, int rowNum) -> new IdentifiableSoftware(new SoftwareID(rs.getLong("software_id")),
				new Software(rs.getString("vendor"), rs.getString("family"), rs.getString("product"), rs.getString("version"),
					rs.getString("type"))));
	}

	/**
	 * @return The page of the software inventory that the criteria ask for, in the order that they ask for.
	 */
	public Page<SoftwareSynopsis> getSoftware(PageCriteria criteria)
	{
		SoftwareSynopsisRowMapper rowMapper = new SoftwareSynopsisRowMapper();
		List<SoftwareSynopsis> software = m_queryExecutor.query(getSQL("q_getSoftwareSynopsis", criteria, rowMapper),
			Parameters.params().set("limit", criteria.isLoadAll() ? null : criteria.getRowsPerPage())
				.set("offset", criteria.getStartIndex() < 0 ? 0 : criteria.getStartIndex()),
			rowMapper);
		return new Page<>(rowMapper.getTotalPaginationCount(), software, criteria);
	}
}
