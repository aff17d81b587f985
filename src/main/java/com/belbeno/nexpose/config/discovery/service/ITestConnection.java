package com.belbeno.nexpose.config.discovery.service;

import com.belbeno.nex.nsc.site.discovery.DiscoveryProtocol;

/**
 * The method returns nothing, so a failed credential test can only surface as a thrown
 * DiscoveryConfigServiceException.
 */
public interface ITestConnection
{


	/**
	 * Test connection method that performs actual credential testing.
	 * @param ipAddress ipAddress
	 * @param username username
	 * @param password password
	 * @param connectionType connectionType
	 * @param port port
	 * @param protocol protocol
	 * @throws DiscoveryConfigServiceException DiscoveryConfigServiceException
	 */
	void testConnection(String ipAddress, String username, String password, Object connectionType, int port, DiscoveryProtocol protocol) throws DiscoveryConfigServiceException;
}
