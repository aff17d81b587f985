package com.belbeno.nex.nsc.asset.dao;

import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.util.Collection;

/**
 * Makes the parameters of the queries that take a set of assets: the "assetIDs" parameter.
 */
public class AssetParameterFactory
{
	public Parameters newParameters(Collection<AssetID> assetIDs)
	{
		return Parameters.params().setCollection("assetIDs", assetIDs);
	}
}
