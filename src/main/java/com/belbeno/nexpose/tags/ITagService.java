package com.belbeno.nexpose.tags;

import com.belbeno.lang.Pair;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.domain.tag.TagCycleException;
import com.belbeno.nex.domain.tag.TagException;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nex.system.search.FTSearchCriteria;
import com.belbeno.nexpose.assessments.AssessmentSummaryComparison;
import com.belbeno.nexpose.assetgroups.services.AssetGroupServiceException;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Tag service interface
 */
public interface ITagService
{
	/**
	 * Unlike most queries here, this returns a plain list rather than a page, and it takes no user
	 * or paging argument.
	 */
	public List<IdentifiableTag> getCriticalityTags();

	/**
	 * Sets the search criteria on the specified tag IDs.  This method will fail if a link cycle is created
	 * within tags as a result of this call.
	 * Note that this call will fail for tags that already have defined search criteria.
	 *
	 * @param tagIDs    			the tag IDs to set the search criteria
	 * @param searchCriteria 		the search criteria to set on the tag.  Passing null here will result in a failure.
	 *
	 * @return the list of tags that failed to update with their new search criteria
	 */
	public List<IdentifiableTag> setTagSearchCriteriaByTagIDs(List<TagID> tagIDs, SearchCriteria searchCriteria) throws TagServiceException, TagCycleException, TagException;

	/**
	 * Sets the search criteria on the specified tags.  This method will fail if a link cycle is created
	 * within tags as a result of this call.
	 * Note that this call will fail for tags that already have defined search criteria.
	 *
	 * @param tags    	the tags to set the search criteria
	 * @param searchCriteria 		the search criteria to set on the tag.  Passing null here will result in a failure.
	 *
	 * @return the list of tags that failed to update with their new search criteria
	 */
	public List<IdentifiableTag> setTagSearchCriteria(List<Tag> tags, SearchCriteria searchCriteria) throws TagServiceException, TagCycleException, TagException;

	/**
	 * The summary comes back as loosely typed Properties, so its keys and value formats are a
	 * contract shared with callers.
	 */
	public Properties getTagSummary(TagID tagID) throws TagServiceException;
	/**
	 * Keyed by tag type name, with one Integer and one BigDecimal paired per type.
	 */
	public Map<String,Pair<Integer,BigDecimal>> getTagTypesSummary();

	/**
	 * Returns the tags that match the criteria sorted by tag name
	 *
	 * @param types optional list of tag types to filter by
	 * @param tagIDs optional list of tag IDs to filter by
	 *
	 * @return a list containing matching tag and asset counts associated to each one
	 */
	public Page<Pair<IdentifiableTag,Integer>> getTagsWithAssetCount(List<String> types, List<TagID> tagIDs, Pageable page);

	/**
	 * Returns the tags that match the criteria sorted by either search criteria, name or number of assets
	 *
	 * @param searchCriteria search criteria for the tag
	 *
	 * @return a list containing matching tag and asset counts associated to each one
	 */
	public Page<Pair<IdentifiableTag,Integer>> getTagsWithAssetCount(FTSearchCriteria searchCriteria, Pageable page);

	/**
	 * Adds a tag to several assets
	 *
	 * @param tag the tag to add
	 * @param assetIDs the assets to add the tag to
	 *
	 * @return the tag that was added
	 *
	 * @throws TagServiceException a tag service error has occurred
	 * @throws TagException a tag exception occurred (due to type mismatch updaterisk/risk value)
	 * @throws TagCycleException a tag cycle exception occurred
	 */
	public IdentifiableTag addTagToAssets(Tag tag, List<AssetID> assetIDs) throws TagServiceException, TagException, TagCycleException;

	/**
	 * Adds several tags, each to its list of assets
	 *
	 * @param tagOperationMaps the tags to add to the assets
	 *
	 * @return the list of tags that were added correctly
	 *
	 * @throws TagServiceException a tag service error has occurred
	 * @throws TagException a tag exception occurred (due to type mismatch updaterisk/risk value)
	 * @throws TagCycleException a tag cycle exception occurred
	 */
	public List<IdentifiableTag> addTagToAssets(Map<Tag, List<AssetID>> tagOperationMaps) throws TagServiceException, TagCycleException, TagException;

	/**
	 * Removes a tag from a list of assets
	 * @param assetIDs the assets to remove the tag from
	 *
	 * @throws TagServiceException a tag service error has occurred
	 */
	public void removeTagFromAssets(TagID tagID, List<AssetID> assetIDs) throws TagServiceException;


