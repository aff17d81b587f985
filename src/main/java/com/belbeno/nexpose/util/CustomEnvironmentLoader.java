package com.belbeno.nexpose.util;

import com.google.common.base.Strings;
import com.belbeno.io.IOTools;
import com.belbeno.log.LoggerConstants;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * This class loads properties in CustomEnvironment.properties into
 * system properties.
 * @see CustomEnvironmentParameters to see which properties are supported.
 */
public final class CustomEnvironmentLoader
{
    public final static String FILENAME = "CustomEnvironment.properties";
    /**
     * Singleton instance. Every method is synchronized on it, so reading and writing the file and
     * changing system properties do not interleave.
     */
    public static CustomEnvironmentLoader ms_instance = new CustomEnvironmentLoader();
    private final Properties m_modifiedSystemProperties = new Properties();
    private final Properties m_originalSystemProperties = new Properties();
    private File m_parentDir;
    private String m_fileHash;
    private static String MODIFIABLE_CUSTOM_PROPERTY_PREFIX = "com.belbeno";

    public static CustomEnvironmentLoader getInstance()
    {
        return ms_instance;
    }

    /**
     * Must be called before loadCustomEnvironment, which throws if no directory is set.
     */
    public synchronized void initialize(File parentDir)
    {
        if (parentDir == null)
            throw new IllegalArgumentException(MessageFormat.format("Parent directory is not specified.", new Object[0]));

        m_parentDir = parentDir;
    }


    /**
     * Loads propertyName=propertyValue to the CustomEnvironment.properties file.
     * Ensures uniqueness of propertyName.
     *
     * @param propertyName given property name. Systems defined name must begin with using \"com.belbeno\" string.
     * @param propertyValue given property value
     * @throws IOException
     */
    public synchronized void setCustomProperty(String propertyName, String propertyValue)
            throws IOException
    {
        Objects.nonNull(propertyName);
        Objects.nonNull(propertyValue);
        if (!isModifiableCustomProperty(propertyName)){
            throw new IllegalArgumentException(String.format("%s is not a modifiable custom property.", propertyName));
        }
        // m_parentDir is null until initialize runs. java.io.File then resolves the name against
        // the working directory.
        File environmentFile = new File(m_parentDir, FILENAME);

        if (!environmentFile.exists()) {
            environmentFile.createNewFile(); // ensure file exists.
        }

        Properties systemProperties;
        //Load existing properties to ensure get unique propertyName
        systemProperties = new Properties();
        // The whole file is read and then rewritten, so an existing key is replaced rather than
        // duplicated. Properties.load drops any comments, and store writes its own header.
        try (FileReader fileReader = new FileReader(environmentFile)) {
            systemProperties.load(fileReader);
        }

        // Only the file changes here. System properties pick up the value at the next
        // loadCustomEnvironment call.
        systemProperties.setProperty(propertyName, propertyValue);

        try (FileWriter fileWriter = new FileWriter(environmentFile)) {
                systemProperties.store(fileWriter, "Custom Environment Properties");
        }

    }

    /**
     * Deletes propertyName from CustomEnvironment.properties file.
     *
     * @param propertyName given property name. Systems defined name must begin with using \"com.belbeno\" string.
     * @throws IOException
     */
    public synchronized void deleteCustomProperty(String propertyName)
            throws IOException
    {
        Objects.nonNull(propertyName);
        if (!isModifiableCustomProperty(propertyName)) {
            throw new IllegalArgumentException(String.format("%s is not a deletable custom property.", propertyName));
        }

        File environmentFile = new File(m_parentDir, FILENAME);

        if (!environmentFile.exists()) {
            throw new IOException("Custom property file does not exist.");
        }

        Properties systemProperties;
        //Load existing properties to ensure propertyName exists.
        systemProperties = new Properties();
        try (FileReader fileReader = new FileReader(environmentFile)) {
            systemProperties.load(fileReader);
        }

        // Deleting a key the file does not hold is reported as an IOException, and the file is
        // left untouched.
        if (!systemProperties.containsKey(propertyName)){
            throw new IOException("Custom property does not exist: "+propertyName);
        }

        systemProperties.remove(propertyName);

        try (FileWriter fileWriter = new FileWriter(environmentFile)) {
            systemProperties.store(fileWriter, "Custom Environment Properties");
        }

    }

