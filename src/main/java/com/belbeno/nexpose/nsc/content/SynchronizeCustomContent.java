package com.belbeno.nexpose.nsc.content;

import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyManager;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.NSEConnection;
import com.belbeno.nexpose.nsc.NSEFileSystemProvider;
import com.belbeno.nexpose.nsc.NSEPath;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.scan.ScanTemplateExporter;
import com.belbeno.nexpose.scan.ScannableScanConfig;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.util.StringUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Hands a scan's custom content to its engine before the scan starts there: the customized scan
 * template, the resources of its own policies and the silo's scan keystore, laid out as the
 * "custom" directory of the scan's results (CustomScanDataHook), and saved on the engine, whose
 * custom scan then runs from them.
 */
public final class SynchronizeCustomContent
{
    private static final String CUSTOM_DIRECTORY = "custom";
    private static final String SCAN_TEMPLATE_FILE = "customized_scan_template.xml";
    private static final String KEYSTORE_FILE = "certificates.ks";

    private SynchronizeCustomContent()
    {
    }

    /**
     * @return the customized scan template kept in the scan's results, or null if it has none.
     */
    public static Path getCustomScanTemplate(Path scanDir)
    {
        Path template = scanDir.resolve(CUSTOM_DIRECTORY).resolve(SCAN_TEMPLATE_FILE);

        return Files.isRegularFile(template) ? template : null;
    }

    /**
     * Saves the custom content of a new scan on its engine.
     *
     * @return the engine's directory of the content, or null when the scan has none or the engine
     *         cannot run custom scans.
     */
    public static NSEPath synchronizeScanContent(ScannableScanConfig config, NSEConnection conn, FileSystem engineFileSystem, EngineID engineID)
            throws IOException
    {
        BaseScanTemplate template = config.getScanConfig().getScanTemplate();

        if (!conn.canSupportCustomContent() || !(template.hasCustomContent() || hasCustomKeyStore(config.getSiloID())))
        {
            return null;
        }

        Path localDir = Files.createTempDirectory(CUSTOM_DIRECTORY);

        try
        {
            exportCustomContent(template, config.getSiloID(), localDir);

            return save(localDir, engineFileSystem, engineID, config.getUniqueID());
        }
        finally
        {
            try (Stream<Path> paths = Files.walk(localDir))
            {
                for (Path path : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
                {
                    Files.delete(path);
                }
            }
        }
    }

    /**
     * Saves the custom content that a resumed scan kept in its results on its engine.
     *
     * @return the engine's directory of the content, or null when the scan has none or the engine
     *         cannot run custom scans.
     */
    public static NSEPath synchronizeScanContent(ScannableScanConfig config, NSEConnection conn, FileSystem engineFileSystem, ScanID scanID, EngineID engineID)
            throws IOException
    {
        Path localDir = NSC.getScanManager().getScanDir(scanID, config.getSiloID()).toPath().resolve(CUSTOM_DIRECTORY);

        if (!conn.canSupportCustomContent() || !Files.isDirectory(localDir))
        {
            return null;
        }

        return save(localDir, engineFileSystem, engineID, scanID.getID().toString());
    }

    private static boolean hasCustomKeyStore(SiloID siloID)
    {
        return NSCAvoidUsingMeBeanProvider.getScanKeyStoreFileRepository().getKeystorePath(siloID).toFile().exists();
    }

    /**
     * Writes the scan template, the resources of the policies that are not built in, and the
     * silo's scan keystore into the directory.
     */
    private static void exportCustomContent(BaseScanTemplate template, SiloID siloID, Path dir)
            throws IOException
    {
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(dir.resolve(SCAN_TEMPLATE_FILE)), StandardCharsets.UTF_8))
        {
            new ScanTemplateExporter().export(template, writer);
        }

        Set<PolicyID> policies = new HashSet<>();

        for (PolicyID policyID : template.getEnabledPolicies())
        {
            if (!PolicyBenchmark.isBuiltInBenchmark(policyID.getPolicyBenchmarkID()))
            {
                policies.add(policyID);
            }
        }

        for (Path resource : PolicyManager.getInstance().getPolicyCheckService().getResources(policies))
        {
            Path target = dir.resolve(StringUtils.getRelativeSubPath(resource.toString(), CUSTOM_DIRECTORY, false));

            Files.createDirectories(target.getParent());
            Files.copy(resource, target);
        }

        if (hasCustomKeyStore(siloID))
        {
            Files.copy(NSCAvoidUsingMeBeanProvider.getScanKeyStoreFileRepository().getKeystorePath(siloID), dir.resolve(KEYSTORE_FILE));
        }
    }

    /**
     * Saves the directory's files on the engine, under /custom/{engine}-{key}.
     *
     * @return the engine's directory.
     */
    private static NSEPath save(Path localDir, FileSystem engineFileSystem, EngineID engineID, String key)
            throws IOException
    {
        NSEPath engineDir = NSEFileSystemProvider.toNSEPath(engineFileSystem.getPath("/" + CUSTOM_DIRECTORY, engineID.getID() + "-" + key));
        List<Path> paths;

        try (Stream<Path> walk = Files.walk(localDir))
        {
            paths = walk.sorted().collect(Collectors.toList());
        }

        for (Path path : paths)
        {
            Path target = engineDir.resolve(localDir.relativize(path).toString());

            if (Files.isDirectory(path))
            {
                engineFileSystem.provider().createDirectory(target);
            }
            else
            {
                engineFileSystem.provider().copy(path, target);
            }
        }

        return engineDir;
    }
}
