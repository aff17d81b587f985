/*
 * Checked exception for the discovery asset service; each constructor passes its message, its
 * cause, or both to Exception.
 */
package com.belbeno.nexpose.discovery.service;

/**
 * Discovery service exception.
 *
 */
public class DiscoveryAssetServiceException extends Exception {

	public DiscoveryAssetServiceException(String message) {
		super(message);
	}
	
	public DiscoveryAssetServiceException(String message, Throwable e) {
		super(message, e);
	}
	
	public DiscoveryAssetServiceException(Throwable e) {
		super(e);
	}
}
