/*
 * Builds an ARF XML report in several steps. It first resolves the report's assets from explicit
 * assets, sites, asset groups and tags, then gathers the latest ARF files for those assets and
 * sites. Next it exports one XCCDF report per distinct policy into a temporary directory. Finally
 * it renders a Velocity template whose virtual includes are answered by the inner handler, which
 * turns each include into a temporary XML fragment file. The handler holds one current temp file,
 * so each load include should be paired with an unload before the next load. The template, and
 * thin-mode criteria stripping, are chosen from a system property.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.assessment.policy.merge.OvalDefinitionsMerge;
import com.belbeno.assessment.policy.plugin.oval.collector.OVALComponentEnumeration;
import com.belbeno.assessment.policy.service.PolicyServiceException;
import com.belbeno.io.IOTools;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.OperatingSystem;
import com.belbeno.model.scap.ValidatorException;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.NetUtils;
import com.belbeno.nex.domain.asset.AssetRepositoryException;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.arf.ARFFile;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.os.IdentifiableOperatingSystem;
import com.belbeno.nex.nsc.asset.os.OperatingSystemID;
import com.belbeno.nex.nsc.asset.os.OperatingSystemService;
import com.belbeno.nex.system.repo.RepositoryException;
import com.belbeno.nexpose.arf.ARFFileRepository;
import com.belbeno.nexpose.assets.Asset;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.nexpose.policy.service.IPolicyService;
import com.belbeno.nexpose.policy.service.PolicyService;
import com.belbeno.nexpose.report.AssetIPPolicyIDKey;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportConfig;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.ReportFormat;
import com.belbeno.nexpose.report.exporters.arf.XCCDFResultExtractor;
import com.belbeno.nexpose.report.exporters.velocity.IVirtualIncludeEventHandler;
import com.belbeno.nexpose.report.exporters.velocity.VelocityReportGenerator;
import com.belbeno.util.PropertyUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBException;

/**
 * Each instance fixes its template path when it is constructed and takes its ARF file repository
 * once from the bean provider. The public export opens the output file and data store, the
 * package-level export resolves assets and writes the XCCDF exports, and the protected export
 * renders the template.
 */
public class ARFReportExporter extends BaseSCAPCompatibleReportExporter {

	public static final String ASSET_NAME_USED_WHEN_UNKNOWN = "-Unknown-";

	/**
	 * This base indentation is multiplied inside the handler: by 4 for benchmark files (16
	 * spaces), by 5 for OVAL definitions (20) and by 3 for XCCDF results (12), so embedded
	 * fragments line up with the template's nesting.
	 */
	protected static final int OUTPUT_INDENTATION = 4;
    private static final int READ_BUFFER_SIZE 	  = 8192;
    protected static final int WRITE_BUFFER_SIZE  = 8192;
    /**
     * UTF-8 is used both for reading the source files that get embedded and for writing the
     * report, so the embedded bytes keep their encoding.
     */
    protected static final Charset XML_CHARSET    = StandardCharsets.UTF_8;
    
    /**
     * Finds a one-line XML declaration such as <?xml version="1.0"?> so it can be cut from files
     * embedded into the larger report. The greedy .+ runs to the last ?> on that line.
     */
    private static final Pattern XML_DECLARATION_PATTERN =
    		Pattern.compile("<\\?xml.+\\?>"); 
    
    /**
     * Default (full) template. The thin and without-system-characteristics variants below replace
     * it only when the format property names them.
     */
    private static final String ARF_REPORT_TEMPLATE         = "arf-report-template.vm";
    protected static final String ARF_WO_SYSTEM_CHARACTERISTICS_REPORT_TEMPLATE = "arf-report-woSystemCharacteristics-template.vm";
    protected static final String ARF_THIN_REPORT_TEMPLATE  = "arf-report-thin-template.vm";
    
    /**
     * The keys from here down to the repository key are the variable names the Velocity template
     * reads, so renaming one breaks the template.
     */
    private static final String POLICY_IDS_CONTEXT_KEY 				 = "policyIDs";
    private static final String ASSETS_CONTEXT_KEY 					 = "assets";
    private static final String ASSET_SYSTEM_FINGERPRINT_MAP_CONTEXT_KEY = "assetSystemFingerprintMap";
    private static final String ASSET_POLICY_ARFFILE_MAP_CONTEXT_KEY	  = "assetPolicyARFFileMap";
    private static final String PRODUCT_NAME_CONTEXT_KEY = "productName";
    private static final String PRODUCT_VERSION_CONTEXT_KEY = "productVersion";
    private static final String TIMESTAMP_CONTEXT_KEY 				 = "timestamp";
    private static final String IPV6_ADDRESS_MATCHER_CONTEXT_KEY     = "ipv6AddressMatcher";
    private static final String ASSET_CPE_NAME_RESOLVER_CONTEXT_KEY  = "assetCPENameResolver";
    private static final String ARF_FILE_REPOSITORY_CONTEXT_KEY = "arfFileRepository";
    
    /**
     * Asset-policy keys carry the numeric asset ID before the first '@'. For example, in
     * "17@somePolicy" the asset ID is 17.
     */
    private static final String ASSET_POLICY_KEY_DELIMITER           = "@";
    /**
     * No zone or offset is written, so the timestamp is in the server's default time zone.
     */
    private static final String OVAL_GENERATOR_DATE_FORMAT           = "yyyy-MM-dd'T'HH:mm:ss";
    
    /**
     * Filter key that buildPolicyXCCDFExportMap overwrites on the shared report config to restrict
     * each XCCDF export to one policy.
     */
    private static final String REPORT_CONFIG_POLICY_LISTING_FILTER_KEY = "policy-listing";
    private final String m_templateFilePath;
    /**
     * Shared by the handler's ARF extraction methods and also passed to the template under the
     * repository context key.
     */
    protected final ARFFileRepository m_arfFileRepository =
            NexsharedAvoidUsingMeBeanProvider.getArfFileRepository();

