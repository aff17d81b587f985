package com.belbeno.nexpose.nsc;

import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Implementation of {@link java.nio.file.attribute.BasicFileAttributes
 * BasicFileAttributes}
 *
 */
public class NSEFileAttributes implements BasicFileAttributes
{
     private Map<String, Object> m_attributes;
     /**
      * This is the map key for the directory flag. It is package-visible so that code in this
      * package can build a map for the map-taking constructor.
      */
     static final String DIR = "isDIR";

    /**
     * NSEFileAttributes constructor
     */
    protected NSEFileAttributes()
    {
        // Starts empty, so isDirectory() reports false until setDirectory() is called.
        m_attributes = new HashMap<String, Object>();
    }

    /**
     * Method to indicate if the object represents a directory
     *
     * @param isDir boolean indicating if object represents a directory
     */
    protected void setDirectory(final boolean isDir)
    {
        // The flag is stored as a boxed Boolean, which is the type isDirectory() casts back to.
        m_attributes.put(DIR, isDir);
    }

    /**
     * NSEFileAttributes constructor
     *
     * @param attributes Map<String, Object> to hold attributes
     */
    protected NSEFileAttributes(final Map<String, Object> attributes)
    {
        Objects.requireNonNull(attributes, "The attributes parameter cannot be null");
        // The map is held by reference, so setDirectory() writes into the caller's map.
        m_attributes = attributes;
    }

    /**
     * Unsupported method
     *
     * @throws UnsupportedOperationException this method is not supported
     */
    @Override
    public FileTime lastModifiedTime()
    {
        // Only isDirectory() and fileKey() answer. Every other attribute query throws, so callers
        // must not rely on this class for times, size or file type.
        throw new UnsupportedOperationException("This method NSEFileAttributes.lastModifiedTime is not supported");
    }

    /**
     * Unsupported method
     *
     * @throws UnsupportedOperationException this method is not supported
     */
    @Override
    public FileTime lastAccessTime()
    {
        throw new UnsupportedOperationException("This method NSEFileAttributes.lastAccessTime is not supported");
    }

    /**
     * Unsupported method
     *
     * @throws UnsupportedOperationException this method is not supported
     */
    @Override
    public FileTime creationTime()
    {
        throw new UnsupportedOperationException("This method NSEFileAttributes.creationTime is not supported");
    }

    /**
     * Unsupported method
     *
     * @throws UnsupportedOperationException this method is not supported
     */
    @Override
    public boolean isRegularFile()
    {
        throw new UnsupportedOperationException("This method NSEFileAttributes.isRegularFile is not supported");
    }

    /**
     * Method to indicate if the object represents a directory
     *
     * @return boolean indicating if object represents a directory
     */
    @Override
    public boolean isDirectory()
    {
        Object dir = m_attributes.get(DIR);
        // A missing key reads as false. Any non-Boolean value stored under DIR throws
        // ClassCastException.
        return dir == null ? false : (Boolean) dir;
    }

    /**
     * Unsupported method
     *
     * @throws UnsupportedOperationException this method is not supported
     */
    @Override
    public boolean isSymbolicLink()
    {
        throw new UnsupportedOperationException("This method NSEFileAttributes.isSymbolicLink is not supported");
    }

    /**
     * Unsupported method
     *
     * @throws UnsupportedOperationException this method is not supported
     */
    @Override
    public boolean isOther()
    {
        throw new UnsupportedOperationException("This method NSEFileAttributes.isOther is not supported");
    }

    /**
     * Unsupported method
     *
     * @throws UnsupportedOperationException this method is not supported
     */
    @Override
    public long size()
    {
        throw new UnsupportedOperationException("This method NSEFileAttributes.size is not supported");
    }

    /**
     * File keys are not supported.
     *
     * @return always null
     */
    @Override
    public Object fileKey()
    {
        // BasicFileAttributes allows null when no file key is available.
        return null;
    }

   
}
