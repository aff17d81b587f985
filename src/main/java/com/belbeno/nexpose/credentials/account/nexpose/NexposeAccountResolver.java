/*
 * Maps between nexpose accounts and credential values. Twelve AccountFields are registered with
 * the base resolver, each named after a Credential constant. Because of that shared naming,
 * getAccountFields can look up a field by a credential's name, and convertAccount can read each
 * field value back by the same name. Fields that hold secrets carry FieldProperty.SECRET.
 */
package com.belbeno.nexpose.credentials.account.nexpose;

import com.belbeno.auth.ConversionException;
import com.belbeno.auth.Credential;
import com.belbeno.auth.CredentialValue;
import com.belbeno.nexpose.credentials.account.AccountField;
import com.belbeno.nexpose.credentials.account.AccountResolver;
import com.belbeno.nexpose.credentials.account.FieldProperty;
import com.belbeno.nexpose.credentials.account.IAccount;
import com.belbeno.nexpose.credentials.account.NoSuchFieldException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * An account resolver representing an account with a set of nexpose credentials. The credentials
 * must be CredentialValues, of types defined in this class.
 */
public class NexposeAccountResolver extends AccountResolver
{
    /**
     * The internal account type of this account and credential
     */
    public static final String ACCOUNT_TYPE = "nexpose";

    /**
     * The available account fields (corresponding to credential fields)
     */
    public static final AccountField USERNAME = new AccountField(Credential.USERNAME.name());
    public static final AccountField DOMAIN = new AccountField(Credential.DOMAIN.name());
    public static final AccountField DATABASE = new AccountField(Credential.DATABASE.name());
    /**
     * Only PASSWORD, PEMKEY, NTLMHASH, PRIVILEGEELEVATIONPASSWORD and SNMPV3PRIVPASSWORD are
     * marked SECRET; the other fields are created without a property.
     */
    public static final AccountField PASSWORD = new AccountField(Credential.PASSWORD.name(), FieldProperty.SECRET);
    public static final AccountField PEMKEY = new AccountField(Credential.PEMKEY.name(), FieldProperty.SECRET);
    public static final AccountField NTLMHASH = new AccountField(Credential.NTLMHASH.name(), FieldProperty.SECRET);
    public static final AccountField PRIVILEGEELEVATIONUSERNAME = new AccountField(Credential.PRIVILEGEELEVATIONUSERNAME.name());
    public static final AccountField PRIVILEGEELEVATIONPASSWORD = new AccountField(Credential.PRIVILEGEELEVATIONPASSWORD.name(), FieldProperty.SECRET);
    public static final AccountField PRIVILEGEELEVATIONTYPE = new AccountField(Credential.PRIVILEGEELEVATIONTYPE.name());
    public static final AccountField SNMPV3AUTHTYPE = new AccountField(Credential.SNMPV3AUTHTYPE.name());
    public static final AccountField SNMPV3PRIVTYPE = new AccountField(Credential.SNMPV3PRIVTYPE.name());
    public static final AccountField SNMPV3PRIVPASSWORD = new AccountField(Credential.SNMPV3PRIVPASSWORD.name(), FieldProperty.SECRET);

    public NexposeAccountResolver()
    {
        // Registers all twelve fields under ACCOUNT_TYPE. Every field declared above is in this
        // array, so each Credential name that convertAccount reads has a registered field.
        super(ACCOUNT_TYPE, new AccountField[]{USERNAME, DOMAIN, DATABASE, PASSWORD, PEMKEY, NTLMHASH,
                PRIVILEGEELEVATIONUSERNAME, PRIVILEGEELEVATIONPASSWORD, PRIVILEGEELEVATIONTYPE,
                SNMPV3AUTHTYPE, SNMPV3PRIVTYPE, SNMPV3PRIVPASSWORD});
    }

    /**
     * Return the account fields that correspond to the given credentials.
     * @param credentials The set of credentials.
     * @return A set of the fields that are handled by the given credentials.
     */
    @Override
    public Collection<AccountField> getAccountFields(Collection<Credential> credentials)
            throws ConversionException
    {
        // A null collection goes to the base class unchanged instead of being iterated, which
        // would throw NullPointerException.
        if (credentials == null)
            return super.getAccountFields(null);

        try {
            // The result keeps the input's iteration order and has one entry per credential. A
            // credential repeated in the input yields the same field twice, and an empty input
            // yields an empty list.
            List<AccountField> fields = new ArrayList<AccountField>();
            for (Credential credential : credentials)
                fields.add(getAccountField(credential.name()));
            return fields;

        } catch (NoSuchFieldException e) {
            // A failed name lookup surfaces as NoSuchFieldException. It is rewrapped, with the
            // cause kept, so callers only handle the declared ConversionException.
            throw new ConversionException("Could not locate field", e);
        }
    }

    /**
     * Convert an account to a collection of credential values.
     * @param account The account
     * @return The credential values.
     */
    @Override
    public Collection<CredentialValue> convertAccount(IAccount account)
            throws ConversionException
    {
        // Always returns exactly twelve values, one per Credential constant, each read from the
        // account by the constant's name. The order differs from the constructor's; PASSWORD comes
        // second here. Arrays.asList gives a fixed-size list, so callers cannot add or remove
        // entries.
        return Arrays.asList(
                new CredentialValue(Credential.USERNAME, account.getFieldValue(Credential.USERNAME.name())),
                new CredentialValue(Credential.PASSWORD, account.getFieldValue(Credential.PASSWORD.name())),
                new CredentialValue(Credential.DATABASE, account.getFieldValue(Credential.DATABASE.name())),
                new CredentialValue(Credential.DOMAIN, account.getFieldValue(Credential.DOMAIN.name())),
                new CredentialValue(Credential.PEMKEY, account.getFieldValue(Credential.PEMKEY.name())),
                new CredentialValue(Credential.NTLMHASH, account.getFieldValue(Credential.NTLMHASH.name())),
                new CredentialValue(Credential.PRIVILEGEELEVATIONUSERNAME, account.getFieldValue(Credential.PRIVILEGEELEVATIONUSERNAME.name())),
                new CredentialValue(Credential.PRIVILEGEELEVATIONPASSWORD, account.getFieldValue(Credential.PRIVILEGEELEVATIONPASSWORD.name())),
                new CredentialValue(Credential.PRIVILEGEELEVATIONTYPE, account.getFieldValue(Credential.PRIVILEGEELEVATIONTYPE.name())),
                new CredentialValue(Credential.SNMPV3AUTHTYPE, account.getFieldValue(Credential.SNMPV3AUTHTYPE.name())),
                new CredentialValue(Credential.SNMPV3PRIVTYPE, account.getFieldValue(Credential.SNMPV3PRIVTYPE.name())),
                new CredentialValue(Credential.SNMPV3PRIVPASSWORD, account.getFieldValue(Credential.SNMPV3PRIVPASSWORD.name())));
    }
}
