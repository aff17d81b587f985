/*
 * Builds XCCDF result reports for one policy. The export method resolves the policy from the
 * report config, picks an owner name, loads the benchmark and cumulative results of the latest
 * replacement policy, and can read OVAL patch check results through an ARF file. Subclasses build
 * the benchmark proxy in createXCCDFBenchmarkProxy and write the output in the three-argument
 * export, which runs while the data store manager is still open. Install properties are loaded
 * lazily and cached per instance.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyManager;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFBenchmarkProxy;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFParsingException;
import com.belbeno.assessment.policy.service.PolicyServiceException;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.scap.ValidatorException;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.arf.ARFFile;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.arf.ARFFileRepository;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.policy.PolicyResultSummary;
import com.belbeno.nexpose.policy.PolicyRuleResultSummary;
import com.belbeno.nexpose.policy.service.IPolicyService;
import com.belbeno.nexpose.policy.service.PolicyService;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportConfig;
import com.belbeno.nexpose.report.ReportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public abstract class BaseXCCDFReportExporter extends BaseSCAPCompatibleReportExporter {

   private final ARFFileRepository m_arfFileRepository;
   /**
    * Stays null until an owner is first needed; loadInstallProperties always returns a Properties
    * object, so after one load the file is not read again, even if it was missing.
    */
   private Properties m_installProps = null;

   public BaseXCCDFReportExporter() {
      m_arfFileRepository = NexsharedAvoidUsingMeBeanProvider.getArfFileRepository();
   }

   @Override
   public void export(ILegacyReportCreationContext context) throws IOException, ReportException {

      ReportConfig config = context.getReportConfig();
      CumulativeReportDataStoreManager crdsm = context.getCumulativeReportDataStoreManager();
      // Null here means the config had no policy-listing entry or the repository could not resolve
      // the surrogate ID.
      PolicyID policyID = fromReportConfig(config);
      if (policyID == null) {
         throw new ReportException("Invalid policy ID. Unable to create report.");
      }

      // If an organization property is available use it. Otherwise, look in the
      // install properties for one.
      Iterator filterDataItr = config.getFilterData("policy-organization");
      // Only the first organization value is used.
      String owner = null;
      if (filterDataItr != null && filterDataItr.hasNext()) {
         owner = (String) filterDataItr.next();
      }
      // An empty organization counts as absent; because the cached Properties is never null after
      // loading, owner ends as the "company" property or "".
      if (owner == null || owner.equals("")) {
         if (m_installProps == null) {
            m_installProps = loadInstallProperties();
         }
         if (m_installProps != null) {
            owner = m_installProps.getProperty("company", "");
         }
      }
      // Start time for the duration logged at the end, which includes the subclass export.
      long l1 = System.currentTimeMillis();

      // The subclass export is called inside this block, so the data store manager stays open for
      // it and is closed afterwards.
      try (DataStoreManager dataStoreManager = DataStoreManager.getInstance(config.getID().getSiloID())) {
         IPolicyService policyService = new PolicyService(dataStoreManager);
         // The map of benchmark/XCCDF benchmark proxy objects
         Map<PolicyBenchmark, IXCCDFBenchmarkProxy<?, ?>> benchmarkMap = new HashMap<>();
         // The map of benchmark/policy result objects
         Map<PolicyBenchmark, Collection<PolicyResultSummary>> lcarReportResultMap = new HashMap<>();
         // Benchmark, results and ARF lookups use the latest replacement ID, while the resource
         // file below and the ARF key are built from the requested ID.
         PolicyID latestPolicyID = PolicyManager.getInstance().getLatestReplacementPolicyID(policyID);
         final PolicyBenchmark policyBenchmark = policyService.getPolicyBenchmark(latestPolicyID.getPolicyBenchmarkID(), true);
         // Benchmark resource file of the requested policy.
         final File selectedBenchmarkFile = policyService.getPolicyBenchmarkResourceFile(policyID.getPolicyBenchmarkID());
         // With no benchmark both maps stay empty and the subclass export still runs with them.
         if (policyBenchmark != null) {
            final Policy policy = policyBenchmark.getPolicy(latestPolicyID);
            // Collecting into a HashSet drops summaries that are equal to one another.
            final Collection<PolicyResultSummary> policyResults = new HashSet<>();
            policyResults.addAll(crdsm.getPolicyResults(policy));
            Map<String, Map<String, String>> ovalPatchResults = new HashMap<>();
            // A caller-supplied map skips the repository lookup, and the two context params set
            // below are then not written.
            Object arfOval = context.getParam("ARF_FILE_MAP");
            if (arfOval == null) {
               try {
                  Map<String, ARFFile> arfOvalMap = new HashMap<>();
                  final Collection<ScanID> scanIDs = config.getScans();
                  final List<ARFFile> arfOvalResults = m_arfFileRepository.getARFFilesForPolicy(latestPolicyID);
                  Set<AssetID> assetIDs = new HashSet<>();
                  for (ARFFile arfFile : arfOvalResults) {
                     // ARF files from scans not selected in the report config are ignored.
                     if (!scanIDs.contains(new ScanID(arfFile.getScanID()))) {
                        continue;
                     }
                     final long nodeID = arfFile.getNodeID();
                     final Long assetID = m_arfFileRepository.getDeviceIDForNode(nodeID);
                     // Nodes not yet tied to an asset contribute no ARF entry and only log a
                     // warning.
                     if (assetID != null) {
                        assetIDs.add(new AssetID(assetID));
                        // A non-null return from put means the key was already present; the later
                        // file replaces the earlier one.
                        if (arfOvalMap.put(buildAssetPolicyKey(assetID, arfFile.getPolicyID()), arfFile) != null) {
                           LoggerConstants.DEFAULT_LOGGER.error("More than one ARFFile record for assetID {} and policyID {}", assetID, policyID);
                        }
                     }
                     else {
                        LoggerConstants.DEFAULT_LOGGER.warn("Node {} hasn't been correlated to an asset yet", nodeID);
                     }
                  }
                  // When no file matched, arfOval stays null and no OVAL patch results are read.
                  if (!arfOvalMap.isEmpty()) {
                     arfOval = arfOvalMap;
                     final List assets = getAssets(assetIDs);
                     Map map = buildAssetIPToARFAssetIDMap(assets);
                     Map reportIDMap = buildAssetIPPolicyIDOVALReportIDMap(assets, getPolicyIDs(arfOvalResults), arfOvalMap);
                     context.setParam("assetIPToARFAssetIDMap", map);
                     context.setParam("assetIPPolicyIDOVALReportIDMap", reportIDMap);
                  }
               }
               catch (Exception e) {
                  LoggerConstants.DEFAULT_LOGGER.warn("Failed to locate ARF file for reporting. SCAP data will not be reported.");
                  arfOval = null;
               }
            }
            if (arfOval != null) {
               // Get the asset id and find the correlating arf report data
               Map<String, ARFFile> resultReportDataMap = (Map<String, ARFFile>) arfOval;
               String assetID = null;
               // Only one asset's ARF file is read: the asset of the first rule result in
               // whichever summary the set yields first.
               for (PolicyResultSummary policyResult : policyResults) {
                  assetID = ((PolicyRuleResultSummary) policyResult.getPolicyRuleResults().get(0)).getAssetID().toString();
                  break;
               }
               // For example asset 12, benchmark ID "b" and policy ID "p" give the key "12@b:p"; a
               // key with no entry makes the lookup return null.
               String useTheSecondaryKey1 = assetID + "@" + policyID.getPolicyBenchmarkID() + ":" + policyID.getID();
               ARFFile ovalArfReportData = resultReportDataMap.get(useTheSecondaryKey1);
               File ovalCheckResultsFile = m_arfFileRepository.getOvalPatchesCheckResultFile(ovalArfReportData);
               // A missing results file leaves ovalPatchResults empty, which is still passed to
               // the proxy.
               if(ovalCheckResultsFile != null && ovalCheckResultsFile.exists()) {
                  try(BufferedReader reader = new BufferedReader(new FileReader(ovalCheckResultsFile))) {
                     String line = null;
                     while ((line = reader.readLine()) != null) {
                        // Each line is expected as "checkId,result,assetIP"; since split drops
                        // trailing empty fields, a line such as "c1,true," has two fields and is
                        // skipped like any line without exactly three.
                        String[] values = line.split(",");
                        if(values.length != 3)
                           continue;
                        String ovalCheckId = values[0];
                        String result = values[1];
                        String assetIP = values[2];

                        // Results are grouped by asset IP, then by check ID; a repeated check ID
                        // for the same IP keeps the last line's result.
                        if (ovalPatchResults.containsKey(assetIP)) {
                           ovalPatchResults.get(assetIP).put(ovalCheckId, result);
                        } else {
                           Map<String, String> innerMap = new HashMap<>(1);
                           ovalPatchResults.put(assetIP, innerMap);
                           innerMap.put(ovalCheckId, result);
                        }
                     }
                  }
               }
            }

            // The proxy must wrap a non-null item or the whole report fails.
            IXCCDFBenchmarkProxy xccdfBenchmarkProxy = createXCCDFBenchmarkProxy(policyBenchmark, policyResults, owner, context, selectedBenchmarkFile.toPath(), ovalPatchResults);
            if(xccdfBenchmarkProxy == null || xccdfBenchmarkProxy.getProxiedItem() == null) {
               throw new ReportException("Unable to create benchmark result data.");
            }
            // Both maps share the same benchmark key and hold at most this one entry.
            benchmarkMap.put(policyBenchmark, xccdfBenchmarkProxy);
            lcarReportResultMap.put(policyBenchmark, policyResults);
         }
         // Overriding classes will be responsible for actual exporting.
         export(benchmarkMap, lcarReportResultMap, getOuputFile(context));
      }
      catch (DataStoreException | SQLException | PolicyServiceException | ValidatorException | XCCDFParsingException e) {
         // Data, policy and parsing errors are wrapped as ReportException; IOException and
         // ReportException pass through unchanged.
         throw new ReportException("Error getting policy results.", e);
      }

      long l2 = System.currentTimeMillis();
      LoggerConstants.DEFAULT_LOGGER.info("Created XCCDF results in: " + (l2 - l1) + " ms");
   }

   protected abstract String getDefaultFilename();

   /**
    * Implementations get the benchmark, the de-duplicated results, the owner name, the requested
    * policy's benchmark file, and OVAL results keyed by asset IP and then check ID.
    */
   protected abstract <T, S> IXCCDFBenchmarkProxy<T, S> createXCCDFBenchmarkProxy(PolicyBenchmark policyBenchmark, Collection<PolicyResultSummary> policyResults, String owner, ILegacyReportCreationContext context,
         final Path selectedBenchmarkFile, Map<String, Map<String, String>> ovalResults)
         throws ValidatorException, XCCDFParsingException;

   /**
    * Receives the two maps built in export, keyed by the same benchmark, plus the output file from
    * the context.
    */
   protected abstract void export(Map<PolicyBenchmark, IXCCDFBenchmarkProxy<?, ?>> benchmarkMap, Map<PolicyBenchmark, Collection<PolicyResultSummary>> lcarReportResultMap, File outputFile) throws IOException, ReportException;

   /**
    * Create a {@link PolicyID} from the report config.
    *
    * @param config the instance for the current report
    * @return A policy ID based on the config
    * @throws IllegalArgumentException Config was null
    */
   protected PolicyID fromReportConfig(ReportConfig config) throws ReportException {

      if (config == null) {
         throw new IllegalArgumentException("Report config cannot be null.");
      }

      Iterator policyItr = config.getFilterData("policy-listing");
      PolicyID rc = null;

      // Only the first policy-listing value is used; with none the method returns null.
      if (policyItr.hasNext()) {
         String policyId = (String) policyItr.next();

         // A non-numeric value makes Long.parseLong throw NumberFormatException.
         PolicySurrogateID policySurrogateId = new PolicySurrogateID(Long.parseLong(policyId));
         rc = NexsharedAvoidUsingMeBeanProvider.getPolicyRepository().getPolicyID(policySurrogateId);
      }

      return rc;
   }

   /**
    * Load the installation properties.
    *
    * @return the install properties, empty if they are not available
    */
   private static Properties loadInstallProperties() {
      Properties rc = new Properties();

      FileInputStream propsIS = null;
      try {
         // The base is the parent of the working directory, so a working directory of /app/bin
         // gives /app/shared/install.properties.
         File baseDir = Paths.get(".").toAbsolutePath().normalize().toFile().getParentFile();

         File installProps = new File(new File(baseDir, "shared"), "install.properties");
         // A missing or unreadable file, or a load error, leaves the returned Properties empty.
         if (installProps.exists() && installProps.canRead()) {
            propsIS = new FileInputStream(installProps);
            rc.load(propsIS);
         }
      }
      catch (IOException e) {
         // Fall back to default.
      }
      finally {
         // The stream is closed in finally so a failed load does not leave it open; a close error
         // is ignored.
         if (propsIS != null) {
            try {
               propsIS.close();
            }
            catch (IOException e) {
               // ignored
            }
         }
      }

      return rc;
   }
}