	/**
	 * System property consulted both when choosing the template and, on each definition-results
	 * include, to decide whether criteria are stripped.
	 */
	protected static final String OVAL_RESULTS_XML_REPORT_FORMAT = "com.belbeno.nexpose.report.cumulative.ovalResultsXmlReportFormat";
	
	protected static final String DEFAULT_FORMAT_VALUE = "full";
	protected static final String THIN_FORMAT_VALUE = "thin";
	protected static final String WO_SYSTEM_CHARACTERISTICS_FORMAT_VALUE = "withoutSystemCharacteristics";
	
	/**
	 * These markers are matched per line by removeCriteria, so criteria elements are expected to
	 * open and close on their own lines.
	 */
	private static String CRITERIA_NODE_BEGIN = "<oval-res:criteria";
	private static String CRITERIA_NODE_END = "</oval-res:criteria>";
	
    /**
     * Constructor.
     */
    public ARFReportExporter() {
    	// The template is resolved once here from the current property value. Later changes to the
    	// property do not switch this instance's template.
    	this(ARFReportExporter.getTemplateFilePath());
    }

    @Override
	public void export(ILegacyReportCreationContext context)
    throws IOException, ReportException {
    	// The handler's OVAL-definitions lookup compares this parameter with OVAL_XML. Under ARF,
    	// several candidate definition files are merged rather than picked by component.
    	context.setParam("report_format", ReportFormat.ARF);

        final File ouputFile = getOuputFile(context);
        // Try-with-resources closes both the buffered UTF-8 writer and the data store manager for
        // the report's silo, even when export fails.
        try (Writer writer = new BufferedWriter(
        		new OutputStreamWriter(new FileOutputStream(ouputFile), XML_CHARSET), WRITE_BUFFER_SIZE);
        		DataStoreManager dataStoreManager = DataStoreManager.getInstance(context.getReportConfig().getID().getSiloID())) {
			export(
					writer, 
					context, 
					new PolicyService(dataStoreManager),
					OUTPUT_INDENTATION);
        } catch (AssetRepositoryException | RepositoryException e) {
        	throw new ReportException("Error getting ARF or XCCDF files for report.", e);
		} catch (DataStoreException | SQLException e) {
    		throw new ReportException("Error getting repositories.", e);
    	} catch(Exception e) {
    		LoggerConstants.DEFAULT_LOGGER.error("{} failed.", getClass().getSimpleName(), e);
    		throw e;
    	}
    }

	/**
	 * Lets callers render with an explicit template path instead of the one derived from the
	 * format property.
	 */
	ARFReportExporter(String templateFilePath) {
		this.m_templateFilePath = templateFilePath;
	}

	/**
	 * Writes an ARF report to the specified writer
	 * @param writer Where the output of the report will be written (caller is responsible
	 * for opening and closing this writer).
	 */
	void export(final Writer writer, 
			final ILegacyReportCreationContext context,
			final IPolicyService policyService,
			final int baseOutputIndentation) 
					throws AssetRepositoryException, DataStoreException, IOException, ReportException, RepositoryException { 
		
		ReportConfig reportConfig = context.getReportConfig();
		
		Collection sites = reportConfig.getSites();
		List assetGroups = reportConfig.getAssetGroups();
		List reportAssets = reportConfig.getAssets();
		
		// LinkedHashSet removes duplicates while keeping first-seen order: explicit assets, then
		// sites, then groups, then tagged assets. The raw lists are expected to contain AssetID
		// values.
		Set<AssetID> combined = new LinkedHashSet<>();

		combined.addAll(reportAssets);
		combined.addAll(getAssetsInSites(sites, context));
		combined.addAll(getAssetsInGroups(assetGroups, context));
		
		List tagAssets = NexsharedAvoidUsingMeBeanProvider.getReportRepository().getReportTagAssets(reportConfig.getID());
		combined.addAll(tagAssets);
		
		//Ensure that we found some assets
		if (combined.isEmpty()) {
			// This runtime exception is not a ReportException. Through the public export it
			// reaches the generic catch, which logs it and rethrows it.
			throw new IllegalArgumentException("No assets could be resolved for the report.");
		}
		
		//Find ARF files associated with the assets in the report and then use those
		//files to determine the set of assets that should actually be saved out to
		//the ARF file virtual includes.
		Set<ARFFile> arfFiles = new LinkedHashSet<ARFFile>();

		arfFiles.addAll(getLatestARFFilesForSites(sites));
		arfFiles.addAll(getLatestARFFilesForAssets(combined));
		
		Map assetPolicyARFFileMap = buildAssetPolicyARFFileMap(arfFiles);
		
		List assetList = getAssets(combined);
		
		Map assetIPToARFAssetIDMap = buildAssetIPToARFAssetIDMap(assetList);
		Set policyIDs = getPolicyIDs(assetPolicyARFFileMap.values());
		// The keyed map built here is handed to the XCCDF exporter through context parameters,
		// along with the IP-to-ARF-asset map.
		Map assetIPPolicyIDOVALReportIDMap = buildAssetIPPolicyIDOVALReportIDMap(assetList, policyIDs, assetPolicyARFFileMap);
		
		// The asset-policy map is published on the context for other consumers of this report run.
		context.setParam("ARF_FILE_MAP", assetPolicyARFFileMap);
		
	    //write all XCCDF reports to disk so that we can pull in the
	    //necessary data when building the ARF virtual includes.
	    File tempDir = IOTools.createTempDir();
	    // Besides building the map, this call sets several context parameters and replaces the
	    // report config's filters, so later code sees the config filtered to the last exported
	    // policy.
	    Map policyXCCDFExportMap = buildPolicyXCCDFExportMap(arfFiles, 
				assetIPToARFAssetIDMap, 
				assetIPPolicyIDOVALReportIDMap, 
				context, 
				tempDir);

	    // The finally block deletes the XCCDF exports only after the template has been rendered,
	    // because the handler's XCCDF includes read them during rendering.
	    try { 

	    	export(writer, context, 
	    			policyService, 
	    			assetList, 
	    			policyIDs, 
	    			assetPolicyARFFileMap, 
	    			policyXCCDFExportMap, 
	    			baseOutputIndentation,
	    			m_templateFilePath);
	    } finally {
	    	
		    //clean up the XCCDF files we generated.
		    IOTools.deleteDirectory(tempDir);
	    }
	}

