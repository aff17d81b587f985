package com.belbeno.model.asset;

import com.belbeno.model.asset.types.Attribute;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A file or directory found on an asset.
 */
public class File implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String m_name;
    private final long m_size;
    private final boolean m_directory;
    private final Set<Attribute> m_attributes = new LinkedHashSet<>();

    public File(String name, long size, boolean directory) {
        m_name = name;
        m_size = size;
        m_directory = directory;
    }

    /**
     * A file that is no directory.
     */
    public File(String name, long size) {
        this(name, size, false);
    }

    /**
     * @param directory non-zero for a directory
     */
    public File(String name, int directory, long size) {
        this(name, size, directory != 0);
    }

    public File(String name, long size, boolean directory, Collection<Attribute> attributes) {
        this(name, size, directory);
        m_attributes.addAll(attributes);
    }

    public String getName() {
        return m_name;
    }

    /**
     * @return the size in bytes, -1 if unknown
     */
    public long getSize() {
        return m_size;
    }

    public boolean isDirectory() {
        return m_directory;
    }

    public Set<Attribute> getAttributes() {
        return m_attributes;
    }

    public File addAttribute(Attribute attribute) {
        m_attributes.add(attribute);
        return this;
    }

    public File addAttributes(Collection<Attribute> attributes) {
        m_attributes.addAll(attributes);
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof File && Objects.equals(m_name, ((File) other).m_name) && m_directory == ((File) other).m_directory;
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_name, m_directory);
    }
}
