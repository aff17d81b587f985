package com.belbeno.nexpose.credentials.account;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A scanner account is the user configured information that is needed to specify
 * a login account for some scanning system.
 */
public class Account implements IAccount {

    /**
     * The account's type name to access the account's property fields from.
     */
    protected final String m_type;

    /**
     * The internal storage of field values.
     */
    protected final Map<String, String> m_values;

    /**
     * Simple constructor that turns an IAccount into an instantiable Account.
     *
     * @param account
     *            The account to build this account from.
     */
    public Account(IAccount account) {
        // Null is rejected here, so `getType()` on the source is only reached for a real account.
        if (account == null)
            throw new IllegalArgumentException("The account type must not be null");

        m_type = account.getType();
        // Values are copied into a new map, so later changes to the source account do not show
        // through here.
        m_values = new HashMap<String, String>();

        // copy the values
        for (String k : account.getFieldNames())
            m_values.put(k, account.getFieldValue(k));
    }

    /**
     * A simple constructor to create an account with a specific name.
     * 
     * @param typeName
     *            The name of the type of account this is.
     */
    public Account(String typeName) {
        if (typeName == null)
            throw new IllegalArgumentException("The account type must not be null");

        m_type = typeName;
        m_values = new HashMap<String, String>();
    }

    @Override
    public String getType() {
        return this.m_type;
    }

    @Override
    public String getFieldValue(String fieldName) {

        if (fieldName == null)
            throw new IllegalArgumentException("The field name must not be null");

        // Both setters store keys in lower case, so lookup ignores case. Returns null both for an
        // absent field and for a field set to null; use `hasField` to tell them apart.
        return m_values.get(fieldName.toLowerCase());

    }

    @Override
    public boolean hasField(String fieldName) {
        if (fieldName == null)
            throw new IllegalArgumentException("The field name must not be null");

        return m_values.containsKey(fieldName.toLowerCase());
    }

    /**
     * Sets the value of a field.
     * 
     * @param field
     *            The field that you want to set the value for.
     * @param value
     *            The value of the field.
     */
    public void setFieldValue(AccountField field, String value) {
        if (field == null)
            throw new IllegalArgumentException("field cannot be null");

        // `AccountField` names are already lower case, so this matches the key
        // `setFieldValue(String, String)` would use.
        m_values.put(field.getName().toLowerCase(), value);
    }

    /**
     * Stores the value for the specified field name.
     *
     * @param name
     *            The name of the field.
     * @param value
     *            The value of the field.
     * 
     */
    public void setFieldValue(String name, String value) {
        if (name == null)
            throw new IllegalArgumentException("fieldName cannot be null");
        // A null value is stored as given; `hasField` then reports true while `getFieldValue`
        // returns null.
        m_values.put(name.toLowerCase(), value);
    }

    @Override
    public Collection<String> getFieldNames() {
        // This is a live read-only view with lower-case names. It reflects later `setFieldValue`
        // calls and rejects modification.
        return Collections.unmodifiableSet(m_values.keySet());
    }

    @Override
    public int hashCode() {
        // Hash and equality use the mutable value map, so changing an `Account` while it sits in a
        // hash-based collection breaks lookup.
        return Objects.hash(m_type, m_values);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match: a subclass instance is never equal to a plain `Account`, even with
        // identical type and values.
        if (getClass() != obj.getClass())
            return false;
        Account other = (Account)obj;

        if (!Objects.equals(m_type, other.m_type))
            return false;
        if (!Objects.equals(m_values, other.m_values))
            return false;

        return true;
    }

}