	/**
	 * Adds a tag to several sites
	 *
	 * @param tag the tag to add
	 * @param siteIDs the sites to add the tag to
	 *
	 * @return the tag that was added
	 *
	 * @throws TagServiceException a tag service error has occurred
	 * @throws TagException a tag exception occurred (due to type mismatch updaterisk/risk value)
	 * @throws TagCycleException a tag cycle exception occurred
	 */
	public IdentifiableTag addTagToSites(Tag tag, List<SiteID> siteIDs) throws TagServiceException, TagException, TagCycleException;

	/**
	 * Adds a tag to a given site
	 * @param siteID
	 * 		the site to add the tag to
	 * @param tagIDs
	 * 		the tag IDs to add to sites
	 *
	 * @return the site that was updated if the merged tags or default tags are out of sync
	 * 			null if all tags where added and updated successfully
	 */
	public SiteID addTagsToSite(SiteID siteID, Set<TagID> tagIDs);

	/**
	 * Removes a tag from a list of sites
	 * @param siteIDs the sites to remove the tag from
	 *
	 * @throws TagServiceException a tag service error has occurred
	 */
	public void removeTagFromSites(TagID tagID, List<SiteID> siteIDs) throws TagServiceException;

	/**
	 * Removes a tag from a given site
	 * @param siteID
	 * 		the site to remove the tag from
	 * @param tagIDs
	 * 		tag IDs to remove from sites
	 *
	 * @return the site that was updated if the merged tags or default tags are out of sync
	 * 			null if all tags where added and updated successfully
	 */
	public SiteID removeTagsFromSite(SiteID siteID, Set<TagID> tagIDs);

	/**
	 * Adds a tag to several asset groups
	 *
	 * @param tag             the tag to add
	 * @param assetGroupIDs the assets groups to add the tag to
	 *
	 * @return the tag that was added to the asset groups
	 *
	 * @throws TagServiceException a tag exception occurred
	 * @throws com.belbeno.nexpose.assetgroups.services.AssetGroupServiceException a failure occurred while making the asset group dynamic
	 * @throws TagException a tag exception occurred (due to type mismatch updaterisk/risk value)
	 * @throws TagCycleException a tag cycle exception occurred
	 */
	public IdentifiableTag addTagToAssetGroups(Tag tag, List<AssetGroupID> assetGroupIDs) throws TagServiceException, AssetGroupServiceException, TagException, TagCycleException;

	/**
	 * Adds a tag to several asset groups
	 *
	 * @param tagID             the ID of the tag to add
	 * @param assetGroupIDs the assets groups to add the tag to
	 *
	 * @return the tag that was added to the asset groups
	 *
	 * @throws TagServiceException a tag exception occurred
	 * @throws com.belbeno.nexpose.assetgroups.services.AssetGroupServiceException a failure occurred while making the asset group dynamic
	 * @throws TagException a tag exception occurred (due to type mismatch updaterisk/risk value)
	 * @throws TagCycleException a tag cycle exception occurred
	 */
	public IdentifiableTag addTagToAssetGroups(TagID tagID, List<AssetGroupID> assetGroupIDs) throws TagServiceException, AssetGroupServiceException, TagException, TagCycleException;

	/**
	 * Refresh the tag name cache and tag color cache per user
	 */
	public void updateTagUserStats(UserID userID);

	/**
	 * Remove a tag from several asset groups
	 *
	 * @param assetGroupIDs the assets groups to remove the tag from
	 *
	 * @throws TagServiceException a tag service error has occurred
	 */
	public void removeTagFromAssetGroups(TagID tagID, List<AssetGroupID> assetGroupIDs) throws TagServiceException;


	/**
	 * Creates a tag. This method will throw an exception if the tag already exists.
	 * @param tag the tag to add.
	 * @return
	 * 		the tag that was added.
	 * @throws TagCycleException a tag cycle exception occurred.
	 * @throws TagServiceException a tag service exception occurred or the tag exists.
	 * @throws TagException a tag exception occurred.
	 */
	public IdentifiableTag createTag(Tag tag) throws TagCycleException, TagServiceException, TagException;

	/**
	 * Creates several tags. Encountering an error creating one tag will not prevent other tags from being created.
	 * @param tags the tags to add.
	 * @return
	 * 		the list of tags that were successfully added.
	 * @throws TagCycleException a tag cycle exception occurred.
	 * @throws TagServiceException a tag service exception occurred or the tag exists.
	 * @throws TagException a tag exception occurred.
	 */
	public List<IdentifiableTag> createTags(List<Tag> tags) throws TagCycleException, TagServiceException, TagException;

