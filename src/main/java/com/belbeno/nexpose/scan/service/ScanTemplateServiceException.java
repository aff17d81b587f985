package com.belbeno.nexpose.scan.service;

/**
 * Represents a problem with performing a scan template service operation.
 */
public class ScanTemplateServiceException extends Exception {
	/**
     * Creates a new instance.
     *
     * @param msg  Problem description.
     */
    public ScanTemplateServiceException(String msg) {
		super(msg);
	}

    /**
     * Creates a new instance.
     *
     * @param t  Problem cause.
     */
    public ScanTemplateServiceException(Throwable t) {
		// Wraps repository, SQL and data store failures. The service unwraps it from
		// InvocationTargetException, so callers receive it unchanged.
		super(t);
	}
	
	/**
     * Creates a new instance.
     *
	 * @param msg Problem description.
	 * @param t   Problem cause.
	 */
    public ScanTemplateServiceException(String msg, Throwable t) {
        super(msg, t);
    }
}