    public synchronized void loadCustomEnvironment()
    {
        if(m_parentDir == null)
            throw new IllegalStateException("Parent directory is not set.");

        // This throws before the try block, so a missing or unreadable directory reaches the
        // caller instead of only being logged.
        IOTools.checkReadableDirectory(m_parentDir, "Location of CustomEnvironment.properties");

        try {
            File environmentFile = new File(m_parentDir, FILENAME);

            if (environmentFile.exists()) {
                IOTools.checkReadableFile(environmentFile, FILENAME);

                //Check to see if the file has changed since we last touched it.
                final String sha256Hash = IOTools.digestFile(environmentFile, "SHA-256");
                // m_fileHash starts as null, so the first load always applies the file. Later
                // calls do nothing until the file's SHA-256 changes.
                if (!sha256Hash.equals(m_fileHash)) {
                    LoggerConstants.DEFAULT_LOGGER.info("Found {}. Loading environment file.", FILENAME);
                    final Properties systemProperties = System.getProperties();
                    final Properties filePropertyOverrides = new Properties();
                    try(FileReader fileReader = new FileReader(environmentFile)) {
                        filePropertyOverrides.load(fileReader);
                    }

                    //Show users all the properties that are changed
                    for(Map.Entry<Object, Object> fileProperty : filePropertyOverrides.entrySet())
                    {
                        String fileOverrideKey = null;
                        if(fileProperty.getKey() instanceof String)
                            fileOverrideKey = (String)fileProperty.getKey();

                        //If it looks like a password, log only that a secret value is used
                        if (Strings.isNullOrEmpty(fileOverrideKey) || !fileOverrideKey.toLowerCase().contains("password"))
                            LoggerConstants.DEFAULT_LOGGER.info("Custom Environment Property Override: \"{}\", with value: \"{}\".", fileProperty.getKey(), fileProperty.getValue());
                        else
                            LoggerConstants.DEFAULT_LOGGER.info("Custom Environment Property Override: \"{}\", with secret value.", fileProperty.getKey());
                    }

                    //Now check to see if anything from before needs to be removed
                    final Set<Object> newKeys = new HashSet<>(filePropertyOverrides.keySet());
                    final Set<Object> oldKeys = new HashSet<>(m_modifiedSystemProperties.keySet());
                    //Get any keys from before that no longer exist
                    oldKeys.removeAll(newKeys);
                    // These are keys applied from an earlier version of the file that have since
                    // been removed from it.
                    for(Object oldKey : oldKeys)
                    {
                        //First check to see if we ever changed this key. If we didn't change it, we have no business deleting the value otherwise
                        String systemPropertyValue = systemProperties.getProperty((String)oldKey);
                        String lastSetValue = m_modifiedSystemProperties.getProperty((String)oldKey);

                        //We modified the system property, so let's remove it or revert back to the original value
                        if (lastSetValue.equals(systemPropertyValue)) {
                            // The property is restored to its value from before the first
                            // override, or removed if it did not exist then.
                            if (m_originalSystemProperties.containsKey((String) oldKey))
                                systemProperties.setProperty((String)oldKey, (String)m_originalSystemProperties.getProperty((String) oldKey));
                            else
                                systemProperties.remove(oldKey);
                        }

                        //Lastly, remove this property from the list of values we have modified
                        m_modifiedSystemProperties.remove(oldKey);
                        m_originalSystemProperties.remove(oldKey);
                    }

                    //Make sure to update the system properties properly
                    for(Object newKey : newKeys)
                    {
                        //Grab the new value
                        String newValue = filePropertyOverrides.getProperty((String)newKey);
                        // The pre-override value is saved only the first time a key is overridden.
                        // Without this check, a later reload would record the override itself as
                        // the original.
                        if (!m_modifiedSystemProperties.containsKey((String) newKey) && !m_originalSystemProperties.containsKey((String) newKey)) {
                            if (systemProperties.containsKey((String) newKey)) {
                                m_originalSystemProperties.setProperty((String) newKey, systemProperties.getProperty((String)newKey));
                            }
                        }
                        systemProperties.setProperty((String)newKey, newValue);
                        m_modifiedSystemProperties.setProperty((String)newKey, newValue);
                    }

                    // The hash is stored only after every key is applied. If anything fails before
                    // this, the next call retries the whole file.
                    m_fileHash = sha256Hash;
                }
            }
        }
        catch(Exception ex) {
            // Failures while reading or applying the file are logged and never thrown. System
            // properties may then be partly updated.
            LoggerConstants.DEFAULT_LOGGER.error("Failed to load {}", FILENAME, ex);
        }
    }

    /**
     * After this call, initialize must run again. The recorded original and modified values are
     * kept.
     */
    synchronized void clear() {
        m_parentDir = null;
        m_fileHash = null;
    }

    /**
     * Checks if custom property is allowed for editing and deletion.
     * Only custom properties which start with \"com.belbeno\" can be modified/deleted.
     *
     * @param propertyName given property name
     * @return whether is allowed property
     */
    private boolean isModifiableCustomProperty(String propertyName){
        // The comparison lowercases the name first, so "COM.RAPID7.x" is accepted as well.
        return propertyName.toLowerCase().startsWith(MODIFIABLE_CUSTOM_PROPERTY_PREFIX);
    }

}
