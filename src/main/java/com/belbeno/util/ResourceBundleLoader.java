package com.belbeno.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Loads resource bundles from the properties files of a directory: the bundle of a name is
 * read from "directory/base/name_locale.properties".
 */
public class ResourceBundleLoader
{
    private final File m_directory;
    private final String m_baseName;

    public ResourceBundleLoader(File directory, String baseName)
    {
        m_directory = directory;
        m_baseName = baseName;
    }

    /**
     * Returns the bundle of the name for the locale; fails with a
     * {@link java.util.MissingResourceException} when there is none.
     */
    public ResourceBundle getResourceBundle(String name, Locale locale)
    {
        try
        {
            ClassLoader loader = new URLClassLoader(new URL[]{m_directory.toURI().toURL()}, null);
            return ResourceBundle.getBundle(m_baseName + "." + name, locale, loader);
        }
        catch (MalformedURLException exception)
        {
            throw new IllegalArgumentException(exception);
        }
    }
}
