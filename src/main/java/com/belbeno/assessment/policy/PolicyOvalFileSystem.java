package com.belbeno.assessment.policy;

import com.belbeno.assessment.policy.plugin.oval.OvalDefinitionsContent;
import com.belbeno.assessment.policy.scap.ITranslateableContent;
import com.belbeno.assessment.policy.tenant.ResourceGroup;
import com.belbeno.assessment.policy.tenant.SiloResourceGroup;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicySource;

import java.io.IOException;
import java.nio.file.DirectoryStream;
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
     * @param resourceGroup the group whose content holds the definitions
     * @param resource the path of the definitions within the group's directory
     * @return the OVAL definitions of the path, or null if there is no such file
     */
    public ITranslateableContent getOvalDefinition(ResourceGroup resourceGroup, String resource) {
        Path directory = getDirectory(resourceGroup);
        return isFile(directory, resource) ? new OvalDefinitionsContent(directory.resolve(resource).normalize()) : null;
    }

    /**
     * @param siloID the silo that asks, null for the built-in content
     * @param policySource a source of the content: a built-in one ("&lt;archive&gt;/..."), a global
     *        custom one ("global/&lt;archive&gt;/...") or one of the silo ("&lt;silo&gt;/&lt;archive&gt;/...");
     *        its archive is in one of the category directories of its group
     * @return the OVAL definitions of the source, or null if there is no such file
     */
    public OvalDefinitionsContent getOvalDefinition(SiloID siloID, PolicySource policySource) throws IOException {
        String archive = policySource.getArchiveName();
        ResourceGroup group = ResourceGroup.BUILTIN;
        String resource = policySource.getPlatformSpecificFullPath();
        if (PolicyBenchmarkFileSystem.GLOBAL_DIRECTORY.equals(archive)) {
            group = ResourceGroup.GLOBAL;
            resource = policySource.getSiloPolicyPlatformSpecificFullPath();
        } else if (siloID != null && siloID.getID().equals(archive)) {
            group = new SiloResourceGroup(siloID);
            resource = policySource.getSiloPolicyPlatformSpecificFullPath();
        }
        Path directory = getDirectory(group);
        if (Files.isDirectory(directory)) {
            try (DirectoryStream<Path> categories = Files.newDirectoryStream(directory, Files::isDirectory)) {
                for (Path category : categories) {
                    if (isFile(category, resource)) {
                        return new OvalDefinitionsContent(category.resolve(resource).normalize());
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return the directory of the resource group's content
     */
    private Path getDirectory(ResourceGroup resourceGroup) {
        if (resourceGroup instanceof SiloResourceGroup) {
            return m_baseDirectory.resolve(PolicyBenchmarkFileSystem.CUSTOM_DIRECTORY).resolve(((SiloResourceGroup) resourceGroup).getSiloID().getID());
        }
        if (ResourceGroup.GLOBAL.equals(resourceGroup)) {
            return m_baseDirectory.resolve(PolicyBenchmarkFileSystem.CUSTOM_DIRECTORY).resolve(PolicyBenchmarkFileSystem.GLOBAL_DIRECTORY);
        }
        return m_baseDirectory.resolve(PolicyBenchmarkFileSystem.BUILTIN_DIRECTORY);
    }

    /**
     * @return whether the resource is a file within the directory; a path that leaves it is not
     */
    private static boolean isFile(Path directory, String resource) {
        Path file = directory.resolve(resource).normalize();
        return file.startsWith(directory) && Files.isRegularFile(file);
    }
}