	/**
	 * Updates the tag in the repository.
	 * @return true, if the tag was updated; false, if no tag was updated
	 * @throws TagCycleException a tag cycle exception occurred
	 * @throws TagServiceException a tag service exception occurred
	 * @throws TagException a tag exception occurred (due to type mismatch updaterisk/risk value)
	 */
	public boolean updateTag(IdentifiableTag tag) throws TagCycleException, TagServiceException, TagException;

	/**
	 * Remove a tag
	 */
	public void removeTag(TagID tagID) throws TagServiceException;

	/**
	 * Get all tags associated with a current user
	 * @return a list of tags
	 */
	public Page<IdentifiableTag> getTags();

	/**
	 * Get tags by their IDs
	 */
	public List<IdentifiableTag> getTagsByIDs(List<TagID> tagIDs);

	/**
	 * Looks a tag up by name and type together. The docs below describe name checks and type
	 * comparison as case-insensitive.
	 */
	public IdentifiableTag getTagByNameAndType(String tagName, String tagType);

	/**
	 * Get all tags associated with a current user, with paging
	 */
	public Page<IdentifiableTag> getTags(Pageable pageable);

	/**
	 * Get all tags associated with a current user that have a specific impact unless its equal to
	 * 0 which whill make it return any risk value.
	 * @param riskModifier the impact to add to the impact
	 * @param nameFilter the filter to apply to the tag name
	 * @param typeFilter the optional filter of tag types
	 */
	public Page<IdentifiableTag> getTags(Double riskModifier, String nameFilter, List<String> typeFilter);

	/**
	 * Get all tags associated with a current user that have a specific impact unless its equal to
	 * 0 which whill make it return any risk value (with paging).
	 * @param riskModifier the impact to add to the impact
	 * @param nameFilter the filter to apply to the tag name
	 * @param typeFilter the optional filter of tag types
	 */
	public Page<IdentifiableTag> getTags(Double riskModifier, String nameFilter, List<String> typeFilter, Pageable pageable);

	/**
	 * Gets all tags associated with a user that are already associated with permitted assets.
	 * @return a list of tags
	 */
	public Page<IdentifiableTag> getTagsWithAssets(Pageable pageable);

	/**
	 * Gets all tags associated with a current user with the specified tag types that are already
	 * associated with permitted assets.
	 *
	 * @param assetIDs optional list of asset ids to filter by
	 * @param typeFilter optional list of tag types
	 *
	 * @return a list of tags
	 */
	public Page<IdentifiableTag> getTagsWithAssets(List<AssetID> assetIDs, List<String> typeFilter, Pageable pageable);

	/**
	 * Gets tags associated with attributed assets.
	 *
	 * @param assetIDs list of asset ids to filter by
	 * @param typeFilter optional list of tag types
	 *
	 * @return a list of tags
	 */
	public Page<IdentifiableTag> getTagsWithAssets(List<AssetID> assetIDs, List<String> typeFilter);

	/**
	 * Get all tags associated with the given asset
	 * @return a list of tags
	 */
	public Collection<IdentifiableTag> getTags(AssetID assetID);

	/**
	 * Get all tags associated with a current user
	 * @param assetID the assetID to get tags for
	 *
	 * @return a list of tags
	 */
	public Page<IdentifiableTag> getTagsForAsset(AssetID assetID, Pageable pageable);

	/**
	 * Get all tags associated with a current user and site
	 * @param siteID the site ID to get the tags for
	 *
	 * @return a list of tags
	 */
	public Page<IdentifiableTag> getTagsForSite(SiteID siteID, Pageable pageable);

	/**
	 * Get all tags associated with a current user and asset group
	 * @param assetGroupID the asset group ID to get the tags for
	 *
	 * @return a list of tags
	 */
	public Page<IdentifiableTag> getTagsForAssetGroup(AssetGroupID assetGroupID, Pageable pageable);

	/**
	 * Get all tags associated with a current user and asset group
	 * @param assetGroupID the asset group ID to get the tags for
	 * @param types the optional list of tag types to filter by
	 *
	 * @return a list of tags
	 */
	public Page<IdentifiableTag> getTagsForAssetGroup(AssetGroupID assetGroupID, List<String> types, Pageable pageable);

	/**
	 * Get all tags associated with assets that match a specific wildcard search
	 *
	 * @param name   the name of the tag to find
	 * @param types an optional list of tag types to search for
	 * @return a list of tags
	 */
	public Page<IdentifiableTag> searchTags(String name, List<String> types);

	/**
	 * Returns the tag instance for the specified tag ID
	 */
	public IdentifiableTag getTag(TagID tagID);

