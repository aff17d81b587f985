package com.belbeno.nex.domain.policy;

import com.belbeno.logging.ILogHandler;
import com.belbeno.nex.domain.policy.arf.AssetARFFile;
import com.belbeno.nex.domain.policy.oval.OvalAsset;
import com.belbeno.nex.nsc.warehouse.WarehouseExportException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Provides the OVAL test results of a policy on assets, from their ARF results files.
 */
public interface IPolicyTestResultProvider
{
	/**
	 * @param policyID The policy.
	 * @param arfFiles The ARF results files of the assets.
	 * @param extendedValues The values of the variables of the policy's checks.
	 * @param logHandler The log of the export.
	 * @return The assets with the results of the policy's rules and their tests.
	 */
	Collection<OvalAsset> getPolicyTestResults(PolicyID policyID, List<AssetARFFile> arfFiles, Map<String, String> extendedValues,
		ILogHandler logHandler) throws WarehouseExportException;
}
