package com.belbeno.nexpose.discovery.service;

/**
 * 
 * Exception for interpreting scan reports and updating site cache
 *
 */
public class DiscoveryIntegratorException extends Exception {

	public DiscoveryIntegratorException(String message) {
		super(message);
	}
	
	/**
	 * Per Exception, the message becomes the cause's toString().
	 */
	public DiscoveryIntegratorException(Throwable e) {
		super(e);
	}
}