	/**
	 * Scans the list linearly for the asset whose numeric ID matches the key prefix. A non-numeric
	 * prefix raises NumberFormatException, and an ID not in the list raises RuntimeException, so
	 * every key the template uses must name a listed asset.
	 */
	private static Asset findAssetFromAssetPolicyKey(final String assetPolicyKey, final List assetList) {
    	final String[] assetPolicyKeyParts = assetPolicyKey.split(ASSET_POLICY_KEY_DELIMITER);
    	final long assetID = Long.parseLong(assetPolicyKeyParts[0]);
    	final Iterator assetListIt = assetList.iterator();
    	while (assetListIt.hasNext()) {
    		final Asset asset = (Asset)assetListIt.next();
    		if (((Long)asset.getID().getID()).equals(assetID)) {
    			return asset;
    		}
    	}
    	throw new RuntimeException("Unmatched assetID: " + assetID);
    }
	
    /**
     * Runs the XCCDF exporter once per distinct policy found in the ARF files. Each export is
     * moved to a unique file name, and the result maps policy ID to that file.
     */
    private static Map buildPolicyXCCDFExportMap(final Set<ARFFile> arfFiles, 
    		final Map<String, String> assetIPToARFAssetIDMap,
    		final Map<AssetIPPolicyIDKey, String> assetIPPolicyIDOVALReportIDMap,
    		final ILegacyReportCreationContext context, 
    		final File outputDir) throws IOException, ReportException {
    	
    	Map policyXCCDFExportMap = new HashMap();
    	ReportConfig reportConfig = context.getReportConfig();
    	XCCDFXMLReportExporter xccdfXMLReportGenerator = new XCCDFXMLReportExporter();

    	//NOTE: viewable XCCDF needs the assetIPToARFAssetIDMap
    	context.setParam("generateXCCDF120ReportFlag", true);
    	context.setParam("assetIPToARFAssetIDMap", assetIPToARFAssetIDMap);
    	context.setParam("assetIPPolicyIDOVALReportIDMap", assetIPPolicyIDOVALReportIDMap);

    	// Collecting policy IDs into a set means a policy shared by many ARF files is exported
    	// only once.
    	Set policyIDs = new HashSet();
    	Iterator arfFilesIt = arfFiles.iterator();
    	while (arfFilesIt.hasNext()) {
    		final ARFFile arfFile = (ARFFile)arfFilesIt.next();
    		final String policyID = arfFile.getPolicyID();
    		policyIDs.add(policyID);
    	}

    	Iterator policyIDsIt = policyIDs.iterator();

    	while (policyIDsIt.hasNext()) {

    		final String policyID = (String)policyIDsIt.next();
    		//When exporting for a particular policy we filter by the surrogate
    		//ID instead of by the policy ID
    		final PolicyID parsedPolicyID = PolicyID.parsePolicyID(policyID);
    		final PolicySurrogateID policyID2 = 
    				NexsharedAvoidUsingMeBeanProvider.getPolicyRepository().getPolicySurrogateID(parsedPolicyID);

    		// This replaces every existing filter on the shared config with a single-entry map, so
    		// each export sees only the current policy.
    		reportConfig.setFilters(Collections.singletonMap(
    				REPORT_CONFIG_POLICY_LISTING_FILTER_KEY,
    				Arrays.asList(new String[] {policyID2.toString()})));

    		//Export the XCCDF report to disk.
    		xccdfXMLReportGenerator.export(context, outputDir);

    		//The filename for the XCCDF report that the XCCDF exporter creates
    		//will no longer be correct because we just specified a filter for
    		//a particular policy so move the XCCDF report to a file with a 
    		//random UUID filename and keep track of that filename so that we
    		//can pull data from it later when generating the ARF report's
    		//virtual includes.
    		final String xccdf120ReportFilename =
    				reportConfig
    				.getExporterConfig()
    				.getFormat()
    				.getDefaultFileName();
    		
    		final File xccdf120File = new File(outputDir, xccdf120ReportFilename);
			// A random UUID name such as "<uuid>-xccdf.xml" keeps the per-policy exports apart in
			// the one temp directory.
			final String randomFilename =
					UUID.randomUUID().toString() + "-xccdf.xml";
			final File randomNamedXCCDFFile = new File(outputDir, randomFilename);
			xccdf120File.renameTo(randomNamedXCCDFFile);
			
			// Later read by getXCCDFResultsAsTempXmlFile using the ARF file's policy ID as key.
			policyXCCDFExportMap.put(policyID, randomNamedXCCDFFile);
    	}

    	return policyXCCDFExportMap;
    }
    
