/*
 * Declares the asset group service contract: group ID lookups by metadata, site, scan, asset, tag,
 * user or full-text criteria, and creating, copying, updating and removing groups. It also covers
 * synopsis upkeep, assessment and trend queries, and linking groups to sites as scan targets. Tag
 * and search queries page through Spring Data, while the assessment queries use the platform's own
 * sort direction type. Four site-targeting methods carry a RequiresPrivilege annotation for
 * GLOBAL_MANAGE_SITES.
 */
package com.belbeno.nexpose.assetgroups;

import com.belbeno.lang.Pair;
import com.belbeno.nex.domain.asset.group.AssetGroup;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.SearchCriteriaID;
import com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator;
import com.belbeno.nex.domain.search.criteria.metadata.IMetaData;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.nsc.assessment.IdentifiableAssetCollection;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.repo.types.Duration;
import com.belbeno.nex.system.search.FTSearchCriteria;
import com.belbeno.nexpose.assessments.AssessmentSummaryComparison;
import com.belbeno.nexpose.assetgroups.services.AssetGroupServiceException;
import com.belbeno.nexpose.assets.AssetAssessment;
import com.belbeno.nexpose.site.AggregateAssessment;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface IAssetGroupService
{
	Collection<AssetGroupID> getAssetGroupIDs(Collection<IMetaData> metaData, Collection<CriterionOperator> operators) throws AssetGroupServiceException;

	/**
	 * Metadata is passed as varargs; the overload taking no arguments appears further down.
	 */
	Collection<AssetGroupID> getDynamicAssetGroupIDs(boolean hasUnreconciledDevices, IMetaData... metaData);

	Collection<IdentifiableAssetGroup> getAssetGroups();

    /**
     * Return count of reports in the provided group.
     *
     * @param groupID The group to obtain the count for
     * @return Count of reports in group
     */
    int getReportCountForGroup(AssetGroupID groupID);

    Set<AssetGroupID> getAssetGroupsWithoutSynopsis();

    Set<AssetGroupID> getAssetGroupsForSite(SiteID siteID);

    Set<AssetGroupID> getAssetGroupsForAssets(Collection<AssetID> assetIDs);

    void insertAssetGroupSynopsis(Set<AssetGroupID> groupIDs);

    void updateAssetGroupSynopsis(Set<AssetGroupID> groupIDs);

    boolean removeAssetGroup(AssetGroupID groupID) throws AssetGroupServiceException;

    SearchCriteriaID getSearchCriteriaID(AssetGroupID groupID);

    /**
     * The boolean decides whether the group is returned with its search criteria loaded.
     */
    IdentifiableAssetGroup getAssetGroup(AssetGroupID groupID, boolean includeSearchCriteria);

    AssetGroup copyAssetGroup(AssetGroup group);

	/**
	 * Overloads of updateAssetGroup: this one takes an extra int argument, the next takes only the
	 * group; both report success as a boolean.
	 */
	boolean updateAssetGroup(IdentifiableAssetGroup group, int includeCB) throws AssetGroupServiceException;

	boolean updateAssetGroup(IdentifiableAssetGroup group) throws AssetGroupServiceException;

    /**
     * Takes a group that may not yet have an id and returns the id it is stored under; the
     * overload below also takes SearchCriteria.
     */
    AssetGroupID createAssetGroup(AssetGroup group) throws AssetGroupServiceException;

    AssetGroupID createAssetGroup(AssetGroup group, SearchCriteria sc) throws AssetGroupServiceException;

    Collection<IdentifiableAssetGroup> getAssetGroups(FTSearchCriteria sc);

    Collection<AssetGroupID> getDynamicAssetGroupIDs();

    Collection<IdentifiableTag> getTags(AssetGroupID groupID);

    Collection<AssetGroupID> getAssetGroupIDs();

    Set<AssetGroupID> getStaticAssetGroupIDs(ScanID scanID);

    void recalculateDynamicAssetGroupMembership(IdentifiableAssetGroup group);

    /**
     * Page and Pageable here are Spring Data types, which is why the platform's own Page class is
     * written fully qualified in later signatures.
     */
    Page<IdentifiableAssetGroup> getAssetGroupsByTagID(TagID tagID, Pageable pageable);

    Collection<IdentifiableAssetGroup> getAssetGroupNotTaggedBy(TagID ignoreTagID);

    /**
     * Group ids are varargs, so a call may pass none, one or many.
     */
    List<AssetGroupAssessment> getAssetGroupAssessments(String query, com.belbeno.nex.system.paging.Page.SortDirection sortDirection, Integer offset, AssetGroupID... assetGroupID);

    Collection<AssetGroupAssessmentTrend> getAssetGroupAssessmentTrends(Duration duration, AssetGroupID... assetGroupIDs);

    Page<IdentifiableAssetCollection<AssetGroupID>> searchAssetGroups(String query, Pageable pagination);

    AssessmentSummaryComparison getAssetGroupAssessmentBaselineComparison(String query, com.belbeno.nex.system.paging.Page.SortDirection sortDirection, Date startDate, Date endDate);

    int getAssetGroupCount() throws AssetGroupServiceException;

    Set<AssetID> getAssetIDs(Collection<AssetGroupID> groupIDs);

    /**
     * Returns two lists of identifiable groups for one site, packed into a Pair.
     */
    Pair<List<IdentifiableAssetGroup>, List<IdentifiableAssetGroup>> getSiteAssetGroupTargets(SiteID siteID);

    void createAssetGroupScanTargets(SiteID siteID, List<AssetGroupID> assetGroupIDs, boolean includeGroups);

    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
    void removeAssetGroupScanTargets(SiteID siteID, List<AssetGroupID> assetGroupIDs);

    void removeAllAssetGroupScanTargets(SiteID siteID);

    /**
     * The result pairs a Double with one page of asset assessments, selected by the min and max
     * bounds and by page index and size.
     */
    Pair<Double, List<AssetAssessment>> getAssetsAssessment(AssetGroupID groupID, double min, double max, int page, int size);

    Pair<Double, List<AggregateAssessment>> getAssetGroupAggregateAssessment(AssetGroupID groupID);

    List<Pair<SiteID, String>> getSiteIDAndName(AssetGroupID groupID);

    Collection<AssetGroupID> getAssetGroupIDsByUser();

    Collection<IdentifiableAssetCollection<AssetGroupID>> getAssetGroupNamesWithPendingOrApprovedException(Set<VulnerabilityID> vulIDs);

    Collection<IdentifiableAssetCollection<AssetGroupID>> getAssetGroupNames();

    /**
     * Maps each given group id to a Boolean.
     */
    Map<AssetGroupID,Boolean> getAssetGroupAccess(Collection<AssetGroupID> assetGroupIDs);

    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
    SiteID updateIncludedAssetGroups(SiteID siteID, List<AssetGroupID> assetGroupIDs);

    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
    SiteID updateExcludedAssetGroups(SiteID siteID, List<AssetGroupID> assetGroupIDs);

    /**
     * Overload of removeAssetGroupScanTargets that also takes an isInclude flag; it carries the
     * same privilege annotation as the two-argument version.
     */
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
    void removeAssetGroupScanTargets(SiteID siteID, List<AssetGroupID> assetGroupIDs, boolean isInclude);

}
