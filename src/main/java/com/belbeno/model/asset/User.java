package com.belbeno.model.asset;

import com.belbeno.model.asset.types.Attribute;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A user account found on an asset.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Integer m_userID;
    private final String m_name;
    private final String m_fullName;
    private final Set<Attribute> m_attributes = new LinkedHashSet<>();

    public User(Integer userID, String name, String fullName) {
        m_userID = userID;
        m_name = name;
        m_fullName = fullName;
    }

    public User(Integer userID, String name, String fullName, Collection<Attribute> attributes) {
        this(userID, name, fullName);
        m_attributes.addAll(attributes);
    }

    public Integer getUserID() {
        return m_userID;
    }

    public String getName() {
        return m_name;
    }

    public String getFullName() {
        return m_fullName;
    }

    public Set<Attribute> getAttributes() {
        return m_attributes;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof User && Objects.equals(m_userID, ((User) other).m_userID) && Objects.equals(m_name, ((User) other).m_name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_userID, m_name);
    }
}
