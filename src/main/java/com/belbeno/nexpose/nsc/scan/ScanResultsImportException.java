/*
 * Checked exception for scan results that could not be imported. It carries a message, a cause, or
 * both.
 */
package com.belbeno.nexpose.nsc.scan;

public class ScanResultsImportException extends Exception
{
    public ScanResultsImportException(Throwable cause) {
        super(cause);
    }

    public ScanResultsImportException(String message) {
        super(message);
    }

    public ScanResultsImportException(String message, Throwable cause) {
        super(message, cause);
    }
}
