package com.belbeno.assessment.policy;

import com.belbeno.multitenant.silo.SiloID;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The check definitions (OVAL) of the policy content, found by their paths: a built-in resource
 * in "builtin/", a global custom one in "custom/global/" and a silo's in "custom/&lt;silo&gt;/" of
 * the base directory.
 */
public class PolicyOvalFileSystem {

    private final Path m_baseDirectory;

    public PolicyOvalFileSystem(Path baseDirectory) {
        if (baseDirectory == null) {
            throw new IllegalArgumentException("The policy content directory cannot be null.");
        }
        m_baseDirectory = baseDirectory;
    }

    public Path getBaseDirectory() {
        return m_baseDirectory;
    }

    /**
     * @param resource the path of the resource with this platform's separators
     * @return whether the resource is a file of the built-in content
     */
    public boolean isBuiltInPathResource(String resource) {
        return isFile(m_baseDirectory.resolve(PolicyBenchmarkFileSystem.BUILTIN_DIRECTORY), resource);
    }

    /**
     * @return whether the resource is a file of the global custom content
     */
    public boolean isGlobalPathResource(String resource) {
        return isFile(m_baseDirectory.resolve(PolicyBenchmarkFileSystem.CUSTOM_DIRECTORY).resolve(PolicyBenchmarkFileSystem.GLOBAL_DIRECTORY), resource);
    }

    /**
     * @return whether the resource is a file of the silo's custom content
     */
    public boolean isSiloPathResource(SiloID siloID, String resource) {
        return isFile(m_baseDirectory.resolve(PolicyBenchmarkFileSystem.CUSTOM_DIRECTORY).resolve(siloID.getID()), resource);
    }

    /**
     * @return whether the resource is a file within the directory; a path that leaves it is not
     */
    private static boolean isFile(Path directory, String resource) {
        Path file = directory.resolve(resource).normalize();
        return file.startsWith(directory) && Files.isRegularFile(file);
    }
}
