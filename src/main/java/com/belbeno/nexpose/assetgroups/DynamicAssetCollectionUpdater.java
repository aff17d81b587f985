package com.belbeno.nexpose.assetgroups;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.domain.tag.TagCycleException;
import com.belbeno.nex.domain.tag.TagException;
import com.belbeno.nex.nsc.asset.AssetCollectionID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nexpose.entity.ISearchCriteriaValidator;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.tags.ITagService;
import com.belbeno.nexpose.tags.TagServiceException;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

/**
 * A service class used to update asset group and tag search criteria.
 */
public class DynamicAssetCollectionUpdater {
    private ITagService m_tagService;

    private IAssetGroupService m_assetGroupService;

    /**
     * Perform a refresh of an asset collection. This is done based on the ID of an asset collection which can either be
     * for a tag or for an asset group. The tag or asset collection associated with the supplied id will be recalculated
     * by evaluating their search criteria. If the tag or asset collection is not dynamic (does not have search criteria)
     * then the method will simply return. It will skip already refreshed assed collections.
     *
     * @param id
     *            The id of the asset collection. This can either be a TagID or AssetGroupID type. The method will
     *            decide based on the type.
     * @param refreshContext
     *            Set of asset collections that previously refreshed. This is really a set of asset collections that have
     *            been already calculated (called processedSet in the algorithm)
     * @param validator
     *            Service interface that validates the criteria and throws an exception if the criteria cannot be
     *            refreshed for semantic reasons. This can be null, in which case this check does not get performed.
     * @return A list of identifiers for the asset collections (now calculated). The reference implementation is a set
     *         (HashSet) and the set of asset collections are all the collections that are referenced by this asset
     *         collection id with set of collections in the refreshContext parameter.
     * @throws TagCycleException
     *             If a tag cycle was found in the tag search criteria. All tags and asset group IDs referenced in the
     *             search criteria become dependencies.
     * @throws TagServiceException
     *             If an error occurs while accessing the repository for this service
     * @throws TagException
     *             If an error occurs while refreshing the tag
     */
    @Transactional (rollbackFor = TagCycleException.class)
    public HashSet<AssetCollectionID> refreshAssetCollection (AssetCollectionID id,
                                                              Set<AssetCollectionID> refreshContext,
                                                              ISearchCriteriaValidator validator)
        throws TagCycleException, TagServiceException, TagException {
        // The root ID is passed as both the root and the current ID. Any dependency chain that
        // leads back to it raises TagCycleException. The validator may be null.
        Objects.requireNonNull (id, "The collectionID parameter cannot be null");
        Objects.requireNonNull (refreshContext, "The refreshContext parameter cannot be null");

        // Wrapping call to encapsulate the initial 'if (already refreshed)' check.
        return this.refreshAssetCollectionID (id, id, refreshContext, validator);
    }

    /**
     * Simple setter that injects the tag repository
     *
     * @param tagService
     *            the tag service to inject.
     */
    public void setTagService (ITagService tagService) {
        this.m_tagService = tagService;
    }

    /**
     * Simple setter that injects the asset group repository
     *
     * @param assetGroupService
     *            The asset group service to inject
     */
    public void setAssetGroupService (IAssetGroupService assetGroupService) {
        this.m_assetGroupService = assetGroupService;
    }

