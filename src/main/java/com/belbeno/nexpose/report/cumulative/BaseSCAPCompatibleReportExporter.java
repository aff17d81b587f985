package com.belbeno.nexpose.report.cumulative;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.domain.asset.AssetRepositoryException;
import com.belbeno.nex.domain.asset.group.AssetGroupRepository;
import com.belbeno.nex.domain.policy.arf.ARFFile;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.arf.ARFFileRepository;
import com.belbeno.nexpose.assets.Asset;
import com.belbeno.nexpose.assets.AssetRepository;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.report.AssetIPPolicyIDKey;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportExporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Exporter base class for SCAP compatible reports.
 */
public abstract class BaseSCAPCompatibleReportExporter
    extends ReportExporter
{
    private final ARFFileRepository m_arfFileRepository;

    private static final String ASSET_NAME_USED_WHEN_UNKNOWN = "-Unknown-";

    /**
     * Prefixes for local IDs numbered from 1, e.g. "asset_1" and "report_3".
     */
    private static final String ARF_LOCAL_ASSET_ID_PREFIX = "asset_";
    private static final String ARF_LOCAL_REPORT_ID_PREFIX = "report_";

    private static final String ASSET_POLICY_KEY_DELIMITER = "@";

    /**
     * Constructor for base SCAP compatible report exporter class
     */
    public BaseSCAPCompatibleReportExporter()
    {
        // Fetched once per exporter and shared by every instance method.
        m_arfFileRepository = NexsharedAvoidUsingMeBeanProvider.getArfFileRepository();
    }
    
    /**
     * Get the set of policy IDs represented in a collection of ARF files
     *
     * @param arfFiles A Collection of ARFFile objects
     *
     * @return A Set of the policyIDs of the input ARFFiles
     */
    protected static Set<String> getPolicyIDs(Collection<ARFFile> arfFiles)
    {
        // Insertion-ordered set: each policy ID appears once, in first-seen order across files.
        // Files without a policy ID are left out.
        Set<String> toReturn = new LinkedHashSet<>();

        for (ARFFile nextARFFile : arfFiles)
        {
            String policyID = nextARFFile.getPolicyID();

            if (policyID != null)
            {
                toReturn.add(policyID);
            }
            else
            {
                LoggerConstants.DEFAULT_LOGGER.error("ARFFile {} has empty policy ID", nextARFFile.getARFFileID());
            }
        }

        return toReturn;
    }

    /**
     * Get the list of ARF asset details from the list of assetIDs
     *
     * @param assetIds A Set of assetIDs represented in these ARF Files (Note: No double-counting of assetIDs by ARF files)
     *
     * @return The List of assets (with required non-empty name) corresponding to the input assetIDs
     *
     * @throws AssetRepositoryException If there is an issue retrieving the asset details
     */
    protected static List<Asset> getAssets(Set<AssetID> assetIds)
        throws AssetRepositoryException
    {
        AssetRepository assetRepository = NexsharedAvoidUsingMeBeanProvider.getAssetRepository();

        List<Asset> toReturn = new ArrayList<>(assetIds.size());

        for (AssetID nextAssetID : assetIds)
        {
            // Missing assets are logged and skipped, so the result can be shorter than the input
            // set.
            Asset nextAsset = assetRepository.getAsset(nextAssetID);

            if (nextAsset != null)
            {
                // Sets the name on the asset object itself, so callers see "-Unknown-" instead of
                // a blank name.
                requireAssetName(nextAsset);

                toReturn.add(nextAsset);
            }
            else
            {
                LoggerConstants.DEFAULT_LOGGER.error("Failed getting asset with ID {}", nextAssetID);
            }
        }

        return toReturn;
    }

    /**
     * Get the set of assetIDs for assets associated with the input site IDs
     *
     * @param siteIds The site IDs
     * @param reportContext The report creation context
     *
     * @return The Set of assetIDs for the given site IDs
     */
    protected static Set<AssetID> getAssetsInSites(Collection<SiteID> siteIds, ILegacyReportCreationContext reportContext)
    {
        // Union of all sites' assets in first-seen order. An asset in several sites is kept once
        // when its AssetID values are equal.
        Set<AssetID> toReturn = new LinkedHashSet<>();

        for (SiteID nextSiteID : siteIds)
        {
            toReturn.addAll(getAssetsInSite(nextSiteID));
        }

        return toReturn;
    }

    /**
     * Get the set of assets associated with a given site ID.
     *
     * @param siteID The site ID
     *
     * @return The assets in the given site.
     */
    private static Set<AssetID> getAssetsInSite(SiteID siteID)
    {
        Set<AssetID> toReturn = new LinkedHashSet<>();

        SiteID lookupSiteID = new SiteID((int)siteID.getID());

        Collection<AssetID> assetIDs = NexsharedAvoidUsingMeBeanProvider.getSiteRepository()
                .getAssetIDs(Arrays.asList(lookupSiteID));

        for (AssetID nextAssetID : assetIDs)
        {
            toReturn.add(new AssetID((long)nextAssetID.getID()));
        }

        return toReturn;
    }

    /**
     * Get the set of assetIDs for assets in the asset groups corresponding to the input list of asset group IDs
     *
     * @param assetGroupIds A set of asset group IDs
     * @param reportContext The report creation context
     *
     * @return The Set of assetIDs for the given asset group IDs
     */
    protected static Set<AssetID> getAssetsInGroups(Collection<AssetGroupID> assetGroupIds,
                                                    ILegacyReportCreationContext reportContext)
    {
        Set<AssetID> toReturn = new LinkedHashSet<>();

        AssetGroupRepository assetGroupRepository = NexsharedAvoidUsingMeBeanProvider.getAssetGroupRepository();

        for (AssetGroupID nextAssetGroupID : assetGroupIds)
        {
            toReturn.addAll(getAssetsInGroup(nextAssetGroupID, assetGroupRepository));
        }

        return toReturn;
    }

    /**
     * Get the assets in a given asset group, as seen by the requesting user.
     *
     * @param assetGroupID The asset group ID
     * @param assetGroupRepository The repository to look the asset group up in
     *
     * @return The assets in the given asset group
     */
    private static Set<AssetID> getAssetsInGroup(AssetGroupID assetGroupID, AssetGroupRepository assetGroupRepository)
    {
        Set<AssetID> toReturn = new LinkedHashSet<>();

        // The group is fetched for the requesting user's ID, so its asset set is the one that user
        // sees.
        toReturn.addAll(assetGroupRepository.getAssetGroup(
                NexsharedAvoidUsingMeBeanProvider.getRequestUserProvider().getUser().getID(), assetGroupID).getAssets());

        return toReturn;
    }

    /**
     * Get the set of latest ARF files for the sites represented by the input site IDs
     *
     * @param siteIds The site IDs to look for latest ARF files for
     *
     * @return The set of latest ARF files for the sites corresponding to the given site IDs
     *
     * @throws IOException If there's an issue retrieving the ARF files
     */
    protected Set<ARFFile> getLatestARFFilesForSites(Collection<SiteID> siteIds)
        throws IOException
    {
        Set<ARFFile> toReturn = new LinkedHashSet<>();

        for (SiteID nextSiteID : siteIds)
        {
            // The site ID is narrowed to int for the repository lookup.
            toReturn.addAll(m_arfFileRepository.getLatestARFFilesForSite((int) nextSiteID.getID()));
        }

        return toReturn;
    }

    /**
     * Get the set of latest ARF files for the assets represented by the input asset IDs
     *
     * @param assetIDs The list of asset IDs
     *
     * @return The set of latest ARF files for the assets corresponding to the given asset IDs
     *
     * @throws IOException If there's an issue retrieving the ARF files
     */
    protected Set<ARFFile> getLatestARFFilesForAssets(Collection<AssetID> assetIDs)
        throws IOException
    {
        Set<ARFFile> toReturn = new LinkedHashSet<>();

        for (AssetID nextAssetID : assetIDs)
        {
            toReturn.addAll(m_arfFileRepository.getLatestARFFilesForDevice((long)nextAssetID.getID()));
        }

        return toReturn;
    }

    /**
     * Build a map of input set of ARF files, by asset ID/policy ID.
     *
     * @param arfFiles The ARF files
     *
     * @return The Map populated with ARF file objects and keys by asset ID + policy ID.
     */
    protected Map<String, ARFFile> buildAssetPolicyARFFileMap(Set<ARFFile> arfFiles)
    {
        Map<String, ARFFile> toReturn = new LinkedHashMap<>();

        for (ARFFile nextARFFile : arfFiles)
        {
            // Get the asset ID from the node ID in the file
            long nodeID = nextARFFile.getNodeID();
            Long assetIDLong = m_arfFileRepository.getDeviceIDForNode(nodeID);

            // Files from nodes not yet linked to an asset are dropped, since they could never be
            // found by asset ID.
            if (assetIDLong == null)
            {
                // The node has no asset yet; skip its file
                LoggerConstants.DEFAULT_LOGGER.warn("Node {} hasn't been correlated to an asset yet", nodeID);
                continue;
            }

            String policyID = nextARFFile.getPolicyID();

            String key = buildAssetPolicyKey(assetIDLong, policyID);

            // A second file for the same asset and policy replaces the first, so the last one in
            // the set's iteration order is kept.
            ARFFile previousValue = toReturn.put(key, nextARFFile);

            if (previousValue != null)
            {
                LoggerConstants.DEFAULT_LOGGER.error("More than one ARFFile record for assetID {} and policyID {}", assetIDLong, policyID);
            }
        }

        return toReturn;
    }

    /**
     * For ARF XML report generation, the asset ID is only included if there is associated results.xml data.
     * Return the list of reportIDs corresponding to the assetID/policyID combinations, if, and only if,
     * there is at least one such associated results.xml file for the given assetID/policyID combination.
     *
     * @param assets The asset information
     * @param policyIDs The policy IDs
     * @param arfFilesByAssetPolicy The ARF files keyed off of asset ID and policy ID
     *
     * @return A Map whose keys are the asset IP/policy ID combinations and
     * the values are the reportIDs for the corresponding asset/policy ID combinations.
     *
     * @throws IOException If there's an issue running the query that retrieves the result data files
     */
    protected Map<AssetIPPolicyIDKey, String> buildAssetIPPolicyIDOVALReportIDMap(List<Asset> assets,
                                                                                    Set<String> policyIDs,
                                                                                    Map<String, ARFFile> arfFilesByAssetPolicy)
            throws IOException
    {
        // Running counter for the report IDs; advanced once more for every ARF file found
        int resultFileID = 0;
        Map<AssetIPPolicyIDKey, String> toReturn = new HashMap<>();

        for (Asset nextAsset : assets)
        {
            long assetIDLong = (long) nextAsset.getID().getID();
            String assetIP = nextAsset.getAssetIP();

            for (String nextPolicyID : policyIDs)
            {
                // Build key for the lookup from the asset numeric ID and policy ID combination
                String key = buildAssetPolicyKey(assetIDLong, nextPolicyID);

                ARFFile arfFileForPolicy = arfFilesByAssetPolicy.get(key);

                if (arfFileForPolicy != null)
                {
                    if (m_arfFileRepository.hasResultData(arfFileForPolicy))
                    {
                        // A file with result data advances the counter here and again below; a
                        // file without data advances it once. If the first two files found both
                        // have data, they get "report_1" and "report_3". IDs therefore depend on
                        // the order of assets and of policyIDs.
                        resultFileID++;
                        String reportID = (ARF_LOCAL_REPORT_ID_PREFIX + resultFileID);

                        // Keyed by IP rather than asset ID. Two assets sharing an IP and a policy
                        // leave only the later report ID.
                        AssetIPPolicyIDKey outerKey = new AssetIPPolicyIDKey(assetIP, nextPolicyID);

                        toReturn.put(outerKey, reportID);
                    }

                    resultFileID++;
                }
            }
        }

        return toReturn;
    }

    /**
     * Assigns a local ARF asset ID, built from the local id prefix and a running number,
     * to each input asset in the given order.
     *
     * @param assets List of assets
     *
     * @return Map from IP of input asset to local ID
     */
    protected static Map<String, String> buildAssetIPToARFAssetIDMap(List<Asset> assets)
    {
        Map<String, String> toReturn = new HashMap<>(assets.size());

        // Local IDs start at 1 in list order, so the first asset gets "asset_1". Reordering the
        // list changes the IDs.
        for (int arfAssetID = 1; arfAssetID <= assets.size(); arfAssetID++)
        {
            Asset nextAsset = assets.get(arfAssetID - 1);
            String assetIP = nextAsset.getAssetIP();

            // Assets sharing an IP keep only the later asset's ID, so the earlier number is absent
            // from the map.
            String replacedValue = toReturn.put(assetIP, (ARF_LOCAL_ASSET_ID_PREFIX + arfAssetID));

            if (replacedValue != null)
            {
                // Should never happen, but just log an error in that case
                LoggerConstants.DEFAULT_LOGGER.error("Asset with ID {} has same IP address {} as another asset.", nextAsset.getID().getID(), assetIP);
            }
        }

        return toReturn;
    }

    /**
     * In the case when an asset has no name, set it to a constant.
     *
     * @param asset The asset
     */
    private static void requireAssetName(Asset asset)
    {
        String assetName = asset.getAssetName();

        // isBlank covers null, empty and whitespace-only names.
        if (StringUtils.isBlank(assetName))
        {
            asset.setAssetName(ASSET_NAME_USED_WHEN_UNKNOWN);
        }
    }

    /**
     * Build the string used as the key in a map of assets/policies
     *
     * @param assetIDLong The asset ID
     * @param policyID The policy ID
     *
     * @return The key
     */
    protected static String buildAssetPolicyKey(Long assetIDLong, String policyID)
    {
        // Asset 42 and policy "p1" give "42@p1", and a null policy ID gives "42@null". Both map
        // builders use this key, so lookups only hit when it is built the same way.
        return (assetIDLong + ASSET_POLICY_KEY_DELIMITER + policyID);
    }
}
