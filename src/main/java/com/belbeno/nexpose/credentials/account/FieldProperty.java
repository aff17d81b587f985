package com.belbeno.nexpose.credentials.account;

/**
 * Properties that can be applied to an account field.
 */
public enum FieldProperty {
    /**
     * Indicates that the account field holds a secret value.
     */
    SECRET
}
