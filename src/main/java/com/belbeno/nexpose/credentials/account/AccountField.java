package com.belbeno.nexpose.credentials.account;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A field is a piece of information that makes up a account.
 */
public final class AccountField {

    /**
     * The internal name of the field.
     */
    private String m_name;

    /**
     * The set of field properties related to this account field.
     */
    private HashSet<FieldProperty> m_properties;

    /**
     * Creates an account field with the given name and properties.
     * 
     * @param name
     *            The name of the account field.
     * @param fieldProperties The properties to apply to the account field
     */
    public AccountField(String name, FieldProperty ...fieldProperties) {
        if(name == null)
            throw new IllegalArgumentException("name cannot be null");
        
        // Lower-casing makes "UserName" and "username" the same field, matching the lower-case
        // keys used by `Account` and `AccountResolver`.
        m_name = name.toLowerCase();
        // Repeated properties collapse into one. With no properties given, the set is empty and
        // `hasProperty` is always false.
        m_properties = new HashSet<FieldProperty>(Arrays.asList(fieldProperties));
    }

    /**
     * Getter for the name of the account field.
     * 
     * @return Returns the name of the account field.
     */
    public String getName() {
        return m_name;
    }

    /**
     * Gets the properties related to this account field.
     * 
     * @return An unmodifiable set of properties.
     */
    public Set<FieldProperty> getProperties() {
        return Collections.unmodifiableSet(m_properties);
    }

    /**
     * indicates whether or not the specified property is related to this field.
     * 
     * @param property
     *            The property.
     * @return Returns true if the account field has the specified property. False otherwise.
     */
    public boolean hasProperty(FieldProperty property) {

        if(property == null)
            throw new IllegalArgumentException("The field property must not be null");

        return m_properties.contains(property);
    }

    @Override
    public int hashCode() {
        // Fields are equal only when both the name and the whole property set match; two fields
        // named "password" with different properties stay distinct.
        return Objects.hash(m_name, m_properties);
    }

    @Override
    public boolean equals(Object obj) {

        if(this == obj)
            return true;

        // `instanceof` is enough here because the class is final, so no subclass can break
        // symmetry.
        if(!(obj instanceof AccountField))
            return false;

        AccountField other = (AccountField)obj;
        if (!Objects.equals(m_name, other.m_name))
            return false;
        if (!Objects.equals(m_properties, other.m_properties))
            return false;

        return true;
    }


}