    /**
     * Recursive method that performs the algorithm
     */
    private HashSet<AssetCollectionID> refreshAssetCollectionID (AssetCollectionID rootId,
                                                                 AssetCollectionID id,
                                                                 Set<AssetCollectionID> refreshContext,
                                                                 ISearchCriteriaValidator tagValidator)
        throws TagCycleException, TagServiceException, TagException {
        // Returns only the IDs refreshed by this call. An ID already in refreshContext yields an
        // empty set, which ends recursion on shared or repeated dependencies.
        HashSet<AssetCollectionID> updatedSet = new HashSet<AssetCollectionID> ();
        if (refreshContext.contains (id)) {
            return updatedSet;
        }

        long startTime = System.currentTimeMillis ();

        IdentifiableTag tag = null;
        IdentifiableAssetGroup group = null;
        // Only TagID and AssetGroupID are handled. Any other ID type is rejected with
        // IllegalArgumentException below.
        if (id instanceof TagID) {
            tag = this.m_tagService.getTag ((TagID) id);
            if (tag == null) {
                // Tag doesn't exist.
                LoggerConstants.DEFAULT_LOGGER.warn ("The tag {} does not exist. Skipping refresh attempt.", id);
                return updatedSet;
            }

            // Skip the evaluation of a dynamic tag if there won't be any change to the tag's assets.
            if (tag.getSearchCriteria () == null && tag.getAssetGroups ().isEmpty ()) {
                LoggerConstants.DEFAULT_LOGGER.debug (LogUtils.format ("Tag update skipped.", LogUtils.forTag (tag)));

                refreshContext.add (id);
                updatedSet.add (id);
                return updatedSet;
            }

            LoggerConstants.DEFAULT_LOGGER.debug (LogUtils.format ("Tag update started.", LogUtils.forTag (tag)));
        } else if (id instanceof AssetGroupID) {
            group = this.m_assetGroupService.getAssetGroup ((AssetGroupID) id, true);
            if (group == null) {
                LoggerConstants.DEFAULT_LOGGER.warn ("The asset group {} does not exist. Skipping refresh attempt.", id);
                return updatedSet;
            }

            // A static group has no criteria to evaluate. It is marked as processed and returned
            // without recalculation.
            if (!group.isDynamic ()) {
                refreshContext.add (id);
                updatedSet.add (id);
                return updatedSet;
            }
        } else {
            throw new IllegalArgumentException ("The id type of " + id.getClass () + " is not supported");
        }

        // The ID is marked before recursing, so dependencies that point back to it stop at the
        // contains check instead of looping.
        try {
            refreshContext.add (id);
            updatedSet.add (id);

            // First, handle the possibility the id is a dynamic asset collection.
            if (group != null) {
                // Referenced tags are refreshed first, so the membership recalculation that
                // follows works from their updated state.
                updatedSet.addAll (this.evaluateSearchCriteria (rootId, group.getID (),
                                                                group.getSearchCriteria (), refreshContext,
                                                                tagValidator));
                // Update dynamic asset group membership
                m_assetGroupService.recalculateDynamicAssetGroupMembership (group);
            } else {
                // Handle tags that are possibly dynamic (PART OF /CONTAINS TAGS and operators)

                // Refresh every asset group this tag belongs to.
                for (AssetGroupID groupID : tag.getAssetGroups ()) {
                    // Nod back to the root, which will create a cycle exception.
                    if (groupID.equals (rootId)) {
                        throw new TagCycleException (groupID, tag.getName (),
                            "A circular dependency was detected asset group " + groupID);
                    }
                    // Each group reached from this tag is refreshed recursively. The shared
                    // refreshContext keeps each group refreshed at most once per top-level call.
                    updatedSet.addAll (this.refreshAssetCollectionID (rootId, groupID, refreshContext, tagValidator));
                }

                // Run through all of the search criteria for this tag and evaluate each.
                SearchCriteria criteria = tag.getSearchCriteria ();
                if (criteria != null) {
                    updatedSet.addAll (this.evaluateSearchCriteria (rootId, tag.getID (), criteria, refreshContext,
                                                                    tagValidator));

                    // Calculate and set the minimum risk and max exposure for the tag using the new search criteria, but only if
                    // there is search criteria present.
                    this.m_tagService.setTagSearchCriteria (Arrays.asList (tag), criteria, true, false);
                }
            }
        } catch (Exception ex) {
            // Undoes the marks so the caller's context does not list a collection that failed. A
            // later attempt can then retry it. The exception is rethrown unchanged.
            refreshContext.remove (id);
            updatedSet.remove (id);
            throw ex;
        }

        // The tag is null when an asset group was refreshed; only tag updates are logged here.
        if (tag != null) {
            LoggerConstants.DEFAULT_LOGGER.debug (LogUtils.format ("Tag update completed.", LogUtils.forTag (tag),
                                                                   LogUtils.withTime (startTime)));
        }

        return updatedSet;
    }

