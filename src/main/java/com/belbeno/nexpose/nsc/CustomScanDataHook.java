/*
 * Prepares and cleans up a per-scan "custom" directory under the scan's results directory. When a
 * scan starts with custom template content, or its silo has a scan keystore file, the hook exports
 * the template as XML and copies in the resources of enabled non-built-in policies and the
 * keystore. Completion, stop and failure delete the directory, while pause leaves it in place.
 * Errors during start are rethrown as RuntimeException, so they are not swallowed.
 */
package com.belbeno.nexpose.nsc;

import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyManager;
import com.belbeno.io.IOTools;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.scan.ISiloScanContext;
import com.belbeno.nexpose.scan.ISiloScanHook;
import com.belbeno.nexpose.scan.ScanTemplateExporter;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class CustomScanDataHook implements ISiloScanHook
{
    private final NSEManager m_nseManager;

    public CustomScanDataHook(NSEManager nseManager)
    {
        if (nseManager == null)
        {
            throw new IllegalArgumentException("The nse manager instance cannot be null");
        }

        m_nseManager = nseManager;
    }

    @Override
    public void scanStarted(ISiloScanContext siloScanData)
    {
        try
        {
            BaseScanTemplate scanTemplate = siloScanData.getScanConfig().getScanTemplate();
            SiloID siloID = siloScanData.getSiloID();

            // The keystore check looks at whether the file exists on disk. It is repeated below,
            // and each call reads the file system again.
            if (scanTemplate.hasCustomContent() || hasCustomKeyStore(siloID))
            {
                // Get the scan results directory to store the custom scan template and any custom assessment content
                Path resultsDir = m_nseManager.getScanDir(siloScanData.getScanID(), siloID).toPath();

                // A missing results directory aborts the start. The outer catch rewraps this
                // exception as RuntimeException.
                if (resultsDir == null || !Files.isDirectory(resultsDir))
                {
                    throw new IllegalArgumentException("The scan results directory does not exist");
                }

                // Export the scan template to the custom directory under scan results subdirectory
                Path customDir = resultsDir.resolve("custom");

                // An existing "custom" directory, such as one kept by scanPaused, ends the method
                // early. Its contents are left as they are, and createDirectory below would
                // otherwise fail with FileAlreadyExistsException.
                if (Files.exists(customDir))
                {
                    return;
                }

                Files.createDirectory(customDir);

                Path scanTemplateFile = customDir.resolve("customized_scan_template.xml");
                try (BufferedOutputStream outputStream = new BufferedOutputStream(Files.newOutputStream(scanTemplateFile)))
                {
                    ScanTemplateExporter exporter = new ScanTemplateExporter();

                    exporter.export(scanTemplate, new OutputStreamWriter(outputStream));
                }

                // Copy any policy resources into subdirectory beneath the "custom" directory
                Collection<PolicyID> enabledPolicies = scanTemplate.getEnabledPolicies();
                // A set collapses any duplicate policy IDs before resources are requested.
                Set<PolicyID> collectResourcesFrom = new HashSet<>();

                // Exclude built in benchmarks since we do not ship policy resources for built in benchmarks
                for (PolicyID policyID : enabledPolicies)
                {
                    if (!PolicyBenchmark.isBuiltInBenchmark(policyID.getPolicyBenchmarkID()))
                    {
                        collectResourcesFrom.add(policyID);
                    }
                }

                PolicyManager policyManager = PolicyManager.getInstance();

                // The policy check service maps the non-built-in policies to resource files on
                // disk. An empty set, for example when every enabled policy is built in, copies
                // nothing.
                Set<Path> paths = policyManager.getPolicyCheckService().getResources(collectResourcesFrom);

                for (Path path : paths)
                {
                    // The destination is the portion of the source path that getRelativeSubPath
                    // extracts relative to its "custom" segment, resolved under the scan's custom
                    // directory.
                    String relativePath = StringUtils.getRelativeSubPath(path.toString(), "custom", false);
                    Path toCopyTo = customDir.resolve(relativePath);

                    // Creates any missing intermediate folders. This does nothing when they
                    // already exist.
                    Files.createDirectories(toCopyTo.getParent());
                    // Copying without options throws if the target already exists, for example
                    // when two resource paths map to the same relative path. That failure is
                    // rethrown as RuntimeException.
                    Files.copy(path, toCopyTo);
                }

                // Copy the keystore to the custom directory if present
                if (hasCustomKeyStore(siloID))
                {
                    // The silo's keystore is copied under the fixed name certificates.ks, whatever
                    // its source file is called.
                    Files.copy(NSCAvoidUsingMeBeanProvider.getScanKeyStoreFileRepository().getKeystorePath(siloID),
                               customDir.resolve("certificates.ks"));
                }
            }
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void scanCompleted(ISiloScanContext siloScanData)
    {
        removeCustomContent(siloScanData);
    }

    @Override
    public void scanStopped(ISiloScanContext siloScanData, String message)
    {
        removeCustomContent(siloScanData);
    }

    /**
     * Pausing deliberately keeps the custom directory, so a later scanStarted for the same scan
     * returns early and does not re-export.
     */
    @Override
    public void scanPaused(ISiloScanContext siloScanData, String message)
    {
        LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format("Skipping cleanup of custom scan content directory (if present).",
                                                             LogUtils.forSilo(siloScanData.getSiloID()),
                                                             LogUtils.forScan(siloScanData.getScanID())));
    }

    @Override
    public void scanFailed(ISiloScanContext siloScanData, String message)
    {
        removeCustomContent(siloScanData);
    }

    @Override
    public String toString() {
      return getClass().getSimpleName();
    }

    /**
     * Shared by the completed, stopped and failed callbacks. It quietly does nothing when the
     * results directory or its "custom" subdirectory is absent, so calling it twice does no harm.
     */
    private void removeCustomContent(ISiloScanContext siloScanData)
    {
        LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format("Cleaning custom scan content directory (if present).",
                                                             LogUtils.forSilo(siloScanData.getSiloID()),
                                                             LogUtils.forScan(siloScanData.getScanID())));

        // Delete the custom directory under the scan results subdirectory
        Path resultsDir = m_nseManager.getScanDir(siloScanData.getScanID(), siloScanData.getSiloID()).toPath();

        if (resultsDir == null || !Files.isDirectory(resultsDir))
        {
            return;
        }

        Path customDir = resultsDir.resolve("custom");

        if (customDir == null || !Files.isDirectory(customDir))
        {
            return;
        }

        IOTools.deleteDirectory(customDir.toFile());
    }

    /**
     * Resolves the silo's keystore path from the repository on every call and reports whether a
     * file exists there.
     */
    private boolean hasCustomKeyStore(SiloID siloID)
    {
        return NSCAvoidUsingMeBeanProvider.getScanKeyStoreFileRepository().getKeystorePath(siloID).toFile().exists();
    }
}
