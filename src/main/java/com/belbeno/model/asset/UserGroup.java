package com.belbeno.model.asset;

import com.belbeno.model.asset.types.Attribute;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A user group found on an asset.
 */
public class UserGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Integer m_userGroupID;
    private final String m_name;
    private final Set<Attribute> m_attributes = new LinkedHashSet<>();

    public UserGroup(Integer userGroupID, String name) {
        m_userGroupID = userGroupID;
        m_name = name;
    }

    public UserGroup(Integer userGroupID, String name, Collection<Attribute> attributes) {
        this(userGroupID, name);
        m_attributes.addAll(attributes);
    }

    public Integer getUserGroupID() {
        return m_userGroupID;
    }

    public String getName() {
        return m_name;
    }

    public Set<Attribute> getAttributes() {
        return m_attributes;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UserGroup && Objects.equals(m_userGroupID, ((UserGroup) other).m_userGroupID) && Objects.equals(m_name, ((UserGroup) other).m_name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_userGroupID, m_name);
    }
}
