package com.belbeno.nex.nsc.asset.discovery.factory;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.asset.discovery.aws.AWSResultsIntegrator;
import com.belbeno.nex.nsc.asset.discovery.vmware.VirtualCenterResultsIntegrator;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.discovery.DiscoveryIntegrator;
import com.belbeno.nexpose.discovery.service.DiscoveryIntegratorException;

import java.util.Map;

import javax.sql.DataSource;

/**
 * Builds the integrator of the results of a discovery connection of a silo, for the connection types
 * whose results the console polls: vCenter and AWS.
 */
public class DiscoveryResultsIntegratorFactory
{
	/** The attribute of an AWS connection that tells whether its instances are reached at their private address. */
	public static final String AWS_USE_PRIVATE_IP_ATTRIBUTE = "aws-use-private-ip";

	/**
	 * @param uniqueID The unique ID of the connection, the decimal form of its ID.
	 * @param dataSource The data source of the silo.
	 * @param attributes The options of the type: {@value #AWS_USE_PRIVATE_IP_ATTRIBUTE} for AWS.
	 * @throws IllegalArgumentException If the type has no integrator here.
	 */
	public DiscoveryIntegrator buildIntegrator(long configID, String uniqueID, String address, DiscoveryType type,
		DataSource dataSource, SiloID siloID, Map<String, Object> attributes) throws DiscoveryIntegratorException
	{
		boolean usePrivateIPs = Boolean.TRUE.equals(attributes.get(AWS_USE_PRIVATE_IP_ATTRIBUTE));
		DiscoveryConfig config = new DiscoveryConfig(new ConfigID(siloID, configID), null, null, type, null, null, address, null,
			null, null, null, null, null, usePrivateIPs, null, null, usePrivateIPs, false);
		if (!config.getUniqueID().equals(uniqueID))
			throw new IllegalArgumentException("The unique ID " + uniqueID + " is not that of the connection " + configID + ".");
		DataStoreManager dsm;
		try
		{
			dsm = DataStoreManager.getInstance(siloID);
		}
		catch (Exception e)
		{
			throw new DiscoveryIntegratorException(e);
		}
		switch (type)
		{
			case AWS:
				return new AWSResultsIntegrator(dsm, config, usePrivateIPs);
			case VSPHERE:
				return new VirtualCenterResultsIntegrator(dsm, config);
			default:
				throw new IllegalArgumentException("No results integrator for discovery type " + type + ".");
		}
	}
}
