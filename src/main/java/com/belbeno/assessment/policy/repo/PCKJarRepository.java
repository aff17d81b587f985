package com.belbeno.assessment.policy.repo;

import com.belbeno.assessment.policy.repositories.BaseFileRepository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The directory of the policy check jars (PCK): a directory a resource group ("global", or
 * "silos/&lt;silo&gt;" for the group "silo:&lt;silo&gt;"), holding the jar of each benchmark archive.
 */
public class PCKJarRepository {

    /** The extension of the policy check jars. */
    public static final String JAR_EXTENSION = ".jar";

    private final File m_pckDirectory;

    public PCKJarRepository(File pckDirectory) {
        if (pckDirectory == null) {
            throw new IllegalArgumentException("The pck directory cannot be null.");
        }
        m_pckDirectory = pckDirectory;
    }

    public File getPCKDirectory() {
        return m_pckDirectory;
    }

    /**
     * Gives the jar of the archive in the resource group's directory, which it creates if needed;
     * the jar itself exists once content was written to it.
     *
     * @param resourceGroup the resource group, such as "silo:1"
     * @param fileName the name of the archive, with or without the jar extension
     * @return the jar file
     */
    public File loadPCKJar(String resourceGroup, String fileName) throws IOException {
        File directory = new File(m_pckDirectory, BaseFileRepository.getSiloResourcePath(resourceGroup));
        Files.createDirectories(directory.toPath());
        File jar = new File(directory, fileName.endsWith(JAR_EXTENSION) ? fileName : fileName + JAR_EXTENSION);
        if (!jar.toPath().normalize().startsWith(directory.toPath().normalize())) {
            throw new IOException("The policy check jar " + fileName + " is outside of " + directory + ".");
        }
        return jar;
    }
}
