/*
 * Exports an OVAL XML report for the single policy named by the report config's "policy-listing"
 * filter, packaged as a zip archive. The export(context) method gathers assets from the configured
 * assets, sites, groups and tagged assets, then collects the latest ARF files for those sites and
 * assets and picks the first one whose policy matches. When the repository marks that ARF file as
 * a component-result file, each component it holds is rendered into its own temp file and copied
 * into the zip under the component's result file name. Otherwise one "oval.xml" entry is rendered
 * straight into the zip. All rendering goes through export(Writer, ...), which passes the
 * asset/policy-to-ARF map and the template path fixed at construction to the inherited export;
 * OVAL_COMPONENT_PARAM tells that rendering which component is current.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.assessment.policy.plugin.oval.collector.OVALComponentEnumeration;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.domain.asset.AssetRepositoryException;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.domain.policy.arf.ARFFile;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.system.repo.RepositoryException;
import com.belbeno.nexpose.arf.ARFFileRepository;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.policy.service.IPolicyService;
import com.belbeno.nexpose.policy.service.PolicyService;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportConfig;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.ReportFormat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class OVALXMLReportExporter extends ARFReportExporter
{
  protected static final String OVAL_COMPONENT_PARAM = "oval_component_param";
  protected static final String OVAL_REPORT_TEMPLATE = "oval-report-template.vm";
  protected static final String OVAL_WO_SYSTEM_CHARACTERISTICS_REPORT_TEMPLATE = "oval-report-woSystemCharacteristics-template.vm";
  protected static final String OVAL_THIN_REPORT_TEMPLATE = "oval-report-thin-template.vm";
  /**
   * Set once per instance, so the no-arg constructor reads the OVAL format setting only when the
   * exporter is built; later changes to the setting affect only exporters created afterwards.
   */
  protected final String m_templateFilePath;
  
  public OVALXMLReportExporter()
  {
    this(getTemplateFilePath());
  }
  
  public OVALXMLReportExporter(String templateFilePath)
  {
    this.m_templateFilePath = templateFilePath;
  }
  
  /**
   * Any format value other than "thin" or "withoutSystemCharacteristics" falls back to the full
   * template. The path is resource-style, e.g.
   * "com/belbeno/nexpose/report/cumulative/oval-report-thin-template.vm".
   */
  private static String getTemplateFilePath() {
    // For example, a value of "thin" selects oval-report-thin-template.vm, and
    // "withoutSystemCharacteristics" selects the template without system characteristics.
    String ovalFormatValue = getOvalResultsXMLReportFormatValue();
    String templateFileName = OVAL_REPORT_TEMPLATE;
    switch (ovalFormatValue)
    {
      case "thin": 
        templateFileName = OVAL_THIN_REPORT_TEMPLATE; break;
      case "withoutSystemCharacteristics": 
        templateFileName = OVAL_WO_SYSTEM_CHARACTERISTICS_REPORT_TEMPLATE; break;
    }
    
    // Swaps the package dots for slashes, so the template is found as a classpath resource next to
    // this class.
    String path = OVALXMLReportExporter.class.getPackage().getName().replace('.', '/');
    return path + '/' + templateFileName;
  }
  
  @Override
  public void export(ILegacyReportCreationContext context)
    throws IOException, ReportException
  {
    context.setParam("report_format", ReportFormat.OVAL_XML);
    File outputFile = getOuputFile(context);
    
    ReportConfig reportConfig = context.getReportConfig();
    Collection sites = reportConfig.getSites();
    List assetGroups = reportConfig.getAssetGroups();
    List assets = reportConfig.getAssets();
    
    // The LinkedHashSet keeps the configured assets first and in order, and drops an asset that
    // sites, groups or tags add a second time.
    Set<AssetID> assetIDs = new LinkedHashSet(assets);
    try {
      assetIDs.addAll(getAssetsInSites(sites, context));
      assetIDs.addAll(getAssetsInGroups(assetGroups, context));
      assetIDs.addAll(NexsharedAvoidUsingMeBeanProvider.getReportRepository()
        .getReportTagAssets(reportConfig.getID()));
      // The outer catch below also catches this IllegalArgumentException, so the caller receives
      // it wrapped in a ReportException.
      if (assetIDs.isEmpty()) {
        throw new IllegalArgumentException("No assets could be resolved for the report.");
      }
      Set<ARFFile> arfFiles = new LinkedHashSet();
      arfFiles.addAll(getLatestARFFilesForSites(sites));
      arfFiles.addAll(getLatestARFFilesForAssets(assetIDs));
      PolicyID policyID = getPolicyIDFromReportConfig(reportConfig);
      ARFFile arfFile = null;
      // The first match in insertion order wins, and site ARF files are added before asset ARF
      // files. If both hold the policy, the site's file is used.
      for (ARFFile nextARFFile : arfFiles) {
        if (PolicyID.parsePolicyID(nextARFFile.getPolicyID()).equals(policyID))
        {
          arfFile = nextARFFile;
          break;
        }
      }
	  if(arfFile != null) {
      ARFFileRepository arfFileRepository = NexsharedAvoidUsingMeBeanProvider.getArfFileRepository();
      if (arfFileRepository.isComponentResultFile(arfFile)){
        
        // All three temp files are created even if some components are absent; the finally block
        // deletes every one of them whether the export succeeds or fails.
        File ovalTempFile=File.createTempFile("ovalReportOvalTemp", ".xml");
        File patchesTempFile=File.createTempFile("ovalReportPatchTemp", ".xml");
        File cpeTempFile=File.createTempFile("ovalReportCpeTemp", ".xml");
        try {

        try {          
          if (arfFileRepository.hasComponentResult(arfFile, 
                  OVALComponentEnumeration.OVAL_COMPLIANCE_COMPONENT)) {
              // Each export call below rebuilds the asset set and the ARF map through
              // export(Writer, ...); the parameter set here limits that run to this component.
              context.setParam(OVAL_COMPONENT_PARAM, OVALComponentEnumeration.OVAL_COMPLIANCE_COMPONENT);
              exportComponentToOutputStream(ovalTempFile, 
                      OVALComponentEnumeration.OVAL_COMPLIANCE_COMPONENT, context);
          }
          if (arfFileRepository.hasComponentResult(arfFile, 
                  OVALComponentEnumeration.OVAL_PATCHES_COMPONENT)) {
              context.setParam(OVAL_COMPONENT_PARAM, OVALComponentEnumeration.OVAL_PATCHES_COMPONENT);
              exportComponentToOutputStream(patchesTempFile, 
                      OVALComponentEnumeration.OVAL_PATCHES_COMPONENT,context);
          }
          if (arfFileRepository.hasComponentResult(arfFile, 
                  OVALComponentEnumeration.CPE_INVENTORY_COMPONENT)) {
              context.setParam(OVAL_COMPONENT_PARAM, OVALComponentEnumeration.CPE_INVENTORY_COMPONENT);
              exportComponentToOutputStream(cpeTempFile, 
                      OVALComponentEnumeration.CPE_INVENTORY_COMPONENT,context);
          }
        // Clears the component so later use of the context sees no leftover value; this line runs
        // only if all three component exports succeed.
        context.setParam(OVAL_COMPONENT_PARAM, null);
        } catch (Exception ex) {
          throw new ReportException("Error exporting scan result for OVAL XML Report",ex);
        }
        try (ZipOutputStream zipArfOutput = new ZipOutputStream(
              new FileOutputStream(outputFile), XML_CHARSET)){
          
          
          if (arfFileRepository.hasComponentResult(arfFile, 
                  OVALComponentEnumeration.OVAL_COMPLIANCE_COMPONENT)) {
            // A component whose export produced an empty temp file gets no zip entry, so the
            // archive can hold zero to three entries.
            if (ovalTempFile.length() != 0){
              writeToZipOutputStream(zipArfOutput, 
                      OVALComponentEnumeration.OVAL_COMPLIANCE_COMPONENT,ovalTempFile);
            }
          }         
          if (arfFileRepository.hasComponentResult(arfFile, 
                  OVALComponentEnumeration.OVAL_PATCHES_COMPONENT)) {
            if (patchesTempFile.length() != 0){
              writeToZipOutputStream(zipArfOutput, 
                      OVALComponentEnumeration.OVAL_PATCHES_COMPONENT,patchesTempFile);
            }
          }
          if (arfFileRepository.hasComponentResult(arfFile, 
                  OVALComponentEnumeration.CPE_INVENTORY_COMPONENT)) {
            if (cpeTempFile.length() != 0){
              writeToZipOutputStream(zipArfOutput, 
                      OVALComponentEnumeration.CPE_INVENTORY_COMPONENT,cpeTempFile);
            }
          }
          // Closes the last entry that was opened; the putNextEntry call in writeToZipOutputStream
          // closes the earlier ones. The try-with-resources then finishes the archive.
          zipArfOutput.closeEntry();
        }
        } finally {
          ovalTempFile.delete();
          patchesTempFile.delete();
          cpeTempFile.delete();
        }
        
      } else {       
          // Without component results, one rendering streams directly into a single "oval.xml"
          // entry, with no temp file.
          try (ZipOutputStream out = new ZipOutputStream(
              new FileOutputStream(

                  outputFile), XML_CHARSET)){
            // Resources close in reverse order: the data store manager first, then the writer,
            // which flushes its 8192-character buffer into the zip entry before the zip stream
            // closes.
            try  (BufferedWriter buffer = new BufferedWriter(new OutputStreamWriter(
                out, XML_CHARSET), 8192))
            {
              try(DataStoreManager doManager = DataStoreManager.getInstance(context.getReportConfig().getID().getSiloID())) {
                out.putNextEntry(new ZipEntry("oval.xml"));
                export(buffer, context, 
                    new PolicyService(doManager), 4);
               }
            }
          } 
          catch (AssetRepositoryException|RepositoryException ex) {
            throw new ReportException("Error getting ARF or XCCDF files for report.", ex);
          }
          catch (DataStoreException|SQLException ex) {
            throw new ReportException("Error getting repositories.", ex);
          }
          catch (Exception e) {
            // Logs the class name, the message, and the cause's message (or an empty string when
            // there is no cause), then rethrows the same exception.
            LoggerConstants.DEFAULT_LOGGER.error("{} failed with {} {}", 
                new Object[] {getClass().getSimpleName(), e.getMessage(), 
                (e.getCause() != null) ? e.getCause().getMessage() : ""});
            throw e;
          }
        }
      }
      else {
        // Reached when no collected ARF file matches the policy; the outer catch still wraps this
        // ReportException in another one.
        throw new ReportException("Error getting ARF file for selected policy :" + policyID.getID());
      }
    }
    catch (Exception ex)
    {
      // Every exception from the try block reaches the caller as a ReportException with the
      // original as its cause.
      throw new ReportException("Error getting ARF or XCCDF files for report.", ex);
    }
  }



 /**
  * Copies the whole file into a new entry named by the component, 8 KB at a time, until read
  * signals end of stream. The entry is left open for the next putNextEntry or closeEntry to close.
  */
 private static void writeToZipOutputStream(
      ZipOutputStream zipOutput, OVALComponentEnumeration component, File file)throws IOException {

     zipOutput.putNextEntry(new ZipEntry(component.getComponentResultFileName()));
     try (FileInputStream in = new FileInputStream(file)){
       byte[] buffer = new byte[8192];
       int bytesRead = 0;
       while ((bytesRead = in.read(buffer)) > 0) {
         zipOutput.write(buffer, 0, bytesRead);
       }


     }
 }
  
    /**
     * Renders the report into the given file; opening a FileOutputStream truncates the file first.
     * Exceptions are translated the same way as in the direct "oval.xml" path, and anything else
     * is logged and rethrown.
     */
    void exportComponentToOutputStream(File file,OVALComponentEnumeration component, 
      ILegacyReportCreationContext context)  throws  Exception {
    try  (BufferedWriter buffer = new BufferedWriter(new OutputStreamWriter(
        new FileOutputStream(file), XML_CHARSET), 8192))
    {
      
      try(DataStoreManager doManager = DataStoreManager.getInstance(context.getReportConfig().getID().getSiloID())) {
        
        export(buffer, context, 
            new PolicyService(doManager), 4);
       
      }      
    } 
    catch (AssetRepositoryException|RepositoryException ex) {
      throw new ReportException("Error getting ARF or XCCDF files for report.", ex);
    }
    catch (DataStoreException|SQLException ex) {
      throw new ReportException("Error getting repositories.", ex);
    }
    catch (Exception e) {
      LoggerConstants.DEFAULT_LOGGER.error("{} failed with {} {}", 
          new Object[] {getClass().getSimpleName(), e.getMessage(), 
          (e.getCause() != null) ? e.getCause().getMessage() : ""});
      throw e;
    }
  }
  
  /**
   * Resolves the assets and ARF files again from the config instead of receiving them from the
   * caller, and throws IllegalArgumentException if no assets are found.
   */
  @Override
  void export(Writer out, ILegacyReportCreationContext context, IPolicyService arfService, int siloID)
    throws AssetRepositoryException, DataStoreException, IOException, ReportException, RepositoryException
  {
    ReportConfig reportConfig = context.getReportConfig();
    Collection sites = reportConfig.getSites();
    List assetGroups = reportConfig.getAssetGroups();
    List assets = reportConfig.getAssets();
    Set<AssetID> assetIDs = new LinkedHashSet(assets);
    assetIDs.addAll(getAssetsInSites(sites, context));
    assetIDs.addAll(getAssetsInGroups(assetGroups, context));
    assetIDs.addAll(NexsharedAvoidUsingMeBeanProvider.getReportRepository()
    	.getReportTagAssets(reportConfig.getID()));
    if (assetIDs.isEmpty()) {
      throw new IllegalArgumentException("No assets could be resolved for the report.");
    }
    Set<ARFFile> arfFiles1 = new LinkedHashSet();
    arfFiles1.addAll(getLatestARFFilesForSites(sites));
    arfFiles1.addAll(getLatestARFFilesForAssets(assetIDs));
    // Maps the asset ID and policy ID key to the ARF file.
    Map<String, ARFFile> assetToPolicyIDToARFFile = buildAssetPolicyARFFileMap(arfFiles1);
    List assets1 = getAssets(assetIDs);
    PolicyID policyIDFromReportConfig = getPolicyIDFromReportConfig(reportConfig);
    // The inherited export takes a set of policy IDs; here it always holds exactly one, the string
    // form of the configured policy.
    Set policyIDList = new LinkedHashSet(1);
    policyIDList.add(policyIDFromReportConfig.toString());
    export(out, context, arfService, assets1, policyIDList, 
        assetToPolicyIDToARFFile, null, siloID, m_templateFilePath);
  }
  
  
  /**
   * Reads only the first entry of the "policy-listing" filter. The entry must be a decimal
   * surrogate ID: for example, "42" becomes PolicySurrogateID 42, which the policy repository
   * turns into a PolicyID. A non-numeric entry throws NumberFormatException, a null config throws
   * IllegalArgumentException, and an empty filter throws ReportException.
   */
  protected PolicyID getPolicyIDFromReportConfig(ReportConfig reportConfig)
    throws ReportException
  {
    PolicyID policyID = null;
    if (reportConfig == null) {
      throw new IllegalArgumentException("Report config cannot be null.");
    }
    Iterator filterData = reportConfig.getFilterData("policy-listing");
    PolicyID policyIDFromReportConfig = null;
    if (filterData.hasNext()) {
      String policyId = (String)filterData.next();
      PolicySurrogateID policySurrogateID = new PolicySurrogateID(Long.parseLong(policyId));
      policyID = NexsharedAvoidUsingMeBeanProvider.getPolicyRepository()
        .getPolicyID(policySurrogateID);
    } else {
      throw new ReportException("Invalid policy filter on report. Unable to create report.");
    }
    return policyID;
  }
}
