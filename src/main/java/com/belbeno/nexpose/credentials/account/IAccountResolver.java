package com.belbeno.nexpose.credentials.account;

import com.belbeno.auth.ConversionException;
import com.belbeno.auth.Credential;
import com.belbeno.auth.CredentialValue;

import java.util.Collection;

/**
 * Facility to construct, hold, and write credentials based on user provided
 * data.
 */
public interface IAccountResolver  {

    /**
     * This is the unique identifier for the type of account this manager will use.
     */
    String getAccountType();

    /**
     * Gets all fields for this account resolver.
     * 
     * @param credentials
     *            The credentials needed to obtain all fields.
     * @return Returns all fields that this resolver supports.
     * @throws ConversionException
     *             Thrown if any conversion is happening throughout this
     *             process. This is internal and should not be shown to the end
     *             user. It will probably only be thrown if some odd data was
     *             passed in that could not be converted to a particular
     *             ICredentials property.
     */
    Collection<AccountField> getAccountFields(Collection<Credential> credentials) throws ConversionException;

    /**
     * Gets the account field based upon the internal name of that field.
     * 
     * @param fieldName
     *            The internal field name. This value should contain canonical
     *            characters (can constantly be provided the same field name
     *            without needing to worry about special characters,
     *            whitespaces, or organization).
     * @return Returns the found field.
     * @throws NoSuchFieldException
     *             Thrown if the specified field does not exist.
     */
    AccountField getAccountField(String fieldName) throws NoSuchFieldException;

    /**
     * Convert the IAccount into a collection of credentials for use.
     * @param account The account to resolve.
     * @return Returns the credentials the account represents.
     * @throws ConversionException
     *             This is thrown if a problem occurred while trying to convert a credential
     */
    Collection<CredentialValue> convertAccount(IAccount account) throws ConversionException;
}
