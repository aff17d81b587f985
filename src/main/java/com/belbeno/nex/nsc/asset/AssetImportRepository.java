package com.belbeno.nex.nsc.asset;

import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Records the imports of assets: when each ran and which user ran it.
 */
public class AssetImportRepository extends DatabaseRepository<AssetImportRepository>
{
	@Override
	protected AssetImportRepository self()
	{
		return this;
	}

	/**
	 * Records a new import.
	 *
	 * @return The ID of the import.
	 */
	public AssetImportID createAssetImport(Date importDate, UserID userID)
	{
		return new AssetImportID(m_queryExecutor.getLong(getSQL("q_createAssetImport"),
			Parameters.params().set("importDate", new Timestamp(importDate.getTime())).set("userID", userID.getID())));
	}
}
