/*
 * Checked exception wrapping the SQL and I/O failures of the scan template repository.
 */
package com.belbeno.nexpose.scan.repo;

public class ScanTemplateRepositoryException extends Exception {
    public ScanTemplateRepositoryException(String message) { super(message); }
    public ScanTemplateRepositoryException(Throwable throwable) { super(throwable); }
}
