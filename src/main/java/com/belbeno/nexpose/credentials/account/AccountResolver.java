package com.belbeno.nexpose.credentials.account;

import com.belbeno.auth.ConversionException;
import com.belbeno.auth.Credential;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a generic class for solving account types. This object will account
 * for any number of fields. This can still be overridden to be more specific.
 */
public abstract class AccountResolver implements IAccountResolver {

    /**
     * The supported account resolver name.
     */
    private final String m_accountType;

    /**
     * The fields that are required to create a new account that this resolver
     * will support.
     */
    private final Map<String, AccountField> m_fields;

    /**
     * This creates an account resolver object
     * 
     * @param accountType
     *            The account to support.
     * @param fields
     *            The fields to utilize for resolving account information.
     */
    public AccountResolver(String accountType, AccountField[] fields) {
        if (accountType == null)
            throw new IllegalArgumentException("The account type must not be null");

        if (fields == null)
            throw new IllegalArgumentException("The field set must not be null");

        m_accountType = accountType;
        // Fields are keyed by their already lower-cased names; a null array element fails with
        // `NullPointerException` at `getName()`.
        m_fields = new HashMap<String, AccountField>(fields.length);

        // If two fields share a name, the later one replaces the earlier.
        for (AccountField f : fields)
            m_fields.put(f.getName(), f);
    }

    @Override
    public Collection<AccountField> getAccountFields(Collection<Credential> credentials)
            throws ConversionException {
        // The credentials argument is ignored: every call returns the same fixed fields as a
        // read-only view.
        return Collections.unmodifiableCollection(m_fields.values());
    }

    @Override
    public String getAccountType() {
        return m_accountType;
    }

    @Override
    public AccountField getAccountField(String fieldName) throws NoSuchFieldException {
        // Lookup is case-insensitive because keys are lower case. A null name throws
        // `NullPointerException`, not `NoSuchFieldException`.
        AccountField f = m_fields.get(fieldName.toLowerCase());

        if (f == null)
            throw new NoSuchFieldException("The specified field does not exist: " + fieldName);

        return f;
    }
}
