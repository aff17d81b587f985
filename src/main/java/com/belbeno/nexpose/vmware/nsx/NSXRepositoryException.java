/*
 * Checked exception for NSX repository failures, built from a message or a cause.
 */
package com.belbeno.nexpose.vmware.nsx;

public class NSXRepositoryException extends Exception {

    public NSXRepositoryException(String message) {
        super(message);
    }
    public NSXRepositoryException(Throwable cause) {
        super(cause);
    }
}