	/**
	 * Collects the template variables, adds the product CPE when an OEM config exists, wires the
	 * include handler to the same maps, and renders into the caller's writer without closing it.
	 */
	protected void export(final Writer writer, 
			final ILegacyReportCreationContext context,
			final IPolicyService policyService,
			final List assets, 
			final Set policyIDs, 
			final Map assetPolicyARFFileMap, 
			final Map policyXCCDFExportMap, 
			final int baseOutputIndentation,
			final String templateFilePath)
					throws AssetRepositoryException, IOException {

		// The map is keyed by numeric asset ID. Assets whose operating system cannot be resolved
		// are left out, so the template must handle missing entries.
		final Map assetSystemFingerprintMap =
				getAssetSystemFingerprintMap(assets);

		//Set up the parameters that the template will need to generate the report
		Map templateParams = new HashMap();
		templateParams.put(POLICY_IDS_CONTEXT_KEY, policyIDs);
		templateParams.put(ASSETS_CONTEXT_KEY, assets);
		templateParams.put(ASSET_SYSTEM_FINGERPRINT_MAP_CONTEXT_KEY , assetSystemFingerprintMap);
		templateParams.put(ASSET_POLICY_ARFFILE_MAP_CONTEXT_KEY, assetPolicyARFFileMap);
		templateParams.put(TIMESTAMP_CONTEXT_KEY, new SimpleDateFormat(OVAL_GENERATOR_DATE_FORMAT).format(new Date()));
		templateParams.put(IPV6_ADDRESS_MATCHER_CONTEXT_KEY, new IPv6AddressMatcher());
		templateParams.put(ASSET_CPE_NAME_RESOLVER_CONTEXT_KEY, new AssetCPENamesResolver());
		templateParams.put(ARF_FILE_REPOSITORY_CONTEXT_KEY, m_arfFileRepository);
		
		OEMConfig config = context.getOEMConfig();

		// With no OEM config, the product name and version keys are never set, and the template
		// sees them as undefined.
		if (config != null) {
			// Vendor and product IDs are lower-cased into a CPE name. For example, vendor "ABC"
			// and product "XYZ" give "cpe:/a:abc:xyz".
			String productName = "cpe:/a:" +
				config.getVendorID().toLowerCase() + ":" +
				config.getProductID().toLowerCase();
			String productVersion = config.getVersionTag();
			
			templateParams.put(PRODUCT_NAME_CONTEXT_KEY, productName);
			templateParams.put(PRODUCT_VERSION_CONTEXT_KEY, productVersion);
		}
		
		//The handler resolves the template's virtual includes to temp files
		//holding the referenced content.
		VirtualIncludeEventHandler virtualIncludeEventHandler =
				new VirtualIncludeEventHandler(
						context, 
						assets, 
						assetPolicyARFFileMap,
						policyXCCDFExportMap,
						policyService,
						baseOutputIndentation);
				
		VelocityReportGenerator velocityReportGenerator = 
				new VelocityReportGenerator(
						templateFilePath, 
						templateParams,
						virtualIncludeEventHandler); 
		
		// Virtual includes are resolved through the handler while this call runs, so the temp
		// XCCDF directory must still exist here.
		velocityReportGenerator.generateReport(writer);
	}
	
    /**
     * A non-static inner class, so it reaches the outer instance's ARF file repository. It answers
     * template includes by producing temp files and returning their absolute paths, which the
     * generator then reads.
     */
    private class VirtualIncludeEventHandler implements IVirtualIncludeEventHandler {
        
    	/**
    	 * Each prefix is followed by an argument. Benchmark and OVAL-definitions loads take a
    	 * policy ID, and the other loads take an asset-policy key into the ARF file map.
    	 */
    	private static final String LOAD_POLICY_BENCHMARK_FILE_INCLUDE_PREFIX = 
    			"@load.policy-benchmark-file:";
    	private static final String LOAD_OVAL_DEFINITIONS_FILE_INCLUDE_PREFIX = 
    			"@load.oval-definitions-file:";
    	private static final String LOAD_DEFINITION_RESULTS_INCLUDE_PREFIX = 
    			"@load.definition-results-file:";
    	private static final String LOAD_TEST_RESULTS_INCLUDE_PREFIX = 
    			"@load.test-results-file:";
    	private static final String LOAD_COLLECTED_OBJECTS_FILE_INCLUDE_PREFIX = 
    			"@load.collected-objects-file:";
    	private static final String LOAD_SYSTEM_DATA_FILE_INCLUDE_PREFIX = 
    			"@load.system-data-file:";
    	private static final String LOAD_XCCDF_RESULTS_INCLUDE_PREFIX = 
    			"@load.xccdf-results-file:";
    	/**
    	 * Any include starting with this prefix deletes the current temp file, whatever follows
    	 * the dot.
    	 */
    	private static final String UNLOAD_FILE_INCLUDE_PREFIX = 
    			"@unload.";
    	private final List<Asset> m_assets;
        private final Map<String, ARFFile> m_assetPolicyARFFileMap;
        private final Map<String, File> m_policyXCCDFExportMap;
		private final ILegacyReportCreationContext m_reportContext;
        private final IPolicyService m_policyService;
        /**
         * Single slot. Every load include overwrites it, and only an unload deletes the file it
         * holds, so the template must unload each loaded file before loading the next one.
         */
        private File m_currentTempFile = null;
        private final int m_baseOutputIndentation;
        
        public VirtualIncludeEventHandler(final ILegacyReportCreationContext reportContext,
        									final List<Asset> assets,
                                            final Map<String, ARFFile> assetPolicyARFFileMap,
                                            final Map<String, File> policyXCCDFExportMap,
                                            final IPolicyService policyService,
                                            final int baseOutputIndentation)
        {
            this.m_reportContext = reportContext;
            this.m_assets = assets;
            this.m_assetPolicyARFFileMap = assetPolicyARFFileMap;
            this.m_policyXCCDFExportMap = policyXCCDFExportMap;
            this.m_policyService = policyService;
            m_baseOutputIndentation = baseOutputIndentation;
        }

