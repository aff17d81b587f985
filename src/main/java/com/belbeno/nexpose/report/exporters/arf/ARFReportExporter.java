package com.belbeno.nexpose.report.exporters.arf;

import com.belbeno.assessment.policy.merge.OvalDefinitionsMerge;
import com.belbeno.assessment.policy.service.PolicyServiceException;
import com.belbeno.io.IOTools;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.OperatingSystem;
import com.belbeno.model.scap.ValidatorException;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.NetUtils;
import com.belbeno.nex.domain.asset.AssetRepositoryException;
import com.belbeno.nex.domain.asset.group.AssetGroup;
import com.belbeno.nex.domain.asset.group.AssetGroupRepository;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.arf.ARFFile;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.asset.os.IdentifiableOperatingSystem;
import com.belbeno.nex.nsc.asset.os.OperatingSystemID;
import com.belbeno.nex.nsc.asset.os.OperatingSystemService;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.system.repo.RepositoryException;
import com.belbeno.nexpose.arf.ARFFileRepository;
import com.belbeno.nexpose.assets.Asset;
import com.belbeno.nexpose.assets.AssetRepository;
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
import com.belbeno.nexpose.report.ReportExporter;
import com.belbeno.nexpose.report.XCCDFXMLReportExporter;
import com.belbeno.nexpose.report.exporters.velocity.IVirtualIncludeEventHandler;
import com.belbeno.nexpose.report.exporters.velocity.VelocityReportGenerator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBException;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public class ARFReportExporter extends ReportExporter
{
	/**
	 * Used both as the default base indentation and as the multiplier for benchmark files, giving
	 * 4 × 4 = 16 spaces.
	 */
	private static final int OUTPUT_INDENTATION = 4;

	private static final int READ_BUFFER_SIZE = 8192;
	private static final int WRITE_BUFFER_SIZE = 8192;

	private final static Charset XML_CHARSET = StandardCharsets.UTF_8;

	// Regular expression pattern to match and remove any XML document declaration that might be present in the copied file content.
	private static final Pattern XML_DECLARATION_PATTERN = Pattern.compile("<\\?xml.+\\?>");

	private static final String ARF_REPORT_TEMPLATE = "arf-report-template.vm";

	/*
	 * Velocity parameter keys (i.e., values available for use in the template file)
	 */
	private static final String POLICY_IDS_CONTEXT_KEY = "policyIDs";
	private static final String ASSETS_CONTEXT_KEY = "assets";
	private static final String ASSET_SYSTEM_FINGERPRINT_MAP_CONTEXT_KEY = "assetSystemFingerprintMap";
	private static final String ASSET_POLICY_ARFFILE_MAP_CONTEXT_KEY = "assetPolicyARFFileMap";
	private static final String PRODUCT_NAME_CONTEXT_KEY = "productName";
	private static final String PRODUCT_VERSION_CONTEXT_KEY = "productVersion";
	private static final String TIMESTAMP_CONTEXT_KEY = "timestamp";
	private static final String IPV6_ADDRESS_MATCHER_CONTEXT_KEY = "ipv6AddressMatcher";
	private static final String ASSET_CPE_NAME_RESOLVER_CONTEXT_KEY = "assetCPENameResolver";
	private static final String ARF_FILE_REPOSITORY_CONTEXT_KEY = "arfFileRepository";

	/*
	 * Prefixes of the local IDs given to assets and reports in the generated ARF collection; each local ID is the
	 * prefix followed by a number.
	 */
	private static final String ARF_LOCAL_ASSET_ID_PREFIX = "asset_";
	private static final String ARF_LOCAL_REPORT_ID_PREFIX = "report_";

	// Used to delimit the two parts of key generated to uniquely identify an ARF file for an asset for a specific policy.
	private static final String ASSET_POLICY_KEY_DELIMITER = "@";

	// Applied to assets that have no name recorded in the database.
	private static final String ASSET_NAME_USED_WHEN_UNKNOWN = "-Unknown-";

	// Date format used for the report timestamp.
	private static final String OVAL_GENERATOR_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	// Used to create a filter for a report to fetch its aggregated policy listing.
	private static final String REPORT_CONFIG_POLICY_LISTING_FILTER_KEY = "policy-listing";

	private final String m_templateFilePath;

	/**
	 * Fetched once per exporter and shared by the include handler and the template context.
	 */
	private final ARFFileRepository m_arfFileRepository = NexsharedAvoidUsingMeBeanProvider.getArfFileRepository();

	public ARFReportExporter()
	{
		this(getTemplateFilePath());
	}

	@Override
	public void export(ILegacyReportCreationContext reportCreationContext) throws IOException, ReportException
	{
		try
		{
			File outputFile = getOuputFile(reportCreationContext);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), XML_CHARSET), WRITE_BUFFER_SIZE);

			SiloID siloID = getSiloID(reportCreationContext);
			DataStoreManager dataStoreManager = null;
			try
			{
				dataStoreManager = DataStoreManager.getInstance(siloID);
				IPolicyService policyService = new PolicyService(dataStoreManager);

				try
				{
					// Null makes the XCCDF step create its own exporter. The base indentation of 4
					// is multiplied by the include handler for each embedded document.
					export(writer,
					       reportCreationContext,
					       policyService,
					       null,
					       OUTPUT_INDENTATION);
				}
				catch (AssetRepositoryException | RepositoryException ex)
				{
					throw new ReportException("Error getting ARF or XCCDF files for report.", ex);
				}
			}
			catch (DataStoreException | SQLException ex)
			{
				throw new ReportException("Error getting repositories.", ex);
			}
			finally
			{
				IOTools.safeClose(writer, outputFile.getAbsolutePath());
				// This runs after the writer is closed, and a close failure surfaces as
				// ReportException.
				safeClose(dataStoreManager);
			}
		}
		catch (Exception e)
		{
			// The same exception is logged and rethrown. Precise rethrow lets this method still
			// declare only IOException and ReportException, and unchecked exceptions such as the
			// one for no assets pass through here too.
			LoggerConstants.DEFAULT_LOGGER.error("{} failed with {} {}", getClass().getSimpleName(), e.getMessage(),
			                                     (e.getCause() != null ? e.getCause().getMessage() : ""));
			throw e;
		}
	}

	@Override
	public void initialize(ILegacyReportCreationContext context)
	{
		// no-op
	}

	/**
	 * Package-private so that a different template path can be supplied.
	 */
	ARFReportExporter(String templateFilePath)
	{
		m_templateFilePath = templateFilePath;
	}

	/**
	 * A package-private entry point that accepts a given policy service and XCCDF exporter. The
	 * base indentation is multiplied per embedded document type.
	 */
	void export(Writer writer,
	            ILegacyReportCreationContext reportCreationContext,
	            IPolicyService policyService,
	            XCCDFXMLReportExporter xmlReportExporter, // Null to use a new XCCDFXMLReportExporter.
	            int baseOutputIndentation)
	    throws AssetRepositoryException, DataStoreException, IOException, ReportException, RepositoryException
	{
		ReportConfig reportConfig = reportCreationContext.getReportConfig();

		Collection<SiteID> siteIDs = reportConfig.getSites();
		List<AssetGroupID> assetGroupIDs = reportConfig.getAssetGroups();
		List<AssetID> explicitAssetIDs = reportConfig.getAssets();

		// Explicit assets come first, then site, group and tag assets. The set drops repeats and
		// keeps first-seen order, which fixes the asset_N and report_N numbering.
		Set<AssetID> filteredAssetIDs = new LinkedHashSet<>(explicitAssetIDs);
		filteredAssetIDs.addAll(getAssetsInSites(siteIDs, reportCreationContext));
		filteredAssetIDs.addAll(getAssetsInGroups(assetGroupIDs, reportCreationContext));
		filteredAssetIDs.addAll(NexsharedAvoidUsingMeBeanProvider.getReportRepository().getReportTagAssets(reportConfig.getID()));

		if (filteredAssetIDs.isEmpty())
		{
			throw new IllegalArgumentException("No assets could be resolved for the report.");
		}

		/*
		 * Use of a LinkedHashSet keeps the ARF files in the order in which they were collected.
		 */
		Set<ARFFile> arfFiles = new LinkedHashSet<>();
		arfFiles.addAll(getLatestARFFilesForSites(siteIDs));
		// Asset files are added after site files, so when both hold distinct records for the same
		// asset and policy, the asset record wins in the map built below.
		arfFiles.addAll(getLatestARFFilesForAssets(filteredAssetIDs));

		/*
		 * If there is more than one ARF record having the same combination of asset and policy
		 * ID, the later one replaces the earlier one and an error is logged.
		 */
		Map<String, ARFFile> assetPolicyARFFileMap = buildAssetPolicyARFFileMap(arfFiles);

		/*
		 * The assets to be included in the report:
		 */
		List<Asset> assets = getAssets(filteredAssetIDs);

		/*
		 * Maps each asset IP address to the local asset ID it gets in the exported ARF collection.
		 */
		Map<String, String> assetIPToARFAssetIDMap = buildAssetIPToARFAssetIDMap(assets);

		// The set of policyIDs reflects the union of policies found in the ARF files:
		Set<String> policyIDs = getPolicyIDs(assetPolicyARFFileMap.values());

		/*
		 * Maps each combination of asset IP address and policy ID to the local ID of its OVAL report.
		 */
		Map<AssetIPPolicyIDKey, String> assetIPPolicyIDOVALReportIDMap = buildAssetIPPolicyIDOVALReportIDMap(assets,
		                                                                                                     policyIDs,
		                                                                                                     assetPolicyARFFileMap);

		File xccdfExportsFolder = IOTools.createTempDir();

		/*
		 * Maps each policy ID to the XCCDF file exported for it.
		 */
		Map<String, File> policyXCCDFExportMap = buildPolicyXCCDFExportMap(arfFiles,
		                                                                   assetIPToARFAssetIDMap,
		                                                                   assetIPPolicyIDOVALReportIDMap,
		                                                                   reportCreationContext,
		                                                                   xmlReportExporter,
		                                                                   xccdfExportsFolder);

		try
		{
			// The XCCDF exports must still exist while the template renders, because the
			// xccdf-results includes read them, so the folder is removed only after rendering
			// ends.
			export(writer,
			       reportCreationContext,
			       policyService,
			       assets, // ASSETS_CONTEXT_KEY
			       policyIDs, // POLICY_IDS_CONTEXT_KEY
			       assetPolicyARFFileMap, // ASSET_POLICY_ARFFILE_MAP_CONTEXT_KEY
			       policyXCCDFExportMap, // XCCDF report exported for each policy.
			       baseOutputIndentation);
		}
		finally
		{
			IOTools.deleteDirectory(xccdfExportsFolder);
		}
	}

	protected static Set<AssetID> getAssetsInSites(Collection<SiteID> siteIDs, ILegacyReportCreationContext reportCreationContext)
	{
		Set<AssetID> siteAssetIDs = new LinkedHashSet<>();
		for (SiteID siteID : siteIDs)
		{
			siteAssetIDs.addAll(getAssetsInSite(siteID));
		}
		return siteAssetIDs;
	}

	private static Set<AssetID> getAssetsInSite(SiteID siteID)
	{
		Set<AssetID> assetIDsInSite = new LinkedHashSet<>();
		SiteID newSiteID = new SiteID(siteID.getID());
		assetIDsInSite.addAll(NexsharedAvoidUsingMeBeanProvider.getSiteRepository().getAssetIDs(Arrays.asList(newSiteID)));
		return assetIDsInSite;
	}

	private static Set<AssetID> getAssetsInGroups(Collection<AssetGroupID> groupIDs,
	                                              ILegacyReportCreationContext reportCreationContext)
	    throws DataStoreException, RepositoryException
	{
		Set<AssetID> assetIDs = new LinkedHashSet<>();
		SiloID siloID = getSiloID(reportCreationContext);
		AssetGroupRepository assetGroupRepository = NexsharedAvoidUsingMeBeanProvider.getAssetGroupRepository();
		for (AssetGroupID groupID : groupIDs)
		{
			assetIDs.addAll(getAssetsInGroup(groupID, assetGroupRepository, siloID));
		}
		return assetIDs;
	}

	private static Set<AssetID> getAssetsInGroup(AssetGroupID groupID,
	                                             AssetGroupRepository assetGroupRepository,
	                                             SiloID siloID)
	    throws RepositoryException
	{
		Set<AssetID> assetIDs = new LinkedHashSet<>();
		AssetGroup assetGroup = assetGroupRepository.getAssetGroup(null, groupID);
		assetIDs.addAll(assetGroup.getAssets());
		return assetIDs;
	}

	private Set<ARFFile> getLatestARFFilesForSites(Collection<SiteID> siteIDs) throws IOException
	{
		Set<ARFFile> arfFiles = new LinkedHashSet<>();
		for (SiteID siteID : siteIDs)
		{
			arfFiles.addAll(m_arfFileRepository.getLatestARFFilesForSite(siteID.getID()));
		}
		return arfFiles;
	}

	private Set<ARFFile> getLatestARFFilesForAssets(Collection<AssetID> assetIDs) throws IOException
	{
		Set<ARFFile> arfFiles = new LinkedHashSet<>();
		for (AssetID assetID : assetIDs)
		{
			arfFiles.addAll(m_arfFileRepository.getLatestARFFilesForDevice(assetID.getID()));
		}
		return arfFiles;
	}

	private Map<String, ARFFile> buildAssetPolicyARFFileMap(Set<ARFFile> arfFiles)
	{
		Map<String, ARFFile> assetPolicyARFFileMap = new LinkedHashMap<>();
		for (ARFFile arfFile : arfFiles)
		{
			long nodeID = arfFile.getNodeID();
			Long assetID = m_arfFileRepository.getDeviceIDForNode(nodeID);
			if (assetID == null)
			{
				LoggerConstants.DEFAULT_LOGGER.warn("Node {} hasn't been correlated to an asset yet", nodeID);
				// Files whose node has no asset yet are left out of the report entirely.
				continue;
			}

			String policyID = arfFile.getPolicyID();
			// A null policy ID still yields a key such as "42@null", but getPolicyIDs skips null
			// IDs, so such an entry is never reached through the policy ID set.
			if (assetPolicyARFFileMap.put(buildAssetPolicyKey(assetID, policyID), arfFile) != null)
			{
				LoggerConstants.DEFAULT_LOGGER.error("More than one ARFFile record for assetID {} and policyID {}", assetID, policyID);
			}
		}

		return assetPolicyARFFileMap;
	}

	private Map<AssetIPPolicyIDKey, String> buildAssetIPPolicyIDOVALReportIDMap(List<Asset> assets,
	                                                                            Set<String> policyIDs,
	                                                                            Map<String, ARFFile> assetPolicyARFFileMap)
	    throws IOException
	{
		Map<AssetIPPolicyIDKey, String> assetIPPolicyIDOVALReportIDMap = new HashMap<>();

		// In the global listing of all files included in the exported collection, this is where the report records will appear.
		int reportIndex = 0;
		for (Asset asset : assets)
		{
			long assetID = asset.getID().getID();
			String assetIP = asset.getAssetIP();
			for (String policyID : policyIDs)
			{
				ARFFile arfFile = assetPolicyARFFileMap.get(buildAssetPolicyKey(assetID, policyID));
				if (arfFile != null)
				{
					/*
					 * Only ARF files that have result data get a local OVAL report ID.
					 */
					if (m_arfFileRepository.hasResultData(arfFile))
					{
						reportIndex++;
						assetIPPolicyIDOVALReportIDMap.put(new AssetIPPolicyIDKey(assetIP, policyID), ARF_LOCAL_REPORT_ID_PREFIX + reportIndex);
					}
					// Every ARF file found for an asset and policy uses up one index, and one that
					// has result data uses up two, with its report ID taking the first. For three
					// files where only the first and third have result data, the IDs are report_1
					// and report_4, and the counter ends at 5. The numbering follows the order of
					// assets and then of policy IDs, so reordering either collection changes every
					// later ID.
					reportIndex++;
				}
			}
		}

		return assetIPPolicyIDOVALReportIDMap;
	}

	private static String buildAssetPolicyKey(Long assetID, String policyID)
	{
		// This produces keys such as "42@policyID", and the template's include arguments must use
		// this same form.
		return assetID + ASSET_POLICY_KEY_DELIMITER + policyID;
	}

	private static Asset findAssetFromAssetPolicyKey(String assetPolicyKey, List<Asset> assets)
	{
		/*
		 * The key has the form 'assetID@policyID'; the asset ID is the part before the delimiter.
		 */
		long assetID = Long.parseLong(assetPolicyKey.split(ASSET_POLICY_KEY_DELIMITER)[0]);

		Asset asset;
		for (int i = 0; i < assets.size(); i++)
		{
			asset = assets.get(i);
			if (asset.getID().getID().equals(assetID))
			{
				return asset;
			}
		}

		// This should never happen unless the structure of the key is changed.
		throw new RuntimeException("Unmatched assetID: " + assetID);
	}

	/*
	 * Creates a map of asset IP addresses to unique local asset IDs ("asset_" followed by the asset's position in the list).
	 * An error is logged if two assets share the same IP address.
	 */
	private static Map<String, String> buildAssetIPToARFAssetIDMap(List<Asset> assets)
	{
		Map<String, String> assetIPMap = new HashMap<>(assets.size());

		Asset asset;
		for (int i = 1; i <= assets.size(); i++)
		{
			asset = assets.get(i - 1);
			String assetIP = asset.getAssetIP();
			// IDs are 1-based, so three assets get asset_1, asset_2 and asset_3. When two assets
			// share an IP, the later asset's ID replaces the earlier one in the map.
			if (assetIPMap.put(assetIP, ARF_LOCAL_ASSET_ID_PREFIX + i) != null)
			{
				LoggerConstants.DEFAULT_LOGGER.error("Asset with ID {} has same IP address {} as another asset.",
				                                     asset.getID().getID(),
				                                     assetIP);
			}
		}

		return assetIPMap;
	}

	private static Map<String, File> buildPolicyXCCDFExportMap(Set<ARFFile> arfFiles,
	                                                           Map<String, String> assetIPToARFAssetIDMap,
	                                                           Map<AssetIPPolicyIDKey, String> assetIPPolicyIDOVALReportIDMap,
	                                                           ILegacyReportCreationContext reportCreationContext,
	                                                           XCCDFXMLReportExporter xmlReportExporter,
	                                                           File xccdfExportsFolder) throws IOException, ReportException
	{
		Map<String, File> policyXCCDFExportMap = new HashMap<>();

		ReportConfig reportConfig = reportCreationContext.getReportConfig();

		/*
		 * Use the supplied XCCDF report exporter if there is one; otherwise create a new one.
		 */
		XCCDFXMLReportExporter exporter;
		if (xmlReportExporter != null)
		{
			exporter = xmlReportExporter;
		}
		else
		{
			exporter = new XCCDFXMLReportExporter();
		}

		// Requests an XCCDF 1.2.0 report.
		reportCreationContext.setParam("generateXCCDF120ReportFlag", Boolean.TRUE);

		/*
		 * The exporter uses these maps to refer to the local asset and report IDs in the ARF collection.
		 */
		reportCreationContext.setParam("assetIPToARFAssetIDMap", assetIPToARFAssetIDMap);

		reportCreationContext.setParam("assetIPPolicyIDOVALReportIDMap", assetIPPolicyIDOVALReportIDMap);

		// A HashSet, so exports run in no fixed order. Results are keyed by policy ID, so the
		// order does not affect the map.
		Set<String> policyIDs = new HashSet<>();
		for (ARFFile arfFile : arfFiles)
		{
			if (arfFile.getPolicyID() != null)
			{
				policyIDs.add(arfFile.getPolicyID());
			}
		}

		for (String policyID : policyIDs)
		{
			/*
			 * Restrict the export to the current policy.
			 */
			PolicyID parsedPolicyID = PolicyID.parsePolicyID(policyID);
			PolicySurrogateID policySurrogateID = NexsharedAvoidUsingMeBeanProvider.getPolicyRepository().getPolicySurrogateID(parsedPolicyID);
			// This replaces all filters on the shared report config with one for this policy only,
			// so after the loop the config stays filtered to the last policy exported.
			reportConfig.setFilters(Collections.singletonMap(REPORT_CONFIG_POLICY_LISTING_FILTER_KEY, Arrays.asList(policySurrogateID.toString())));

			exporter.export(reportCreationContext, xccdfExportsFolder);
			String defaultFileName = reportConfig.getExporterConfig().getFormat().getDefaultFileName();
			File xccdfExportFile = new File(xccdfExportsFolder, defaultFileName);

			// Give each export a unique name so the next export does not overwrite it.
			String uniqueFileName = UUID.randomUUID().toString() + "-xccdf.xml";
			File uniquelyNamedFile = new File(xccdfExportsFolder, uniqueFileName);
			// The exporter always writes to the format's default file name, so each result is
			// moved to a random name before the next policy's export overwrites it.
			xccdfExportFile.renameTo(uniquelyNamedFile);

			policyXCCDFExportMap.put(policyID, uniquelyNamedFile);
		}

		return policyXCCDFExportMap;
	}

	private void export(Writer writer,
	                    ILegacyReportCreationContext reportCreationContext,
	                    IPolicyService policyService,
	                    List<Asset> assets,
	                    Set<String> policyIDs,
	                    Map<String, ARFFile> assetPolicyARFFileMap,
	                    Map<String, File> policyXCCDFExportMap,
	                    int baseOutputIndentation)
	    throws AssetRepositoryException, IOException
	{
		Map<Long, OperatingSystem> assetSystemFingerprintMap = getAssetSystemFingerprintMap(assets);

		Map<String, Object> velocityParams = new HashMap<>();

		velocityParams.put(POLICY_IDS_CONTEXT_KEY, policyIDs);
		velocityParams.put(ASSETS_CONTEXT_KEY, assets);
		velocityParams.put(ASSET_SYSTEM_FINGERPRINT_MAP_CONTEXT_KEY, assetSystemFingerprintMap);
		velocityParams.put(ASSET_POLICY_ARFFILE_MAP_CONTEXT_KEY, assetPolicyARFFileMap);
		// The pattern has no time zone designator, so the timestamp is local time in the JVM
		// default zone.
		velocityParams.put(TIMESTAMP_CONTEXT_KEY, new SimpleDateFormat(OVAL_GENERATOR_DATE_FORMAT).format(new Date()));
		velocityParams.put(IPV6_ADDRESS_MATCHER_CONTEXT_KEY, new IPv6AddressMatcher());
		velocityParams.put(ASSET_CPE_NAME_RESOLVER_CONTEXT_KEY, new AssetCPENamesResolver());
		velocityParams.put(ARF_FILE_REPOSITORY_CONTEXT_KEY, m_arfFileRepository);

		/*
		 * The product name and version are only available when there is an OEM configuration.
		 */
		OEMConfig oemConfig = reportCreationContext.getOEMConfig();
		if (oemConfig != null)
		{
			// Both IDs are lower-cased into a CPE name, so vendor "Abc" and product "Xyz" give
			// "cpe:/a:abc:xyz". Without an OEM config neither key is set, and the template must
			// cope with their absence.
			String productName = "cpe:/a:" + oemConfig.getVendorID().toLowerCase() + ":" + oemConfig.getProductID().toLowerCase();
			String productVersion = oemConfig.getVersionTag();
			velocityParams.put(PRODUCT_NAME_CONTEXT_KEY, productName);
			velocityParams.put(PRODUCT_VERSION_CONTEXT_KEY, productVersion);
		}

		IVirtualIncludeEventHandler compositeReportGeneratorEventHandler = new VirtualIncludeEventHandler(assets,
		                                                                                                  assetPolicyARFFileMap,
		                                                                                                  policyXCCDFExportMap,
		                                                                                                  policyService,
		                                                                                                  baseOutputIndentation);
		VelocityReportGenerator compositeReportGenerator = new VelocityReportGenerator(this.m_templateFilePath,
		                                                                               velocityParams,
		                                                                               compositeReportGeneratorEventHandler);
		compositeReportGenerator.generateReport(writer);
	}

	private static SiloID getSiloID(ILegacyReportCreationContext reportCreationContext)
	{
		return reportCreationContext.getReportConfig().getID().getSiloID();
	}

	private static List<Asset> getAssets(Set<AssetID> assetIDs) throws AssetRepositoryException
	{
		AssetRepository assetRepository = NexsharedAvoidUsingMeBeanProvider.getAssetRepository();
		List<Asset> assets = new ArrayList<>(assetIDs.size());
		for (AssetID assetID : assetIDs)
		{
			Asset asset = assetRepository.getAsset(assetID);
			if (asset != null)
			{
				// This changes the fetched asset so the template always sees a non-blank name.
				requireAssetName(asset);
				assets.add(asset);
			}
			else
			{
				// Missing assets are dropped, so the list can be shorter than the ID set, or even
				// empty although the emptiness check on IDs passed.
				LoggerConstants.DEFAULT_LOGGER.error("Failed getting asset with ID {}", assetID);
			}
		}

		return assets;
	}

	/*
	 * Set the asset name to a placeholder if none was recorded in the database.
	 */
	private static void requireAssetName(Asset asset)
	{
		if (StringUtils.isBlank(asset.getAssetName()))
		{
			asset.setAssetName(ASSET_NAME_USED_WHEN_UNKNOWN);
		}
	}

	private static List<String> getCPEs(Asset asset)
	{
		return NexsharedAvoidUsingMeBeanProvider.getNexAssetRepository().getCPEs(new AssetID(asset.getID().getID()));
	}

	// This map eventually is included in the root-level context for the write-out to the file.
	private static Map<Long, OperatingSystem> getAssetSystemFingerprintMap(List<Asset> assets) throws AssetRepositoryException
	{
		OperatingSystemService operatingSystemService = NexsharedAvoidUsingMeBeanProvider.getOperatingSystemService();

		Map<Long, OperatingSystem> assetSystemFingerPrintMap = new HashMap<>(assets.size());
		for (Asset asset : assets)
		{
			OperatingSystemID assetOperatingSystemID = asset.getAssetOSID();
			IdentifiableOperatingSystem operatingSystem = operatingSystemService.getOperatingSystem(assetOperatingSystemID);
			if (operatingSystem != null)
			{
				// Assets whose operating system cannot be resolved get no entry, so template
				// lookups for them find nothing.
				assetSystemFingerPrintMap.put(asset.getID().getID(), operatingSystem);
			}
			else
			{
				LoggerConstants.DEFAULT_LOGGER.error("Failed to determine operating system for asset {} with operating system ID {}.", asset.getID(), assetOperatingSystemID);
			}
		}

		return assetSystemFingerPrintMap;
	}

	private static String getTemplateFilePath()
	{
		String exporterPackageName = ARFReportExporter.class.getPackage().getName();

		/*
		 * The template is a resource path relative to the root, so '/' is used as the separator.
		 */
		return new StringBuilder(exporterPackageName.replace('.', '/'))
		       .append('/')
		       .append(ARF_REPORT_TEMPLATE)
		       .toString();
	}

	private static Set<String> getPolicyIDs(Collection<ARFFile> arfFiles)
	{
		Set<String> policyIDs = new LinkedHashSet<>();
		String policyID;
		for (ARFFile arfFile : arfFiles)
		{
			policyID = arfFile.getPolicyID();
			// Only null is skipped, so an empty string is kept as a policy ID.
			if (policyID != null)
			{
				policyIDs.add(policyID);
				continue;
			}
			else
			{
				LoggerConstants.DEFAULT_LOGGER.error("ARFFile {} has empty policy ID", arfFile.getARFFileID());
			}
		}
		return policyIDs;
	}

	private static File findPolicyBenchmarkFileByPolicyId(IPolicyService policyService, String policyIdStr) throws FileNotFoundException
	{
		PolicyBenchmarkID policyBenchmarkID = mapPolicyIDToPolicyBenchmarkID(policyIdStr);
		File policyBenchmarkResourceFile = policyService.getPolicyBenchmarkResourceFile(policyBenchmarkID);

		if (policyBenchmarkResourceFile == null)
		{
			throw new FileNotFoundException("Policy benchmark file not found for policy ID: " + policyIdStr);
		}

		return policyBenchmarkResourceFile;
	}

	/**
	 * Retrieve the corresponding OVAL definitions document associated with a given policy.
	 * <p>
	 * If the policy has more than one OVAL definitions file, the files are merged into a single temp file.
	 *
	 * @param ps Policy service used to look up the OVAL definitions files.
	 * @param policyID ID of the policy to retrieve OVAL definitions for.
	 *
	 * @return Policy-specific OVAL definitions file.
	 *
	 * @throws IOException If the policy or its OVAL definitions cannot be found or merged.
	 */
	private static File findOvalDefinitionsFileByPolicyId(IPolicyService ps, PolicyID policyID) throws IOException
	{
		try
		{
			List<File> ovalDefinitionsFiles = ps.getPolicyOVALDefinitionsFiles(policyID);
			// Null means the policy itself is unknown. An empty list raises FileNotFoundException,
			// a subclass of IOException, so callers see both cases as IOException.
			if (ovalDefinitionsFiles == null)
			{
				throw new IOException("Policy not found: " + policyID);
			}
			else if (ovalDefinitionsFiles.isEmpty())
			{
				throw new FileNotFoundException("No OVAL definitions file found corresponding to policy ID: " + policyID);
			}
			else if (ovalDefinitionsFiles.size() == 1)
			{
				// A single file is returned as it is, and callers only read it to copy it into
				// their own temp file.
				return ovalDefinitionsFiles.get(0);
			}
			else
			{
				// The merged file is written into a temp file that is deleted on JVM exit.
				File ovalDefinitionsFile = createTempXmlFile("merged-oval-definitions-");
				OvalDefinitionsMerge ovalDefinitionsMerge = new OvalDefinitionsMerge(ovalDefinitionsFiles,
				                                                                     ovalDefinitionsFile.getParentFile(),
				                                                                     ovalDefinitionsFile.getName());
				return ovalDefinitionsMerge.doMerge();
			}
		}
		catch (JAXBException | PolicyServiceException | ValidatorException e)
		{
			throw new IOException(e);
		}
	}

	private static PolicyBenchmarkID mapPolicyIDToPolicyBenchmarkID(String policyId)
	{
		return PolicyID.parsePolicyID(policyId).getPolicyBenchmarkID();
	}

	/**
	 * Creates a temp XML file and marks the file for deletion on JVM exit. 
	 * 
	 * @param prefix A string for the prefix to differentiate the randomly-generated filename when viewed in a temp directory. 
	 * @return A new {@link java.io.File}.
	 * @throws IOException 
	 */
	private static File createTempXmlFile(String prefix) throws IOException
	{
		File tempFile = File.createTempFile(prefix, ".xml");
		tempFile.deleteOnExit();
		return tempFile;
	}

	private static void safeClose(DataStoreManager dataStoreManager) throws ReportException
	{
		// Null when getInstance failed before the variable was assigned.
		if (dataStoreManager != null)
		{
			try
			{
				dataStoreManager.close();
			}
			catch (SQLException ex)
			{
				throw new ReportException("Error closing DataStoreManager.", ex);
			}
		}
	}

	// Extracts the XCCDF results of the asset for the policy into a temp file; the temp file is deleted on failure.
	private static File getXCCDFResultsAsTempXmlFile(Asset asset,
	                                                 String policyID,
	                                                 Map<String, File> policyXCCDFExportMap,
	                                                 int indentation)
	    throws IOException
	{
		File xccdfExportFile = policyXCCDFExportMap.get(policyID);
		// The temp file is created before extraction so that a failed extraction can delete it,
		// and the rethrow keeps the declared IOException.
		File tempFile = createTempXmlFile("xccdf-results-");
		try
		{
			new XCCDFResultExtractor(xccdfExportFile, policyID).extractResultToFile(asset, tempFile, indentation);
			return tempFile;
		}
		catch (Exception e)
		{
			tempFile.delete();
			throw e;
		}
	}

	/**
	 * The template calls getCPENames on an instance of this class, so the class and method must
	 * stay public for Velocity to invoke them.
	 */
	public static class AssetCPENamesResolver
	{
		public List<String> getCPENames(Asset asset)
		{
			List<String> cpeNames = getCPEs(asset);
			if (cpeNames.isEmpty())
			{
				String cpeName = asset.getAssetCPEName();
				// The asset's own CPE name is used only when the repository has none. If that name
				// is also null or empty, the empty repository list is returned.
				if (cpeName != null && !cpeName.isEmpty())
				{
					cpeNames = Collections.singletonList(cpeName);
				}
			}
			return cpeNames;
		}
	}

	/**
	 * This must stay public with a public method so the template can call it through Velocity.
	 */
	public static class IPv6AddressMatcher
	{
		public boolean matchesIPv6Address(String address)
		{
			return NetUtils.isValidIPv6Address(address);
		}
	}

	/*
	 * Handles the template's virtual include directives: each "@load." directive creates or fetches a temp file
	 * (one at a time) whose path is returned for inclusion, and "@unload." deletes the current temp file.
	 */
	private class VirtualIncludeEventHandler implements IVirtualIncludeEventHandler
	{
		private static final String LOAD_POLICY_BENCHMARK_FILE_INCLUDE_PREFIX = "@load.policy-benchmark-file:";
		private static final String LOAD_OVAL_DEFINITIONS_FILE_INCLUDE_PREFIX = "@load.oval-definitions-file:";
		private static final String LOAD_DEFINITION_RESULTS_INCLUDE_PREFIX = "@load.definition-results-file:";
		private static final String LOAD_TEST_RESULTS_INCLUDE_PREFIX = "@load.test-results-file:";
		private static final String LOAD_COLLECTED_OBJECTS_FILE_INCLUDE_PREFIX = "@load.collected-objects-file:";
		private static final String LOAD_SYSTEM_DATA_FILE_INCLUDE_PREFIX = "@load.system-data-file:";
		private static final String LOAD_XCCDF_RESULTS_INCLUDE_PREFIX = "@load.xccdf-results-file:";
		private static final String UNLOAD_FILE_INCLUDE_PREFIX = "@unload.";

		private final List<Asset> m_assets;
		private final Map<String, ARFFile> m_assetPolicyARFFileMap;
		private final Map<String, File> m_policyXCCDFExportMap;
		private final IPolicyService m_policyService;

		private final int m_baseOutputIndentation;

		private File m_currentTempFile = null;

		public VirtualIncludeEventHandler(List<Asset> assets,
		                                  Map<String, ARFFile> assetPolicyARFFileMap,
		                                  Map<String, File> policyXCCDFExportMap,
		                                  IPolicyService policyService,
		                                  int baseOutputIndentation)
		{
			m_assets = assets;
			m_assetPolicyARFFileMap = assetPolicyARFFileMap;
			m_policyXCCDFExportMap = policyXCCDFExportMap;
			m_policyService = policyService;
			m_baseOutputIndentation = baseOutputIndentation;
		}

		public String virtualIncludeEvent(String includeFile) throws IOException
		{
			if (includeFile.startsWith(LOAD_POLICY_BENCHMARK_FILE_INCLUDE_PREFIX))
			{
				// The remainder of the argument supplied is the policy ID.
				String argument = restOfStringAfterMatch(includeFile, LOAD_POLICY_BENCHMARK_FILE_INCLUDE_PREFIX);
				File sourceFile = findPolicyBenchmarkFileByPolicyId(m_policyService, argument);
				// With the default base indentation of 4, the benchmark is indented 16 spaces.
				// OVAL definitions use base times 5 (20 spaces) and XCCDF results use base times 3
				// (12 spaces).
				setCurrentTempFile(createEmbeddableTempXmlFileFromSource("policy-benchmark-", sourceFile, m_baseOutputIndentation * OUTPUT_INDENTATION));
				return getTempFilePath();
			}
			else if (includeFile.startsWith(LOAD_OVAL_DEFINITIONS_FILE_INCLUDE_PREFIX))
			{
				// The remainder of the argument supplied is the policy ID; the default silo is used if it has none.
				PolicyID policyID = PolicyID.parsePolicyID(restOfStringAfterMatch(includeFile, LOAD_OVAL_DEFINITIONS_FILE_INCLUDE_PREFIX));
				if (policyID.getSiloID() == null)
				{
					// This sets the silo on the parsed ID itself, so the policy service looks the
					// policy up in the default silo.
					policyID.setSiloID(SiloID.DEFAULT_SILO_ID);
				}
				File sourceFile = findOvalDefinitionsFileByPolicyId(m_policyService, policyID);
				setCurrentTempFile(createEmbeddableTempXmlFileFromSource("oval-definitions-", sourceFile, m_baseOutputIndentation * 5));
				return getTempFilePath();
			}
			else if (includeFile.startsWith(LOAD_DEFINITION_RESULTS_INCLUDE_PREFIX))
			{
				// The remainder of the argument supplied is 'assetID@policyID'.
				String assetIPandPolicyID = restOfStringAfterMatch(includeFile, LOAD_DEFINITION_RESULTS_INCLUDE_PREFIX);
				File arfDataSourceFile = getARFDataAsTempXmlFile(m_assetPolicyARFFileMap.get(assetIPandPolicyID), LOAD_DEFINITION_RESULTS_INCLUDE_PREFIX);
				// This replaces the tracked file without deleting the previous one, so the
				// template must unload after each load, because @unload deletes only the latest.
				// If no ARF file exists for the key, the tracked file becomes null and the
				// returned path is null.
				setCurrentTempFile(arfDataSourceFile);
				return getTempFilePath();
			}
			else if (includeFile.startsWith(LOAD_TEST_RESULTS_INCLUDE_PREFIX))
			{
				// The remainder of the argument supplied is 'assetID@policyID'.
				String assetIPandPolicyID = restOfStringAfterMatch(includeFile, LOAD_TEST_RESULTS_INCLUDE_PREFIX);
				File arfDataSourceFile = getARFDataAsTempXmlFile(m_assetPolicyARFFileMap.get(assetIPandPolicyID), LOAD_TEST_RESULTS_INCLUDE_PREFIX);
				this.setCurrentTempFile(arfDataSourceFile);
				return this.getTempFilePath();
			}
			else if (includeFile.startsWith(LOAD_COLLECTED_OBJECTS_FILE_INCLUDE_PREFIX))
			{
				// The remainder of the argument supplied is 'assetID@policyID'.
				String assetIPandPolicyID = restOfStringAfterMatch(includeFile, LOAD_COLLECTED_OBJECTS_FILE_INCLUDE_PREFIX);
				File arfDataSourceFile = getARFDataAsTempXmlFile(m_assetPolicyARFFileMap.get(assetIPandPolicyID), LOAD_COLLECTED_OBJECTS_FILE_INCLUDE_PREFIX);
				setCurrentTempFile(arfDataSourceFile);
				return getTempFilePath();
			}
			else if (includeFile.startsWith(LOAD_SYSTEM_DATA_FILE_INCLUDE_PREFIX))
			{
				// The remainder of the argument supplied is 'assetID@policyID'.
				String assetIPandPolicyID = restOfStringAfterMatch(includeFile, LOAD_SYSTEM_DATA_FILE_INCLUDE_PREFIX);
				File arfDataSourceFile = getARFDataAsTempXmlFile(m_assetPolicyARFFileMap.get(assetIPandPolicyID), LOAD_SYSTEM_DATA_FILE_INCLUDE_PREFIX);
				setCurrentTempFile(arfDataSourceFile);
				return getTempFilePath();
			}
			else if (includeFile.startsWith(LOAD_XCCDF_RESULTS_INCLUDE_PREFIX))
			{
				// The remainder of the argument supplied is 'assetID@policyID'.
				String assetIPandPolicyID = restOfStringAfterMatch(includeFile, LOAD_XCCDF_RESULTS_INCLUDE_PREFIX);
				Asset asset = findAssetFromAssetPolicyKey(assetIPandPolicyID, m_assets);
				// The key must have an entry in the map, because its policy ID is read without a
				// null check. The asset is matched on the numeric part before the first '@'.
				ARFFile arfFile = m_assetPolicyARFFileMap.get(assetIPandPolicyID);
				String policyID = arfFile.getPolicyID();
				setCurrentTempFile(getXCCDFResultsAsTempXmlFile(asset, policyID, m_policyXCCDFExportMap, m_baseOutputIndentation * 3));
				return getTempFilePath();
			}
			else if (includeFile.startsWith(UNLOAD_FILE_INCLUDE_PREFIX))
			{
				// Deletes the current temp file; there is nothing to include, so null is returned.
				this.deleteCurrentTempFile();
				return null;
			}
			// Includes that match no prefix are returned unchanged for normal include handling.
			return includeFile;
		}

		private File getARFDataAsTempXmlFile(ARFFile arfFile, String arfFileDataInclusion) throws IOException
		{
			if (arfFile == null)
			{
				return null;
			}

			File arfDataSourceFile;
			switch (arfFileDataInclusion)
			{
				case LOAD_DEFINITION_RESULTS_INCLUDE_PREFIX:
					arfDataSourceFile = m_arfFileRepository.getDefinitionResultsDataAsTempFile(arfFile);
					break;
				case LOAD_TEST_RESULTS_INCLUDE_PREFIX:
					arfDataSourceFile = m_arfFileRepository.getTestResultsDataAsTempFile(arfFile);
					break;
				case LOAD_COLLECTED_OBJECTS_FILE_INCLUDE_PREFIX:
					arfDataSourceFile = m_arfFileRepository.getCollectedObjectsDataAsTempFile(arfFile);
					break;
				case LOAD_SYSTEM_DATA_FILE_INCLUDE_PREFIX:
					arfDataSourceFile = m_arfFileRepository.getSystemDataAsTempFile(arfFile);
					break;
				default:
					// Only the four ARF data prefixes are valid selectors here, and any other
					// string, including the XCCDF prefix, throws.
					throw new IllegalArgumentException("Unknown report template reference: " + arfFileDataInclusion);
			}

			if (arfDataSourceFile == null)
			{
				// The prefix is turned into words for the log, so "@load.test-results-file:"
				// becomes "load test results file".
				LoggerConstants.DEFAULT_LOGGER.error("No file available to satisfy request to {}", arfFileDataInclusion.replaceAll("\\W"," ").trim());
			}

			return arfDataSourceFile;
		}

		private void setCurrentTempFile(File tempFile)
		{
			m_currentTempFile = tempFile;
		}

		private String getTempFilePath()
		{
			if (m_currentTempFile == null)
			{
				return null;
			}

			return m_currentTempFile.getAbsolutePath();
		}

		private void deleteCurrentTempFile()
		{
			if (m_currentTempFile != null)
			{
				m_currentTempFile.delete();
				// Clearing the field makes a second @unload a no-op.
				m_currentTempFile = null;
			}
		}

		private String restOfStringAfterMatch(String s, String m)
		{
			// The caller has already checked startsWith, so indexOf returns 0 and only the prefix
			// is dropped: "@load.xccdf-results-file:42@p" yields "42@p".
			return s.substring(s.indexOf(m) + m.length());
		}

		private File createEmbeddableTempXmlFileFromSource(String tempFilePrefix, File sourceFile, int indentation) throws IOException
		{
			File tempFile = createTempXmlFile(tempFilePrefix);

			// Copy the source file without its XML declaration, indenting each non-empty line to the requested level:
			try (OutputStream oustream = new FileOutputStream(tempFile);
			     InputStream instream = new FileInputStream(sourceFile))
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(instream, XML_CHARSET), READ_BUFFER_SIZE);
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(oustream, XML_CHARSET), WRITE_BUFFER_SIZE);

				// Prime the string building in advance:
				StringBuffer indentationBuffer = new StringBuffer();
				for (int i = 0; i < indentation; ++i)
				{
					indentationBuffer.append(' ');
				}
				String outputLineIndentation = indentationBuffer.toString();

				String outputLine;
				boolean declarationFound = false;
				while ((outputLine = reader.readLine()) != null)
				{
					if (!declarationFound)
					{
						Matcher matcher = XML_DECLARATION_PATTERN.matcher(outputLine);
						// Only the first line holding a declaration is stripped, and later lines
						// are never matched. A line with a declaration followed by a root element
						// keeps the element, indented. A line holding only the declaration is
						// dropped.
						if (matcher.find())
						{
							outputLine = outputLine.replace(matcher.group(), "");
							declarationFound = true;
							if (outputLine.isEmpty())
							{
								continue;
							}
						}
					}
					if (!outputLine.isEmpty())
					{
						writer.write(outputLineIndentation);
						writer.write(outputLine);
					}
					// Every line ends with a bare '\n', including the last, whatever terminator
					// the source used. Blank lines get no indentation.
					writer.write('\n');
				}

				// Only the underlying streams are closed by the try-with-resources, not this
				// writer, so without this flush any text still held in the writer's buffer would
				// be lost when the stream closes.
				writer.flush();
			}

			return tempFile;
		}
	}
}
