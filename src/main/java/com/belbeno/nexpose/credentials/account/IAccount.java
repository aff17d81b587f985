package com.belbeno.nexpose.credentials.account;

import java.util.Collection;

/**
 * `Account` implements this with case-insensitive field names. `AccountResolverFacade` picks a
 * resolver by exact match on `getType()`.
 */
public interface IAccount {

    /**
     * Gets the type of account. This provides an account resolver the ability
     * to know where to obtain server or user login information.
     * 
     * @return The account type name.
     */
    String getType();

    /**
     * Gets the field value based upon the internal name of the field.
     * 
     * @param name
     *            The name of the field.
     * @return The field's value.
     */
    String getFieldValue(String name);

    /**
     * Indicates whether or not the field exists in this account.
     * 
     * @param name
     *            The name of the field.
     * @return Returns true if the field exists. False otherwise.
     */
    boolean hasField(String name);

    /**
     * Getter for the field names in this account.
     * 
     * @return The field names in this account.
     */
    Collection<String> getFieldNames();
}
