package com.belbeno.assessment.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Loads the resources of plug-ins from files of their code directories, by name: a resource is
 * named by its file name without the extension, unescaped.
 *
 * @param <T> the resource type
 */
public abstract class PluginResourceManager<T> {

    /** The file of a plug-in's code directory that holds its properties. */
    public static final String PLUGIN_PROPERTIES_FILE = "plugin.properties";

    private final boolean m_lazy;
    private final Map<String, File> m_files;
    private final Map<String, String> m_refs;
    private final Map<String, T> m_resources;

    /**
     * @param initialCapacity how many resources to make room for
     * @param lazy whether a resource is loaded when it is first asked for, rather than when its
     *        file is found
     */
    protected PluginResourceManager(int initialCapacity, boolean lazy) {
        m_lazy = lazy;
        m_files = new HashMap<>(initialCapacity);
        m_refs = new HashMap<>(initialCapacity);
        m_resources = new HashMap<>(initialCapacity);
    }

    /**
     * Reads a resource from its file.
     */
    protected abstract T loadResource(InputStream input, String resourceName, String refName) throws IOException;

    /**
     * @return the resource name of a file name without its extension; as it is by default
     */
    protected String unescapeResourceName(String name) {
        return name;
    }

    /**
     * @return the properties of the plug-in of the code directory, empty where it has none
     */
    protected Properties getPluginProperties(File codeDir) throws IOException {
        Properties properties = new Properties();
        File file = new File(codeDir, PLUGIN_PROPERTIES_FILE);
        if (file.isFile()) {
            try (InputStream input = new FileInputStream(file)) {
                properties.load(input);
            }
        }
        return properties;
    }

    /**
     * Finds the resource files of a plug-in.
     *
     * @param refName the plug-in
     * @param directory its code directory
     * @param patterns comma-separated file names or glob patterns, such as "*.svc"
     */
    protected synchronized void loadResourceFiles(String refName, File directory, String patterns) throws IOException {
        for (String pattern : patterns.split(",")) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(directory.toPath(), pattern.trim())) {
                for (Path path : files) {
                    String fileName = path.getFileName().toString();
                    int dot = fileName.lastIndexOf('.');
                    String name = unescapeResourceName(dot > 0 ? fileName.substring(0, dot) : fileName);
                    m_files.put(name, path.toFile());
                    m_refs.put(name, refName);
                    m_resources.remove(name);
                    if (!m_lazy) {
                        getResource(name);
                    }
                }
            }
        }
    }

    /**
     * @return the resource of the name, loaded from its file; null if no file has the name
     */
    protected synchronized T getResource(String name) {
        T resource = m_resources.get(name);
        File file = m_files.get(name);
        if (resource == null && file != null) {
            try (InputStream input = new FileInputStream(file)) {
                resource = loadResource(input, name, m_refs.get(name));
                m_resources.put(name, resource);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot load " + file + ": " + e.getMessage(), e);
            }
        }
        return resource;
    }
}