        /**
         * Handler for events where the template attempts to reference
         * externally defined content (like an included file). In this situation
         * we're extracting a portion of the ARF report so that we can include
         * it in the ARF report that we're generating.
         */
        @Override
        public String virtualIncludeEvent(String include) throws IOException {
            // No prefix here is a prefix of another, so the order of these checks does not change
            // which branch runs.
            if (include.startsWith(LOAD_POLICY_BENCHMARK_FILE_INCLUDE_PREFIX)) {
                final String policyID = restOfStringAfterMatch(include, LOAD_POLICY_BENCHMARK_FILE_INCLUDE_PREFIX);

                // Resolves to a datastream file when one sits beside the benchmark, and otherwise
                // to the benchmark file itself.
                final File policyBenchmarkFile = findARFContentFileByPolicyId(m_policyService, policyID);
                //Return the path to the temp file that we just extracted from the policy.
                this.setCurrentTempFile(createEmbeddableTempXmlFileFromSource("policy-benchmark-", policyBenchmarkFile, m_baseOutputIndentation * 4));

                return getTempFilePath();
            }
            else if (include.startsWith(LOAD_OVAL_DEFINITIONS_FILE_INCLUDE_PREFIX)) {
                final String target = restOfStringAfterMatch(include, LOAD_OVAL_DEFINITIONS_FILE_INCLUDE_PREFIX);
                final PolicyID policyID = PolicyID.parsePolicyID(target);
                // Policy IDs parsed without a silo are placed in the default silo before the
                // policy service lookup.
                if (policyID.getSiloID() == null) {
                    policyID.setSiloID(SiloID.DEFAULT_SILO_ID);
                }

                final File ovalDefinitionFile = findOvalDefinitionsFileByPolicyId(m_policyService, policyID);
                //Return the path to the temp file that we just extracted from the policy.
                this.setCurrentTempFile(createEmbeddableTempXmlFileFromSource("oval-definitions-", ovalDefinitionFile, m_baseOutputIndentation * 5));

                return getTempFilePath();
            }
            else if (include.startsWith(LOAD_DEFINITION_RESULTS_INCLUDE_PREFIX)) {
                final String assetPolicyKey = restOfStringAfterMatch(include, LOAD_DEFINITION_RESULTS_INCLUDE_PREFIX);
                // A key with no ARF file yields null. getARFDataAsTempXmlFile then returns null,
                // and the include resolves to a null path.
                final ARFFile arfFile = m_assetPolicyARFFileMap.get(assetPolicyKey);
                //Return the path to the temp file that we just extracted from the policy
                this.setCurrentTempFile(getARFDataAsTempXmlFile(arfFile, LOAD_DEFINITION_RESULTS_INCLUDE_PREFIX));

                return getTempFilePath();
            }
            else if (include.startsWith(LOAD_TEST_RESULTS_INCLUDE_PREFIX)) {
                final String assetPolicyKey = restOfStringAfterMatch(include, LOAD_TEST_RESULTS_INCLUDE_PREFIX);
                final ARFFile arfFile = m_assetPolicyARFFileMap.get(assetPolicyKey);
                //Return the path to the temp file that we just extracted from the policy
                this.setCurrentTempFile(getARFDataAsTempXmlFile(arfFile, LOAD_TEST_RESULTS_INCLUDE_PREFIX));

                return getTempFilePath();
            }
            else if (include.startsWith(LOAD_COLLECTED_OBJECTS_FILE_INCLUDE_PREFIX)) {
                final String assetPolicyKey = restOfStringAfterMatch(include, LOAD_COLLECTED_OBJECTS_FILE_INCLUDE_PREFIX);
                final ARFFile arfFile = m_assetPolicyARFFileMap.get(assetPolicyKey);
                //Return the path to the temp file that we just extracted from the policy
                this.setCurrentTempFile(getARFDataAsTempXmlFile(arfFile, LOAD_COLLECTED_OBJECTS_FILE_INCLUDE_PREFIX));

                return getTempFilePath();
            }
            else if (include.startsWith(LOAD_SYSTEM_DATA_FILE_INCLUDE_PREFIX)) {
                final String assetPolicyKey = restOfStringAfterMatch(include, LOAD_SYSTEM_DATA_FILE_INCLUDE_PREFIX);
                final ARFFile arfFile = m_assetPolicyARFFileMap.get(assetPolicyKey);
                //Return the path to the temp file that we just extracted from the policy
                this.setCurrentTempFile(getARFDataAsTempXmlFile(arfFile, LOAD_SYSTEM_DATA_FILE_INCLUDE_PREFIX));

                return getTempFilePath();
            }
            else if (include.startsWith(LOAD_XCCDF_RESULTS_INCLUDE_PREFIX)) {
                final String assetPolicyKey = restOfStringAfterMatch(include, LOAD_XCCDF_RESULTS_INCLUDE_PREFIX);
                // This branch needs both a listed asset and an ARF file for the key, because the
                // policy ID comes from the ARF file.
                final Asset asset = findAssetFromAssetPolicyKey(assetPolicyKey, m_assets);
                final ARFFile arfFile = m_assetPolicyARFFileMap.get(assetPolicyKey);
                final String policyID = arfFile.getPolicyID();
                //Return the path to the temp file that we just extracted from the policy
                this.setCurrentTempFile(getXCCDFResultsAsTempXmlFile(asset,
                        policyID,
                        m_policyXCCDFExportMap,
                        m_baseOutputIndentation * 3));

                return getTempFilePath();
            }
            else if (include.startsWith(UNLOAD_FILE_INCLUDE_PREFIX)) {
                // Returning null tells the generator there is nothing to include for the unload
                // directive itself.
                deleteCurrentTempFile();
                return null;
            }
            else {
                // Unrecognized include names pass through unchanged, so ordinary template includes
                // keep working.
                return include;
            }

        }
        
