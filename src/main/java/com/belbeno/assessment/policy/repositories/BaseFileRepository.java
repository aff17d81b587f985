package com.belbeno.assessment.policy.repositories;

import com.belbeno.multitenant.silo.SiloID;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the repositories of resources kept as files, such as scan and report templates. The
 * resources are in groups, each a directory under the base directory: the built-in resources
 * ({@value #BUILTIN}), which cannot be changed, the custom global ones ({@value #GLOBAL}), and
 * the custom ones of each silo ("silo:" and the silo ID). A resource is known by its ID; a silo's
 * resource by "siloID#id". Loaded resources are kept until they change or the repository is
 * closed.
 *
 * @param <T> the resource type
 */
public abstract class BaseFileRepository<T> implements AutoCloseable {

    /** The group of the built-in resources. */
    public static final String BUILTIN = "builtin";
    /** The group of the custom global resources. */
    public static final String GLOBAL = "global";
    /** The prefix of the groups of the silos' resources. */
    public static final String SILO_PREFIX = "silo:";
    /** Separates the silo ID from the resource ID in the ID of a silo's resource. */
    public static final char SILO_SEPARATOR = '#';
    /** The directory under the base directory that holds one directory a silo. */
    public static final String SILOS_DIRECTORY = "silos";

    private final File m_baseDirectory;
    private final Map<String, T> m_resources = new LinkedHashMap<>();

    protected BaseFileRepository(File baseDirectory) throws IOException {
        if (baseDirectory == null) {
            throw new IllegalArgumentException("The base directory cannot be null.");
        }
        m_baseDirectory = baseDirectory;
        Files.createDirectories(getResourceDirectory(BUILTIN).toPath());
        Files.createDirectories(getResourceDirectory(GLOBAL).toPath());
    }

    /**
     * @return the glob patterns of the resource files, such as "*.xml"
     */
    protected abstract String[] getFilePatterns();

    /**
     * Writes the resource to its file.
     */
    protected abstract void persistResource(String resourceID, T resource, File resourceFile) throws IOException;

    /**
     * Reads a resource from its file.
     *
     * @param resourceGroup the group of the file
     * @param resourceFileName the name of the file
     */
    protected abstract T loadResource(InputStream source, String resourceGroup, String resourceFileName) throws IOException;

    /**
     * @return the name of the file of the resource: the ID with the extension of the first file
     *         pattern
     */
    protected String getResourceFileName(String resourceID) {
        String pattern = getFilePatterns()[0];
        int dot = pattern.lastIndexOf('.');
        return dot < 0 ? resourceID : resourceID + pattern.substring(dot);
    }

    /**
     * @return the ID of the resource of the file: the file name without its extension
     */
    protected String toResourceID(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * @return the group of the silo's resources
     */
    public static String getSiloResourceGroup(SiloID siloID) {
        return SILO_PREFIX + siloID.getID();
    }

    /**
     * @return the path of the group's directory under the base directory
     */
    public static String getSiloResourcePath(String resourceGroup) {
        return resourceGroup.startsWith(SILO_PREFIX) ? SILOS_DIRECTORY + File.separator + resourceGroup.substring(SILO_PREFIX.length()) : resourceGroup;
    }

    /**
     * @return the ID of the silo's resource
     */
    public String getSiloResourceID(SiloID siloID, String resourceID) {
        return siloID.getID() + SILO_SEPARATOR + resourceID;
    }

    public File getResourceDirectory(String resourceGroup) {
        return new File(m_baseDirectory, getSiloResourcePath(resourceGroup));
    }

    /**
     * @return the file of the resource of the group; for a silo's resource, the ID may carry the
     *         silo
     */
    public File getResourceFile(String resourceGroup, String resourceID) {
        int separator = resourceID.indexOf(SILO_SEPARATOR);
        String id = resourceGroup.startsWith(SILO_PREFIX) && separator >= 0 ? resourceID.substring(separator + 1) : resourceID;
        return new File(getResourceDirectory(resourceGroup), getResourceFileName(id));
    }

    /**
     * @return the group of the resource ID: the silo's for an ID that carries a silo, else the
     *         built-in group where the resource is built in, else the global group
     */
    private String groupOf(String resourceID) {
        int separator = resourceID.indexOf(SILO_SEPARATOR);
        if (separator > 0) {
            return SILO_PREFIX + resourceID.substring(0, separator);
        }
        return isBuiltinResource(resourceID) ? BUILTIN : GLOBAL;
    }

    public boolean isBuiltinResource(String resourceID) {
        return getResourceFile(BUILTIN, resourceID).isFile();
    }

    public boolean isGlobalResource(String resourceID) {
        return !isBuiltinResource(resourceID) && getResourceFile(GLOBAL, resourceID).isFile();
    }

    public boolean isSiloResource(SiloID siloID, String resourceID) {
        return getResourceFile(getSiloResourceGroup(siloID), resourceID).isFile();
    }

    /**
     * @return the IDs of the resources of every group
     */
    public Iterator<String> getResourceNames() {
        List<String> names = new ArrayList<>();
        names.addAll(listResourceIDs(BUILTIN));
        names.addAll(listResourceIDs(GLOBAL));
        File silos = new File(m_baseDirectory, SILOS_DIRECTORY);
        File[] directories = silos.listFiles(File::isDirectory);
        if (directories != null) {
            for (File directory : directories) {
                names.addAll(listResourceIDs(SILO_PREFIX + directory.getName()));
            }
        }
        return names.iterator();
    }

    /**
     * @return the IDs of the resources of the group
     */
    public Iterator<String> getResourceNames(String resourceGroup) {
        return listResourceIDs(resourceGroup).iterator();
    }

    private List<String> listResourceIDs(String resourceGroup) {
        List<String> ids = new ArrayList<>();
        File directory = getResourceDirectory(resourceGroup);
        if (!directory.isDirectory()) {
            return ids;
        }
        String silo = resourceGroup.startsWith(SILO_PREFIX) ? resourceGroup.substring(SILO_PREFIX.length()) + SILO_SEPARATOR : "";
        for (String pattern : getFilePatterns()) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(directory.toPath(), pattern)) {
                for (Path file : files) {
                    String id = silo + toResourceID(file.getFileName().toString());
                    if (!ids.contains(id)) {
                        ids.add(id);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot list " + directory + ": " + e.getMessage(), e);
            }
        }
        return ids;
    }

    /**
     * @return the resource of the ID, or null if there is none
     */
    public synchronized T getResource(String resourceID) {
        T resource = m_resources.get(resourceID);
        if (resource != null) {
            return resource;
        }
        String group = groupOf(resourceID);
        File file = getResourceFile(group, resourceID);
        if (!file.isFile()) {
            return null;
        }
        try (InputStream input = new FileInputStream(file)) {
            resource = loadResource(input, group, file.getName());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load " + file + ": " + e.getMessage(), e);
        }
        m_resources.put(resourceID, resource);
        return resource;
    }

    public void createCustomResource(String resourceID, T resource) throws ExistingResourceException, IOException {
        create(GLOBAL, resourceID, resourceID, resource);
    }

    public void createCustomResource(SiloID siloID, String resourceID, T resource) throws ExistingResourceException, IOException {
        create(getSiloResourceGroup(siloID), getSiloResourceID(siloID, resourceID), resourceID, resource);
    }

    private synchronized void create(String group, String key, String resourceID, T resource) throws ExistingResourceException, IOException {
        File file = getResourceFile(group, resourceID);
        if (file.exists() || (GLOBAL.equals(group) && isBuiltinResource(resourceID))) {
            throw new ExistingResourceException("The resource " + key + " already exists.");
        }
        Files.createDirectories(file.getParentFile().toPath());
        persistResource(resourceID, resource, file);
        m_resources.put(key, resource);
    }

    public void updateCustomResource(String resourceID, T resource) throws ImmutableResourceException, MissingResourceException, IOException {
        update(GLOBAL, resourceID, resourceID, resource);
    }

    public void updateCustomResource(SiloID siloID, String resourceID, T resource) throws ImmutableResourceException, MissingResourceException, IOException {
        update(getSiloResourceGroup(siloID), getSiloResourceID(siloID, resourceID), resourceID, resource);
    }

    private synchronized void update(String group, String key, String resourceID, T resource)
        throws ImmutableResourceException, MissingResourceException, IOException {
        if (GLOBAL.equals(group) && isBuiltinResource(resourceID)) {
            throw new ImmutableResourceException("The built-in resource " + resourceID + " cannot be changed.");
        }
        File file = getResourceFile(group, resourceID);
        if (!file.isFile()) {
            throw new MissingResourceException("The resource " + key + " does not exist.");
        }
        persistResource(resourceID, resource, file);
        m_resources.put(key, resource);
    }

    public void removeCustomResource(String resourceID) throws ImmutableResourceException, IOException {
        remove(GLOBAL, resourceID, resourceID);
    }

    public void removeCustomResource(SiloID siloID, String resourceID) throws ImmutableResourceException, IOException {
        remove(getSiloResourceGroup(siloID), getSiloResourceID(siloID, resourceID), resourceID);
    }

    private synchronized void remove(String group, String key, String resourceID) throws ImmutableResourceException, IOException {
        if (GLOBAL.equals(group) && isBuiltinResource(resourceID)) {
            throw new ImmutableResourceException("The built-in resource " + resourceID + " cannot be removed.");
        }
        Files.deleteIfExists(getResourceFile(group, resourceID).toPath());
        m_resources.remove(key);
    }

    /**
     * Releases the loaded resources; they are read again from their files when asked for.
     */
    @Override
    public synchronized void close() {
        m_resources.clear();
    }
}
