package com.belbeno.assessment.policy.tenant;

public class MultiTenantFileSystemException extends Exception {

    public MultiTenantFileSystemException(String message) {
        super(message);
    }
}