	/**
	 * Returns a list of tag IDs for tags that have search criteria
	 *
	 * @return the list of tag IDs that have search criteria
	 */
	public List<TagID> getTagIDsWithSearchCriteria();

	/**
	 * Gets the tag asset sources
	 *
	 * @param tagID the tag to get the asset source for
	 * @return a set of asset IDs and their corresponding source
	 */
	public Map<AssetID, Collection<String>> getTagAssetSources(TagID tagID, Collection<AssetID> assetIDs);

	/**
	 * Get the highest risk modifier for the tags associated with an asset
	 * @param assetID the asset ID to get the risk values for
	 * @return the highest risk modifier, or zero if not found or no tags
	 */
	public float getRiskModifierForAsset(AssetID assetID);

	/**
	 * Returns the pair containing the tag and its associated risk modifier
	 * @param userid user id to check the risk modifier for permission
	 * @return the pair containing the tag and its associated risk modifier
	 */
	public Pair<IdentifiableTag,Float> getHighestTagRisk(UserID userid);

	/**
	 * Keyed by tag type name, one float per type, computed for the given user.
	 */
	Map<String,Float> getTagTypeRiskscores(UserID userID);

	/**
	 * Takes IDs in the same List form as setTagSearchCriteriaByTagIDs, whose doc says tags that
	 * already have search criteria fail. The Integer and the list come back together as a Pair.
	 */
	public Pair<Integer,List<IdentifiableTag>> getTagsWithExistingSearchCriteria(List<TagID> tagIDs);

	/**
	 * Sets the search criteria on the specified tags.  This method will fail if a link cycle is created
	 * within tags as a result of this call.
	 * Note that this call will fail for tags that already have defined search criteria.
	 *
	 * @param tags    	the tags to set the search criteria
	 * @param searchCriteria 		the search criteria to set on the tag.  Passing null here will result in a failure.
	 * @param replaceExisting flag to replace existing search criteria
	 * @param updateRisk flag to update the risk modifier
	 *
	 * @return the list of tags that failed to update with their new search criteria
	 */
	public List<IdentifiableTag> setTagSearchCriteria(List<Tag> tags, SearchCriteria searchCriteria, boolean replaceExisting, boolean updateRisk) throws TagServiceException, TagCycleException, TagException;


	/**
	 * Takes no user, tag or paging argument.
	 */
	public AssessmentSummaryComparison getRiskiestTagSummary();

	/**
	 * Returns a Set, so the IDs are unique, unlike the List returned by the
	 * getTagIDsWithSearchCriteria() overload above.
	 */
	public Set<TagID> getTagIDsWithSearchCriteria(SearchCriteria searchCriteria);

	Page<IdentifiableTag> getTagsForAssetNoAttributes(AssetID assetID, Pageable pageable);

	/**
	 * Takes only a tag ID. getAssetsForUser, documented below, is the variant limited to assets
	 * the current user can see.
	 */
	Set<AssetID> getAssets(TagID tagID);

	/**
	 * Returns the collection of asset IDs for the specified tag ID.
	 * Returned assets are queries for the current user and are limited
	 * to the assets that the user can see.
	 * Note that the collection may either be computed via a search or it will be obtained
	 * from the internal set of static assets within the tag.
	 * @param tagID
	 * 		the tag ID to get the asset IDs for
	 * @return
	 * 		a collection of assets obtained by computing the search criteria associated with the tag ID
	 * 		or by simply returning the stored assets within the tag
	 */
	public Set<AssetID> getAssetsForUser(TagID tagID);

	/**
	 * Paged, and takes nothing but the Pageable.
	 */
	Page<IdentifiableTag> getAllDefinedTags(Pageable pageable);

	/**
	 * Check whether a tag name already exist
	 *
	 * @param name name to check, case-insensitive
	 * @param tagID the tag ID
	 *
	 * @return True if tag name already exists in the NSC database
	 */
	boolean doesTagNameExist(String name,TagID tagID);

	/**
	 * Compare two tag type names in a case-insensitive manner
	 *
	 * @param type1 string to compare
	 * @param type2 string to compare
	 *
	 * @return True if case-insensitive strings match
	 */
	boolean isTagTypeEqual(String type1, String type2);

	/**
	 * Method to populate color and riskModifer of a source tag that is being replaced with target tag if a common tag already exists
	 * @param targetTag Tag to replace the source tag with
	 * @param sourceTag Tag being merged from
	 */
	Tag updateTagColorAndRiskModifier(Tag targetTag, Tag sourceTag);
}
