package com.belbeno.assessment.policy.tenant;

import java.util.Objects;

/**
 * A group of policy content resources, by the name of the directory that holds them: the
 * built-in content, the global custom content, or the content of one silo.
 */
public class ResourceGroup {

    /** The content that ships with the product. */
    public static final ResourceGroup BUILTIN = new ResourceGroup("builtin");
    /** The custom content that all silos share. */
    public static final ResourceGroup GLOBAL = new ResourceGroup("global");

    private final String m_name;

    protected ResourceGroup(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceGroup && m_name.equals(((ResourceGroup) other).m_name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_name);
    }

    @Override
    public String toString() {
        return m_name;
    }
}