        /**
         * Extracts one part of an ARF file into a temp file: definition results, test results,
         * collected objects or system data. It returns null when there is no ARF file or when the
         * repository yields no file.
         */
        private File getARFDataAsTempXmlFile(final ARFFile arfFile, final String includePrefix) throws IOException {
        	//no ARF file available
        	if (arfFile == null) {
        		return null;
        	}
        	
            // The OVAL component is optional. When present it narrows the three OVAL sections to
            // that component's data.
            final OVALComponentEnumeration ovalComponentParam =
                    (OVALComponentEnumeration)m_reportContext
                    .getParam("oval_component_param");

        	File tmpFile;
        	switch(includePrefix) {
        	// For each OVAL section the choice runs in this order: an explicit component wins,
        	// then component-result ARF files use the OVAL-results extraction named by section,
        	// and otherwise the whole section is extracted.
        	case LOAD_DEFINITION_RESULTS_INCLUDE_PREFIX:

                if (ovalComponentParam != null) {
                    tmpFile = m_arfFileRepository.getDefinitionResultsDataAsTempFile(arfFile, ovalComponentParam);
                }
                else if (m_arfFileRepository.isComponentResultFile(arfFile)) {
                    tmpFile = m_arfFileRepository.getOvalResultsDataAsTempFileForARF(arfFile, "definitions");
                }
                else {
                    tmpFile = m_arfFileRepository.getDefinitionResultsDataAsTempFile(arfFile);
                }

                // The format property is re-read on every call. In thin mode, criteria elements
                // are stripped from the extracted definition results in place.
                if (tmpFile != null && getOvalResultsXMLReportFormatValue().equals(THIN_FORMAT_VALUE)) {
                	removeCriteria(tmpFile);
                }

        		break;

        	case LOAD_TEST_RESULTS_INCLUDE_PREFIX:

                if (ovalComponentParam != null) {
                    tmpFile = m_arfFileRepository.getTestResultsDataAsTempFile(arfFile, ovalComponentParam);
                }
                else if (m_arfFileRepository.isComponentResultFile(arfFile)) {
                    tmpFile = m_arfFileRepository.getOvalResultsDataAsTempFileForARF(arfFile, "tests");
                }
                else {
                    tmpFile = m_arfFileRepository.getTestResultsDataAsTempFile(arfFile);
                }
        		break;

        	case LOAD_COLLECTED_OBJECTS_FILE_INCLUDE_PREFIX:

                if (ovalComponentParam != null) {
                    tmpFile = m_arfFileRepository.getCollectedObjectsDataAsTempFile(arfFile, ovalComponentParam);
                }
                else if (m_arfFileRepository.isComponentResultFile(arfFile)) {
                    tmpFile = m_arfFileRepository.getOvalResultsDataAsTempFileForARF(arfFile, "collected_objects");
                }
                else {
                    tmpFile = m_arfFileRepository.getCollectedObjectsDataAsTempFile(arfFile);
                }
        		break;

        	case LOAD_SYSTEM_DATA_FILE_INCLUDE_PREFIX:

                // System data has no component or component-result variant and is always extracted
                // whole.
                tmpFile = m_arfFileRepository.getSystemDataAsTempFile(arfFile);
        		break;
        		
        	default:
        		// Not reachable from virtualIncludeEvent, which passes only the four prefixes
        		// handled above.
        		throw new IllegalArgumentException("Unknown report template reference: " + includePrefix);
        	}

        	if (tmpFile == null) {
        		// Non-word characters become spaces before trimming. For example,
        		// "@load.test-results-file:" is logged as "load test results file".
        		LoggerConstants.DEFAULT_LOGGER.error("No file available to satisfy request to {}", includePrefix.replaceAll("\\W", " ").trim());
        	}
        	
        	return tmpFile;
        }
        
        private void setCurrentTempFile(final File tempFile) {
            this.m_currentTempFile = tempFile;
        }
        
        /**
         * A null slot, after a failed lookup or an unload, gives the template a null path instead
         * of throwing.
         */
        private String getTempFilePath() {
            if (m_currentTempFile == null) {
                return null;
            }

            return m_currentTempFile.getAbsolutePath();
        }
        
        private void deleteCurrentTempFile() {
            if (m_currentTempFile != null) {
                // The slot is cleared after deletion, so a second unload does nothing.
                m_currentTempFile.delete();
                m_currentTempFile = null;
            }
        }
        
        private String restOfStringAfterMatch(final String str, final String prefix) {
        	int index = str.indexOf(prefix);
        	return str.substring(index + prefix.length());
        }
        
        /**
         * Copies the source into a new temp XML file. It removes the first XML declaration and
         * pads every non-empty line with the given number of spaces. Because readLine drops the
         * original line endings, every line is written back with '\n'.
         */
        private File createEmbeddableTempXmlFileFromSource(final String tempFilePrefix,
                                                           final File sourceFile,
                                                           final int indentation)
        throws IOException {
            
            final File targetFile = createTempXmlFile(tempFilePrefix);
            
            //Copy the contents of the source file into the temp file
            try (final OutputStream os = new FileOutputStream(targetFile);
            		final InputStream is = new FileInputStream(sourceFile);
            		final BufferedReader reader =
            				new BufferedReader(new InputStreamReader(is, XML_CHARSET), READ_BUFFER_SIZE);
            		final BufferedWriter writer =
            				new BufferedWriter(new OutputStreamWriter(os, XML_CHARSET), WRITE_BUFFER_SIZE)) {
            	
            	StringBuffer indentationBuffer = new StringBuffer();
            	for (int i = 0; i < indentation; i++) {
            		indentationBuffer.append(' ');
            	}
            	
            	String indentationPad = indentationBuffer.toString();
            	// Only the first declaration found is stripped. Once it is found, later lines are
            	// no longer matched.
            	boolean foundDeclaration = false;
                
                String line;
                while ((line = reader.readLine()) != null) {
                	
                	 // A declaration that shares its line with other markup, such as <?xml
                	 // ...?><root>, leaves "<root>" to be written. A line holding only the
                	 // declaration is dropped entirely.
                	 if (!foundDeclaration) {
                		 Matcher declarationMatcher = XML_DECLARATION_PATTERN.matcher(line);
                		 if (declarationMatcher.find()) {
                			 //strip the XML declaration so the content can be
                			 //embedded in another document.
                			 line = line.replace(declarationMatcher.group(), "");
                			 foundDeclaration = true;
                			 if (line.isEmpty()) {
                				 continue;
                			 }
                		 }
                	 }
                	
                     // Blank lines get a newline but no padding, so no trailing whitespace is
                     // added.
                     if (!line.isEmpty()) {
                    	 //Indent each line so that when we embed the ARF file
                    	 //into the template it matches the indentation
                    	 //used by the rest of the file. Only do this if we have
                    	 //data written on the line.
                    	 writer.write(indentationPad);                    	 
                    	 writer.write(line);
                     }
                     
                     //Always write the line break so that each source line
                     //stays on its own line.
                     writer.write('\n');
                }
                
                writer.flush();
            }
            
            return targetFile;
        }