    /**
     * For each tag the criteria reference, refreshes that tag, its groups and its own criteria,
     * depth first. Throws TagCycleException when a referenced tag or one of its groups is the
     * root. Validation runs first when a validator is given.
     */
    private Set<AssetCollectionID> evaluateSearchCriteria (AssetCollectionID rootCollectionId,
                                                           AssetCollectionID collectionId,
                                                           SearchCriteria criteria,
                                                           Set<AssetCollectionID> refreshContext,
                                                           ISearchCriteriaValidator tagValidator)
        throws TagCycleException, TagException, TagCycleException, TagServiceException {
        // Validate the criteria & throw an exception if the semantics of the criteria are not
        // consistent with the asset collection
        if (tagValidator != null) {
            tagValidator.validateSearchCriteria (collectionId, criteria);
        }
        HashSet<AssetCollectionID> updatedSet = new HashSet<AssetCollectionID> ();

        // Get all the tag IDs with matching search criteria in ANY value off their criterion.
        // Then we search on tags by ID and execute the algorithm against the tag search criteria
        // and recurse.
        Collection<TagID> tagIds = this.m_tagService.getTagIDsWithSearchCriteria (criteria);
        for (TagID tagID : tagIds) {
            IdentifiableTag tag = this.m_tagService.getTag (tagID);

            // Back to the root of the graph - cycle.
            if (tagID.equals (rootCollectionId)) {
                throw new TagCycleException (tagID, tag.getName (),
                    "A circular dependency was in tag id  " + tagID);
            }

            // Skip refreshing the same tag (we already calculated it) and the original tag that we are
            // calculating for.
            if (refreshContext.contains (tagID)) {
                continue;
            }

            if (tag == null) {
                LoggerConstants.DEFAULT_LOGGER.warn ("The tag {} does not exist. Skipping refrshing this tag.", tagID);
                continue;
            }

            try {
                // Refresh the search criteria and calculate the min risk and exposures for the current tag
                // only if it has search criteria, as the call to refresh is pointed at the root tag and can append stale
                // stored asset group lists to the root tag's asset group members.
                if (tag.getSearchCriteria () != null) {
                    // Calculate the min risk and max exposure scores for the tag with the updated search criteria.
                    updatedSet.addAll (this.refreshAssetCollectionID (rootCollectionId, tag.getID (), refreshContext,
                                                                      tagValidator));
                }

                // Now that it has been refreshed, add it to the updated set & add it to the refresh context
                updatedSet.add (tagID);
                // The refresh call above already marks tags that have criteria. For tags without
                // criteria, this is the only place they are marked, and adding a second time has
                // no effect on the set.
                refreshContext.add (tagID);

                // Refresh every asset group this tag belongs to that has not been refreshed yet.
                for (AssetGroupID groupID : tag.getAssetGroups ()) {
                    if (groupID.equals (rootCollectionId)) {
                        throw new TagCycleException (tagID, tag.getName (), groupID,
                            "A tag cyle (circular reference) was found in tag " + tagID + " on asset group " +
                                groupID);
                    }
                    if (!refreshContext.contains (groupID)) {
                        updatedSet.addAll (this.refreshAssetCollectionID (rootCollectionId, groupID, refreshContext,
                                                                          tagValidator));
                    }
                }

                // Run the tag search criteria recursively to drill deeper into the reference model
                SearchCriteria criteria2 = tag.getSearchCriteria ();
                if (criteria2 != null) {
                    // Search recursivley all the way down
                    updatedSet.addAll (this.evaluateSearchCriteria (rootCollectionId, tag.getID (), criteria2,
                                                                    refreshContext,
                                                                    tagValidator));
                }
            } catch (Exception ex) {
                // Unmarks the tag on failure so the context reflects only collections that
                // refreshed successfully.
                refreshContext.remove (tagID);
                updatedSet.remove (tagID);
                throw ex;
            }
        }
        return updatedSet;
    }
}
