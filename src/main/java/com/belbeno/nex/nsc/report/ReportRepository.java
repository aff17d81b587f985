package com.belbeno.nex.nsc.report;

import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

/**
 * Keeps the scopes of the report configurations in step with what their owners may see.
 */
public class ReportRepository extends DatabaseRepository<ReportRepository>
{
	@Override
	protected ReportRepository self()
	{
		return this;
	}

	/**
	 * Takes out of the scope of each report configuration the assets that its owner no longer has
	 * permission to see, as after a site or asset group was removed.
	 *
	 * @return The number of assets taken out.
	 */
	public int removeNoPermissionAssetsFromReport()
	{
		return m_queryExecutor.update(getSQL("q_removeNoPermissionAssetsFromReport"), Parameters.noParams());
	}
}
