package com.belbeno.model.asset;

import java.io.Serializable;
import java.util.Objects;

/**
 * A database found on an asset.
 */
public class Database implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Integer m_id;
    private final String m_name;
    private final String m_description;

    public Database(Integer id, String name, String description) {
        m_id = id;
        m_name = name;
        m_description = description;
    }

    public Integer getID() {
        return m_id;
    }

    public String getName() {
        return m_name;
    }

    public String getDescription() {
        return m_description;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Database && Objects.equals(m_id, ((Database) other).m_id) && Objects.equals(m_name, ((Database) other).m_name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_id, m_name);
    }
}
