/*
 * Checked exception that collectors declare for discovery and collection failures; each
 * constructor passes its message, cause and suppression or stack-trace flags straight to
 * Exception.
 */
package com.belbeno.nexpose.mobile;

public class ActiveSyncCollectorException extends Exception {
	public ActiveSyncCollectorException() {}
	public ActiveSyncCollectorException(String msg) { 
		super(msg);
	}
	public ActiveSyncCollectorException(Throwable cause) { 
		super(cause);
	}
	public ActiveSyncCollectorException(String msg, Throwable cause) { 
		super(msg, cause);
	}
	public ActiveSyncCollectorException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
