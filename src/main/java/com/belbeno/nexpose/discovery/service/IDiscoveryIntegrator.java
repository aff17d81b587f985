package com.belbeno.nexpose.discovery.service;

import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.scan.DiscoveryScan;

import java.sql.SQLException;

/**
 * Discovery Integrator
 * 
 *
 */
public interface IDiscoveryIntegrator
{
	/**
	 * This method will add discovered assets to the NSC inventory.
	 * 
	 * @param objects
	 * @param discoveryScan  
	 * @throws DiscoveryIntegratorException
	 */
	void integrate(Object[] objects, DiscoveryScan discoveryScan) throws DiscoveryIntegratorException; 
	
	/**
	 * Correlate and update leaf node parent relationships.
	 * 
	 * @param discoveryScan
	 * @throws DiscoveryIntegratorException
	 */
	void correlate(DiscoveryScan discoveryScan) throws DiscoveryIntegratorException;
	
	/**
	 * Create a new discovery scan
	 * 
	 * @param discoveryConfig
	 * @throws DiscoveryIntegratorException
	 */
	DiscoveryScan newDiscoveryScan(DiscoveryConfig discoveryConfig) throws DiscoveryIntegratorException;
	
	/**
	 * Create a root node with the given device prefix
	 * 
	 * @param discoveryScan
	 * @throws DiscoveryIntegratorException
	 */
	void createRootNode(DiscoveryScan discoveryScan, String devicePrefix) throws DiscoveryIntegratorException;
	
	/**
	 * Ends the integrator. Unlike the other methods, it fails with SQLException rather than
	 * DiscoveryIntegratorException, so callers must handle both.
	 */
	void close() throws SQLException;
}