        /**
         * Resolves the OVAL definitions for a policy. A null list fails as "policy not found", an
         * empty list as file-not-found, and a single file is returned directly. Several files are
         * narrowed by component only for OVAL_XML reports with a component set, and otherwise
         * merged into one temp file.
         */
        private File findOvalDefinitionsFileByPolicyId(IPolicyService policyService, PolicyID policyID) throws IOException {
            // NOTE: the look up may return multiple OVAL definitions files. We only want one for the report.

            try {
                List<File> potentialOVALFiles = policyService.getPolicyPotentialOVALDefinitionsFiles(policyID);

                if (potentialOVALFiles == null) {
                    throw new IOException("Policy not found: " + policyID);
                }

                if (potentialOVALFiles.isEmpty()) {
                    throw new FileNotFoundException("No OVAL definitions file found corresponding to policy ID: " + policyID);
                }

                if (potentialOVALFiles.size() == 1) {
                    return potentialOVALFiles.get(0);
                }

                // If there are multiple OVAL files for the policy, the report format is OVAL_XML and a component
                // is requested, pick the file matching that component
                if (m_reportContext.getParam("report_format").equals(ReportFormat.OVAL_XML) &&
                        m_reportContext.getParam("oval_component_param") != null) {

                    OVALComponentEnumeration ovalComponent = (OVALComponentEnumeration)m_reportContext.getParam("oval_component_param");
                    switch (ovalComponent) {
                        case OVAL_COMPLIANCE_COMPONENT:
                            // All compliance files end with '-oval.xml'
                            for (File file : potentialOVALFiles) {
                                // A name ending in -cpe-oval.xml also ends in -oval.xml, so for
                                // the compliance component the first such file in list order is
                                // returned.
                                if (file.getName().endsWith("-oval.xml")) {
                                    return file;
                                }
                            }
                            // When no file name matches the component, control leaves the switch
                            // and falls through to the merge below.
                            break;
                        case OVAL_PATCHES_COMPONENT:
                            // All patch files end with '-patches.xml'
                            for (File file : potentialOVALFiles) {
                                if (file.getName().endsWith("-patches.xml")) {
                                    return file;
                                }
                            }
                            break;
                        case CPE_INVENTORY_COMPONENT:
                            // All CPE files end with '-cpe-oval.xml'
                            for (File file : potentialOVALFiles) {
                                if (file.getName().endsWith("-cpe-oval.xml")) {
                                    return file;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Otherwise merge all potential definitions files
                File mergedFile = createTempXmlFile("merged-oval-definitions-");
                OvalDefinitionsMerge merger = new OvalDefinitionsMerge(
                        potentialOVALFiles,
                        mergedFile.getParentFile(),
                        mergedFile.getName()
                );

                return merger.doMerge();
            }
            catch (JAXBException | PolicyServiceException | ValidatorException e) {
                throw new IOException(e);
            }
        }

        /**
         * Removes every criteria element from the file line by line with a nesting counter. The
         * counter is raised before the keep test and lowered after it, so a criteria's opening
         * line, its nested lines and its closing line are all dropped.
         */
        private void removeCriteria(File tmpFile) throws IOException {

            List<String> outputXml = new ArrayList<String>();

            Scanner scanner = new Scanner(tmpFile);
            try {
                int criteriaLevel = 0;
                while (scanner.hasNextLine()) {
                    String currentLine = scanner.nextLine();
                    // For example, an open line makes the level 1, a nested open makes it 2, and
                    // two closing lines bring it back to 0. The second closing line is still
                    // skipped, because the keep test runs before the decrement.
                    if (currentLine.indexOf(CRITERIA_NODE_BEGIN) > 0) {
                        criteriaLevel++;
                    }
                    if (criteriaLevel == 0) {
                        outputXml.add(currentLine);
                    }
                    if (currentLine.indexOf(CRITERIA_NODE_END) > 0) {
                        criteriaLevel--;
                    }
                }
            } finally {
                scanner.reset();
                scanner.close();
            }

            // Opening a FileWriter truncates the file, so the kept lines fully replace the
            // original content, each ending with '\n'.
            FileWriter fw = new FileWriter(tmpFile.getAbsolutePath());
            BufferedWriter bw = new BufferedWriter(fw);
            try {
                for (String outputLine : outputXml) {
                    bw.write(outputLine + "\n");
                }
            } finally {
                bw.flush();
                bw.close();
            }
        }
    }
    
    /**
     * CPE names come from the asset repository by the asset's numeric ID.
     */
    private static List<String> getCPEs(final Asset arfAsset) {
    	return NexsharedAvoidUsingMeBeanProvider.getNexAssetRepository().getCPEs(new AssetID((Long)arfAsset.getID().getID()));
    }
    
    /**
     * Looks up each asset's operating system by its OS ID. Failures are logged and the asset is
     * skipped, so the map can hold fewer entries than there are assets.
     */
    private static Map<Long, OperatingSystem> getAssetSystemFingerprintMap(final List assets) throws AssetRepositoryException {
    	final OperatingSystemService operatingSystemService = NexsharedAvoidUsingMeBeanProvider.getOperatingSystemService();
    	final Map<Long, OperatingSystem> assetSystemFingerprintMap = new HashMap<Long, OperatingSystem>(assets.size());
    	final Iterator assetsIt = assets.iterator();    	
    	while (assetsIt.hasNext()) {
    		final Asset asset = (Asset)assetsIt.next();

            // Determine the operating system of each asset through the operating system service.
            final OperatingSystemID assetOSID = asset.getAssetOSID();
            final IdentifiableOperatingSystem operatingSystem = operatingSystemService.getOperatingSystem(assetOSID);
            if (operatingSystem != null) {
                assetSystemFingerprintMap.put((Long)asset.getID().getID(), operatingSystem);
            } else {
                LoggerConstants.DEFAULT_LOGGER.error("Failed to determine operating system for asset {} with operating system ID {}.", asset.getID(), assetOSID);
            }
    	}
    	return assetSystemFingerprintMap;
    }
    
    /**
     * Read when the exporter is constructed. "thin" and "withoutSystemCharacteristics" choose
     * their templates, and any other value uses the full one. Example:
     * "com/belbeno/nexpose/report/cumulative/arf-report-thin-template.vm".
     */
    private static String getTemplateFilePath() {
    	final String ovalResultsXMLReportFormatValue = getOvalResultsXMLReportFormatValue();
    	String templateFileName = ARF_REPORT_TEMPLATE;
    	switch (ovalResultsXMLReportFormatValue) {
    	case THIN_FORMAT_VALUE:
    		templateFileName = ARF_THIN_REPORT_TEMPLATE;
    		break;
    	case WO_SYSTEM_CHARACTERISTICS_FORMAT_VALUE:
    		templateFileName = ARF_WO_SYSTEM_CHARACTERISTICS_REPORT_TEMPLATE;
    		break;
    	default:
    		break;
    	}
    	final Package exporterPkg = ARFReportExporter.class.getPackage();
    	// The package name's dots become slashes to form a resource path under the exporter's
    	// package.
    	return exporterPkg.getName().replace('.', '/') + '/' + templateFileName;
    }
    
    /**
     * Exposed to the template so it can test whether an asset ID string is a valid IPv6 address.
     */
    public static class IPv6AddressMatcher {

    	public boolean matchesIPv6Address(final String nexposeAssetID) {
   			return NetUtils.isValidIPv6Address(nexposeAssetID); 		
    	}
    }
    
    /**
     * Exposed to the template. It returns the repository CPE names and falls back to the asset's
     * own CPE name only when the repository list is empty and that name is non-empty. Otherwise
     * the empty list is returned.
     */
    public static class AssetCPENamesResolver {

    	public List<String> getCPENames(final Asset asset) {
        	List<String> cpeNames = getCPEs(asset);
        	if (cpeNames.isEmpty()) {
        		final String assetCPEName = asset.getAssetCPEName();
        		if (assetCPEName != null && !assetCPEName.isEmpty()) {
        			cpeNames = Collections.singletonList(assetCPEName);
        		}
        	}
        	return cpeNames;
    	}
    }



    /**
     * Prefers a datastream file next to the policy's benchmark file and falls back to the
     * benchmark file. It throws FileNotFoundException when the benchmark cannot be resolved or
     * when no candidate exists on disk.
     */
    private static File findARFContentFileByPolicyId(final IPolicyService policyService, final String policyID) 
    throws FileNotFoundException {
        final PolicyBenchmarkID policyBenchmarkID = mapPolicyIDToPolicyBenchmarkID(policyID);
        final File policyBenchmarkResourceFile = policyService
                .getPolicyBenchmarkResourceFile(policyBenchmarkID);

        if (policyBenchmarkResourceFile == null) {
            throw new FileNotFoundException("Failed to resolve policy ID to locate benchmark file: " + policyID);
        }
        
        if (policyBenchmarkResourceFile != null) {
            final String policyBenchmarkResourceFileName = policyBenchmarkResourceFile.getName();

            // If the XCCDF file name contains 'xccdf' then try to find the associated Datastream
            File policyBenchmarkDateStreamFile = policyBenchmarkResourceFile.getParentFile().toPath()
                  .resolve(policyBenchmarkResourceFileName.replace("xccdf", "datastream")).toFile();
            if (policyBenchmarkDateStreamFile.exists()) {
                return policyBenchmarkDateStreamFile;
            }
            else {
                // Try replacing '-xccdf.xml' with '-datastream.xml'
                policyBenchmarkDateStreamFile = policyBenchmarkResourceFile.toPath().
                    resolveSibling(policyBenchmarkResourceFileName.replace("-xccdf.xml", "-datastream.xml")).toFile();
                if (policyBenchmarkDateStreamFile.exists()) {
                    return policyBenchmarkDateStreamFile;
                }
                else {
                    // Try the last part of the policy ID followed by '-datastream.xml'
                    int policyID2NameIndex = policyID.lastIndexOf(":") + 1;
                    String policyID2Name = policyID.substring(policyID2NameIndex);
                    policyBenchmarkDateStreamFile = policyBenchmarkResourceFile.toPath().
                        resolveSibling(policyID2Name + "-datastream.xml").toFile();
                    if (policyBenchmarkDateStreamFile.exists()) {
                        return policyBenchmarkDateStreamFile;
                    }
                }
            }
        }

        // The benchmark file itself is returned only if it actually exists on disk.
        if (policyBenchmarkResourceFile != null && policyBenchmarkResourceFile.exists()) {
        	//return the XCCDF file that exists
			return policyBenchmarkResourceFile;
        }
        throw new FileNotFoundException("Policy benchmark file not found for policy ID: " + policyID);
    }
        
    private static PolicyBenchmarkID mapPolicyIDToPolicyBenchmarkID(final String policyID) {
        return PolicyID.parsePolicyID(policyID).getPolicyBenchmarkID();
    }
    
    /**
     * Creates a file named prefix plus random characters plus ".xml" in the default temp
     * directory. Delete-on-exit is a backstop for files that the unload include does not delete.
     */
    private static File createTempXmlFile(final String prefix) throws IOException {
        final File result = File.createTempFile(prefix, ".xml");
        result.deleteOnExit();

        return result;
    }

    /**
     * Writes one asset's result for a policy, taken from that policy's XCCDF export, into a new
     * temp file indented by the given amount.
     */
    private static File getXCCDFResultsAsTempXmlFile(final Asset asset, 
    									final String policyID, 
    									final Map<String, File> policyXCCDFExportMap, 
    									final int baseOutputIndentation) throws IOException {
    	final File xccdfExportFile = policyXCCDFExportMap.get(policyID);
    	final File xccdfFile = createTempXmlFile("xccdf-results-");
    	
    	// The flag stays false if extraction throws, so the finally block deletes the partly
    	// written file while the exception propagates.
    	boolean success = false;
    	
    	try {
	    	XCCDFResultExtractor extractor =
	    			new XCCDFResultExtractor(xccdfExportFile, policyID);
	    	extractor.extractResultToFile(asset, xccdfFile, baseOutputIndentation);
	    	
	    	success = true;
    	} finally {
    		if (!success) {
	    		//delete file that was created if something goes wrong so that
	    		//we don't clutter up the temp directory with files that we
	    		//won't use.
	    		xccdfFile.delete();
    		}
    	}
    	return xccdfFile;
    }
    
    protected static String getOvalResultsXMLReportFormatValue() {
    	// Falls back to "full" when the property is not set, which selects the default template
    	// and keeps criteria.
    	return PropertyUtils.getString(OVAL_RESULTS_XML_REPORT_FORMAT, DEFAULT_FORMAT_VALUE, null);
    }
}
