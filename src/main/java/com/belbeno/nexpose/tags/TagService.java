package com.belbeno.nexpose.tags;

import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.belbeno.lang.Pair;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.multitenant.user.IUserIDProvider;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.asset.group.AssetGroupRepository;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.domain.search.criteria.IdentifiableSearchCriteria;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.SearchCriteriaID;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.domain.tag.TagCycleException;
import com.belbeno.nex.domain.tag.TagException;
import com.belbeno.nex.domain.tag.TagRepository;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nex.nsc.user.UserRepository;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.search.FTSearchCriteria;
import com.belbeno.nexpose.assessments.AssessmentSummaryComparison;
import com.belbeno.nexpose.entity.SearchCriteriaService;
import com.belbeno.nexpose.events.domain.NexposeDomainSiloEventAction;
import com.belbeno.nexpose.events.domain.TagEvent;
import com.belbeno.nexpose.site.SiteRepository;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.util.HtmlUtils;

/**
 * Tag operations for the current silo and user. Changes are reported both to the tag listener and
 * as TagEvents on the event bus.
 */
@Service
public class TagService implements ITagService
{
    //
    // Member variables
    //

    private IUserIDProvider m_userIDProvider;
    private UserPrivilegeRepository m_userPrivilegeRepository;
    private TagRepository m_tagRepository;
    private TagAssessmentRepository m_tagAssessmentRepository;
    private AssetGroupRepository m_assetGroupRepository;
    private SearchCriteriaService m_searchCriteriaService;
    private SiteRepository m_siteRepository;
    private ISiloIDProvider m_siloIDProvider;
    private ExecutorService m_taskExecutor;
    private ITagListener m_tagListener;
    private UserRepository m_userRepository;
    private EventBus m_eventBus;

    //
    // Constructors
    //
    
    /**
     * Default constructor.
     */
    public TagService()
    {
    } //constructor


    //
    // Setters -- to be injected via Spring
    //

    /**
     * Sets the tag repository.
     * @param tagRepository The repository.
     */
    public void setTagRepository(TagRepository tagRepository)
    {
        // Each setter rejects null, so a null bean fails at wiring rather than on first use.
        m_tagRepository = Objects.requireNonNull(tagRepository, "The tag repository cannot be null");
    } //setTagRepository


    /**
     * Sets the tag assessment repository.
     * @param tagAssessmentRepository The repository.
     */
    public void setTagAssessmentRepository(TagAssessmentRepository tagAssessmentRepository)
    {
        m_tagAssessmentRepository = Objects.requireNonNull(tagAssessmentRepository, "The tag assessment repository cannot be null");
    } //setTagAssessmentRepository


    /**
     * Sets the asset group repository.
     * @param assetGroupRepository The repository.
     */
    public void setAssetGroupRepository(AssetGroupRepository assetGroupRepository)
    {
        m_assetGroupRepository = Objects.requireNonNull(assetGroupRepository, "The asset group repository cannot be null");
    } //setAssetGroupRepository
    
    
    /**
     * Sets the search criteria service.
     * @param searchCriteriaService The service.
     */
    public void setSearchCriteriaService(SearchCriteriaService searchCriteriaService)
    {
        m_searchCriteriaService = Objects.requireNonNull(searchCriteriaService, "The search criteria service cannot be null");
    } //setSearchCriteriaService


    /**
     * Sets the user privilege repository.
     * @param userPrivilegeRepository The repository.
     */
    public void setUserPrivilegeRepository(UserPrivilegeRepository userPrivilegeRepository)
    {
        m_userPrivilegeRepository = Objects.requireNonNull(userPrivilegeRepository, "The user privilege repository cannot be null");
    } //setUserPrivilegeRepository

    
    /**
     * Sets the user repository
     * @param userRepository The user repository.
     */
    public void setUserRepository(UserRepository userRepository)
    {
        m_userRepository = Objects.requireNonNull(userRepository, "The user repository cannot be null");
    } //setUserRepository

    
    /**
     * Sets the user ID provider.
     * @param userIDProvider The user ID provider.
     */
    public void setUserIDProvider(IUserIDProvider userIDProvider)
    {
        m_userIDProvider = Objects.requireNonNull(userIDProvider, "The user id provider cannot be null");
    } //setUserIDProvider


    /**
     * Sets the site repository.
     * @param siteRepository The repository.
     */
    public void setSiteRepository(SiteRepository siteRepository)
    {
        m_siteRepository = Objects.requireNonNull(siteRepository, "The site repository cannot be null");
    } //setSiteRepository


    /**
     * Sets the task executor.
     * @param taskExecutor The executor.
     */
    public void setTaskExecutor(ExecutorService taskExecutor)
    {
        m_taskExecutor = Objects.requireNonNull(taskExecutor, "The task executor cannot be null");
    } //setTaskExecutor
    
    
    /**
     * Sets the tag listener.
     * @param tagListener The tag listener.
     */
    public void setTagListener(ITagListener tagListener)
    {
        m_tagListener = Objects.requireNonNull(tagListener, "The tag listener cannot be null");
    } //setTagListener


    /**
     * Sets the silo ID provider.
     * @param siloIDProvider The silo provider.
     */
    public void setSiloIDProvider(ISiloIDProvider siloIDProvider)
    {
        m_siloIDProvider = Objects.requireNonNull(siloIDProvider, "The silo ID provider cannot be null");
    } //setSiloIDProvider
    

    /**
     * Set the event bus
     * @param eventBus The event bus.
     */
    public void setEventBus(EventBus eventBus)
    {
        m_eventBus = Objects.requireNonNull(eventBus, "The event bus cannot be null");
    } //setEventBus


    //
    // Public methods
    //

    /*
     * (non-Javadoc)
     * @see com.belbeno.nexpose.tags.ITagService#getCriticalityTags()
     */
    @Override
    public List<IdentifiableTag> getCriticalityTags()
    {
        List<IdentifiableTag> result = new ArrayList<IdentifiableTag>(m_tagRepository.getTagsByTypes(Arrays.asList("CRITICALITY")));
        // Arguments are swapped, so the list is ordered by descending risk modifier.
        Collections.sort(result, (f, s) -> s.compareRiskModifier(f));
        return result;
    } //getCriticalityTags


    /*
     * (non-Javadoc)
     * @see com.belbeno.nexpose.tags.ITagService#setTagSearchCriteriaByTagIDs(java.util.List, com.belbeno.nex.domain.search.criteria.SearchCriteria)
     */
    @Override
    @Transactional(rollbackFor = {TagServiceException.class, TagCycleException.class, TagException.class})
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_TAGS)
    public List<IdentifiableTag> setTagSearchCriteriaByTagIDs(List<TagID> tagIDs, SearchCriteria searchCriteria) throws TagServiceException, TagCycleException, TagException
    {
        List<Tag> tags = new ArrayList<Tag>();
        // The tags are copied into a new list, because a List of IdentifiableTag cannot be passed
        // where a List of Tag is expected.
        getTagsByIDs(tagIDs).forEach(tags::add);

        // IDs must match existing criteria, and the listener is notified.
        return setTagSearchCriteria(tags, searchCriteria, false, true);
    }

    /*
     * (non-Javadoc)
     * @see com.belbeno.nexpose.tags.ITagService#setTagSearchCriteria(java.util.List, com.belbeno.nex.domain.search.criteria.SearchCriteria)
     */
    @Override
    @Transactional(rollbackFor = {TagServiceException.class, TagCycleException.class, TagException.class})
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_TAGS)
    public List<IdentifiableTag> setTagSearchCriteria(List<Tag> tags, SearchCriteria searchCriteria) throws TagServiceException, TagCycleException, TagException
    {
        return setTagSearchCriteria(tags, searchCriteria, false, true);
    } //setTagSearchCriteria


    /*
     * (non-Javadoc)
     * @see com.belbeno.nexpose.tags.ITagService#setTagSearchCriteria(java.util.List, com.belbeno.nex.domain.search.criteria.SearchCriteria, boolean, boolean)
     */
    @Override
    @Transactional(rollbackFor = {TagServiceException.class, TagCycleException.class, TagException.class})
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_TAGS)
    public List<IdentifiableTag> setTagSearchCriteria(List<Tag> tags, SearchCriteria searchCriteria, boolean ignoreIDMismatch, boolean notifyListener) throws TagServiceException, TagCycleException, TagException
    {
        // searchCriteria may be null; tags may not.
        Objects.requireNonNull(tags, "The tags param cannot be null");

        List<TagID> tagIDs = new ArrayList<TagID>();
        List<IdentifiableTag> result = new ArrayList<IdentifiableTag>();
        for(Tag tag : tags)
        {
            // A tag without an ID is looked up by name and type, and created if it is missing.
            // Creation rejects criticality tags.
            IdentifiableTag _tag = getOrCreateTag(tag);
            result.add(_tag);
            TagID tagID = _tag.getID();
            tagIDs.add(tagID);
            SearchCriteriaID searchCriteriaID = null;
            // Only identifiable criteria carry an ID. For plain criteria or null, the mismatch
            // check below is skipped.
            if (searchCriteria instanceof IdentifiableSearchCriteria)
                searchCriteriaID = ((IdentifiableSearchCriteria)searchCriteria).getID();

            // Unless mismatches are ignored, the criteria ID must match the one already set on the tag.
            if (searchCriteria != null && searchCriteriaID != null && !ignoreIDMismatch && !Objects.equals(searchCriteriaID, m_tagRepository.getTagSearchCriteriaID(tagID)))
                throw new IllegalArgumentException("The search criteria ID doesn't match the existing one");

            // Validation needs the tag's type, so it runs per tag. Null criteria skip it and are
            // still passed to the repository.
            if( null != searchCriteria )
                searchCriteria.validateTagCriticalityAndCriteria(m_tagRepository.getTagType(tagID));
            
            m_tagRepository.updateTagSearchCriteria(tagID, searchCriteria);
        }

        // Notifications start only after every tag was updated, so a failure midway raises none.
        // Here the listener is called on the current thread, not through the task executor.
        for (TagID id : tagIDs) {
            if (notifyListener)
                m_tagListener.tagUpdated(m_siloIDProvider.getID(), id);
            // The event is posted even when notifyListener is false.
            postTagEvent(NexposeDomainSiloEventAction.UPDATED, id);
        }

        return result;
    } //setTagSearchCriteria


    /**
     * Returns a summary of a risk modifier tag.
     * @param tagID The tag ID to get the summary
     * @throws TagServiceException Thrown if the tagID can't be found.
     * @return The summary in a Java properties object. The caller is responsible
     * to interpret its content.
     */
    @Override
    public Properties getTagSummary(TagID tagID) throws TagServiceException
    {
        // Throws TAG_NOT_FOUND for unknown IDs. The ID used below is the one stored on the found
        // tag.
        tagID = checkValidTagID(tagID).getID();
        return m_tagRepository.getTagSummary(tagID);
    } //getTagSummary


    /*
     * (non-Javadoc)
     * @see com.belbeno.nexpose.tags.ITagService#getTagTypesSummary()
     */
    @Override
    public Map<String, Pair<Integer, BigDecimal>> getTagTypesSummary()
    {
        Map<String, Integer> tagCounts = m_tagRepository.getAssetCountByType();
        Map<String, String> tagTypes = new HashMap<String, String>();
        // Maps each user-statistic key back to its tag type. For example, type "CUSTOM" becomes
        // key "total-risk-tagscore-CUSTOM", the same key updateTagUserStats writes.
        for( String tagType : tagCounts.keySet() )
            tagTypes.put("total-risk-tagscore-"+tagType, tagType);

        List<Map<String, String>> userStats = m_userRepository.getUserStatistics(m_userIDProvider.getID(), tagTypes.keySet());

        Map<String, Pair<Integer, BigDecimal>> summary = new HashMap<String, Pair<Integer, BigDecimal>>();
        for(Map<String, String> userStat : userStats )
        {
            String stat = userStat.get("stat_name");
            String tagScore = userStat.get("stat_val");
            String tagtype = tagTypes.get(stat);
            // stat_val must parse as a decimal. updateTagUserStats stores it with at most two
            // fraction digits.
            summary.put(tagtype, new Pair<Integer, BigDecimal>(tagCounts.get(tagtype), new BigDecimal(tagScore)));
        }
        // Valid types with no stored statistic get a score of 0. Their count is null when the type
        // is absent from tagCounts.
        for( String tagType : Tag.VALID_TYPES )
        {
            // Make sure the summary information is always there.
            if( !summary.containsKey(tagType))
                summary.put(tagType, new Pair<Integer, BigDecimal> (tagCounts.get(tagType), new BigDecimal(0)));
        }

        return summary;
    }

    /*
     * (non-Javadoc)
     * @see com.belbeno.nexpose.tags.ITagService#getTagsWithAssetCount(com.belbeno.nex.system.search.FTSearchCriteria, org.springframework.data.domain.Pageable)
     */
    @Override
    public Page<Pair<IdentifiableTag, Integer>> getTagsWithAssetCount(FTSearchCriteria searchCriteria, Pageable pageable)
    {
        return m_tagRepository.getTagsWithAssetCount(searchCriteria, getPageable(pageable));
    } //getTagsWithAssetCount

    /*
     * (non-Javadoc)
     * @see com.belbeno.nexpose.tags.ITagService#getTagsWithAssetCount(java.util.List, java.util.List, org.springframework.data.domain.Pageable)
     */
    @Override
    public Page<Pair<IdentifiableTag, Integer>> getTagsWithAssetCount(List<String> types, List<TagID> excludeTagIDs, Pageable pageable)
    {
        return m_tagRepository.getTagsWithAssetCount(types, excludeTagIDs, getPageable(pageable));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Page<IdentifiableTag> searchTags(String query, List<String> types)
    {
        // Orders by the character length of tag_name, shortest first. Only the first 100 matches
        // are returned.
        Sort.Order sortByLengthOrder = new Sort.Order(Sort.Direction.ASC, "character_length(tag_name)");
        Sort sortByLengthSort = new Sort(sortByLengthOrder);
        
        // 100 is the max result set size
        return m_tagRepository.searchTagsByName(query, types, new PageRequest(0, 100, sortByLengthSort));
    } //searchTags


    /*
     * (non-Javadoc)
     * @see com.belbeno.nexpose.tags.ITagService#getTags(com.belbeno.nex.nsc.asset.AssetID)
     */
    @Override
    public Collection<IdentifiableTag> getTags(@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID)
    {
        return m_tagRepository.getTagsByAsset(assetID);
    } //getTags


    /*
     * (non-Javadoc)
     * @see com.belbeno.nexpose.tags.ITagService#getTagsForAssetNoAttributes(com.belbeno.nex.nsc.asset.AssetID, org.springframework.data.domain.Pageable)
     */
    @Override
    public Page<IdentifiableTag> getTagsForAssetNoAttributes(@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID, Pageable pageable)
    {
        // The pageable is passed as given; null is not replaced with the all-rows request.
        return m_tagRepository.getTagsByAccessibleAsset(m_userIDProvider.getID(), assetID, pageable);
    } //getTagsForAssetNoAttributes


    /*
     * (non-Javadoc)
     * @see com.belbeno.nexpose.tags.ITagService#getTagsForAsset(com.belbeno.nex.nsc.asset.AssetID, org.springframework.data.domain.Pageable)
     */
    @Override
    public Page<IdentifiableTag> getTagsForAsset(@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID, Pageable pageable)
    {
        return m_tagRepository.getTagsByAccessibleAssetAndTypes(m_userIDProvider.getID(), assetID, null, getPageable(pageable));
    } //getTagsForAsset


    /**
     * Returns the tags for a site ID
     * @param siteID The site ID.
     * @param pageable The page request.
     * @return The page.
     */
    @Override
    public Page<IdentifiableTag> getTagsForSite(SiteID siteID, Pageable pageable)
    {
        UserID userID = m_userIDProvider.getID();
        // siteID carries no @RequiresPrivilege here, so site view access is checked directly.
        if (!m_userPrivilegeRepository.getSitePrivileges(userID, siteID).canViewSite())
            throw new PrivilegeException("The user " + userID + " does not have access to site " + siteID);
        // An empty type list is passed, not null as in getTagsForAsset.
        return m_tagRepository.getTagsByAccessibleSiteAndTypes(userID, siteID, new ArrayList<String>(), getPageable(pageable));
    } //getTagsForSite


    /**
     * Returns the tags for a specific asset group ID
     * @param groupID The group ID to get the tags for
     * @param pageable The page request
     * @return The page.
     */
    @Override
    public Page<IdentifiableTag> getTagsForAssetGroup(@RequiresPrivilege(Privilege.GROUP_VIEW)AssetGroupID groupID, Pageable pageable)
    {
        return m_tagRepository.getTagsByAccessibleAssetGroupAndTypes(m_userIDProvider.getID(), groupID, new ArrayList<String>(), getPageable(pageable));
    } //getTagsForAssetGroup
    
    
    /**
     * Returns the tags for a specific asset group ID
     * @param groupID The group ID to get the tags for
     * @param types The tag types
     * @param pageable The page request
     * @return The page.
     */
    @Override
    public Page<IdentifiableTag> getTagsForAssetGroup(@RequiresPrivilege(Privilege.GROUP_VIEW)AssetGroupID groupID, List<String> types, Pageable pageable)
    {
        return m_tagRepository.getTagsByAccessibleAssetGroupAndTypes(m_userIDProvider.getID(), groupID, types, getPageable(pageable));
    } //getTagsForAssetGroup

    
    /*
     * (non-Javadoc)
     * @see com.belbeno.nexpose.tags.ITagService#addTagToAssets(com.belbeno.nex.domain.tag.Tag, java.util.List)
     */
    @Override
    @Transactional(rollbackFor = {TagServiceException.class, TagCycleException.class, TagException.class})
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_TAGS)
    public IdentifiableTag addTagToAssets(Tag tag, @RequiresPrivilege(Privilege.ASSET_VIEW) List<AssetID> assetIDs) throws TagServiceException, TagException, TagCycleException
    {
        Objects.requireNonNull(tag, "tag cannot be null");
        Objects.requireNonNull(assetIDs, "assetIDs cannot be null");
        // A single-entry map, so the returned list holds exactly this tag.
        Map<Tag, List<AssetID>> assetIDMap = new HashMap<>(1);
        assetIDMap.put(tag, assetIDs);
        return addTagToAssets(assetIDMap).get(0);
    } // addTagToAssets

    /*
     * (non-Javadoc)
     * @see com.belbeno.nexpose.tags.ITagService#addTagToAssets(java.util.Map)
     */
    @Override
    @Transactional(rollbackFor = {TagServiceException.class, TagCycleException.class, TagException.class})
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_TAGS)
    public List<IdentifiableTag> addTagToAssets(Map<Tag, List<AssetID>> assetIDMap) throws TagServiceException, TagCycleException, TagException
    {
        Objects.requireNonNull(assetIDMap, "assetIDMap cannot be null");
        // An empty map is rejected, so the single-tag form can always take element 0.
        if (assetIDMap.isEmpty())
            throw new IllegalArgumentException("assetIDMap cannot be empty");

        Set<Tag> updatedTags = new HashSet<>();
        Set<AssetID> totalAssetIDs = new HashSet<AssetID>();
        List<IdentifiableTag> result = new ArrayList<IdentifiableTag>();
        Map<TagID, List<AssetID>> actualAssetIDMap = new HashMap<>();
        Map<Tag, TagID> tagIDMap = new HashMap<>();

        // Iteration follows HashMap order, so with several tags the result list need not follow
        // the caller's order. Tags that compare equal share one map entry.
        for (Tag tag : assetIDMap.keySet()) {
            List<AssetID> assetIDs = assetIDMap.get(tag);
            totalAssetIDs.addAll(assetIDs);
            TagID tagID = getOrCreateTagID(tag);
            actualAssetIDMap.put(tagID, assetIDs);
            updatedTags.add(tag);
            result.add(new IdentifiableTag(tagID, tag));
            tagIDMap.put(tag, tagID);
        }

        // One access check covers the union of all assets, so an asset named under several tags is
        // checked once. Tags that did not exist yet have already been created by the loop above.
        if( !m_userPrivilegeRepository.hasAssetAccess(m_userIDProvider.getID().getID(), totalAssetIDs))
            throw new PrivilegeException("User doesn't have view access to some of the asset ID");

        for (Tag tag : assetIDMap.keySet()) {
            // This is done to make sure that when adding tags to an asset, we delete any existing criticality tags for that asset.
            if(m_tagRepository.getTagType(tagIDMap.get(tag)).equals("CRITICALITY")) {
                for(AssetID assetID : actualAssetIDMap.get(tagIDMap.get(tag))) {
                    // A null pageable fetches every criticality tag on the asset.
                    Page<IdentifiableTag> currentCriticTags = m_tagRepository.getTagsByAccessibleAssetAndTypes(m_userIDProvider.getID(), assetID, Arrays.asList("CRITICALITY"), getPageable(null));
                    for(IdentifiableTag criticTag: currentCriticTags.getContent()) {
                        if (criticTag.hasAssetForSource("T", assetID)) {
                            m_tagRepository.removeTagFromAssets(criticTag.getID(), Arrays.asList(assetID));
                            // The removed criticality tag is recorded in the set of updated tags.
                            updatedTags.add(criticTag);
                            tagIDMap.putIfAbsent(criticTag, criticTag.getID());
                        }
                    }
                }
            }
        }

        // The repository returns the tags that were already on one of the assets. Only the first
        // one's name is reported. TagServiceException is in rollbackFor, so the removals above and
        // any tags created above are rolled back.
        Collection<TagID> conflictingTags = m_tagRepository.addTagToAssets(actualAssetIDMap);
        if (!conflictingTags.isEmpty())
            throw new TagServiceException(TagServiceException.ErrorCode.OBJECT_TAGGED_TWICE, "The tag could have been added previously to the asset", m_tagRepository.getTagName(conflictingTags.iterator().next()));

        // Events are raised only after the add succeeded; on a conflict nothing is raised.
        for (Tag tag : updatedTags) {
            triggerTagUpdateEvent(tagIDMap.get(tag));
            postTagEvent(NexposeDomainSiloEventAction.UPDATED, tagIDMap.get(tag));
        }

        return result;
    } //addTagToAssets


    /*
     * (non-Javadoc)
     * @see com.belbeno.nexpose.tags.ITagService#removeTagFromAssets(com.belbeno.nex.nsc.tag.TagID, java.util.List)
     */
    @Override
    @Transactional(rollbackFor = TagServiceException.class)
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_TAGS)
    public void removeTagFromAssets(TagID tagID, @RequiresPrivilege(Privilege.ASSET_VIEW) List<AssetID> assetIDs) throws TagServiceException
    {
        // The type is read before the existence check below. For criticality tags, the affected
        // asset IDs are captured now so the listener can be told which assets lost the tag.
        HashSet<AssetID> criticalityTagAssetIDs = null;

        if( "CRITICALITY".equals(m_tagRepository.getTagType(tagID)))
            criticalityTagAssetIDs = new HashSet<>(assetIDs);

        // False means the tag was not on those assets. The exception triggers a rollback.
        if (!m_tagRepository.removeTagFromAssets(checkValidTagID(tagID).getID(), assetIDs))
            throw new TagServiceException(TagServiceException.ErrorCode.OBJECT_NOT_TAGGED, "The tag association doesnot exist", m_tagRepository.getTagName(tagID));

        if( criticalityTagAssetIDs == null )
            triggerTagUpdateEvent(tagID);
        else
            triggerTagUpdateEvent(tagID, criticalityTagAssetIDs);

        postTagEvent(NexposeDomainSiloEventAction.UPDATED, tagID);
    } //removeTagFromAssets


    /*
     * (non-Javadoc)
     * @see com.belbeno.nexpose.tags.ITagService#addTagToSites(com.belbeno.nex.domain.tag.Tag, java.util.List)
     */
    @Override
    @Transactional(rollbackFor = {TagServiceException.class, TagCycleException.class, TagException.class})
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_TAGS)
    public IdentifiableTag addTagToSites(Tag tag, @RequiresPrivilege(Privilege.SITE_VIEW) List<SiteID> siteIDs) throws TagServiceException, TagException, TagCycleException
    {
        Objects.requireNonNull(tag, "tag cannot be null");
        Objects.requireNonNull(siteIDs, "siteID cannot be null");
        // Creates the tag if it has no ID and no name-and-type match.
        TagID tagID = getOrCreateTagID(tag);
        IdentifiableTag identifiableTag = checkValidTagID(tagID);
        // Starts with the tag being added. Removed criticality tags join it, and equal tags
        // collapse in the set.
        Set<IdentifiableTag> updatedTags = new HashSet<>(Arrays.asList(identifiableTag));

        // This is done to make sure that when adding tags to a site, we delete any existing criticality tags for any assets in that site.
        if(m_tagRepository.getTagType(tagID).equals("CRITICALITY")) {
            for(SiteID siteID : siteIDs) {
                // Unlike the asset path, every criticality tag on the site is removed, whatever
                // its source. This includes the tag being added, which is then re-added below.
                Page<IdentifiableTag> currentCriticTags = m_tagRepository.getTagsByAccessibleSiteAndTypes(m_userIDProvider.getID(), siteID, Arrays.asList("CRITICALITY"), getPageable(null));
                for(IdentifiableTag criticTag: currentCriticTags.getContent()) {
                    m_tagRepository.removeTagFromSites(criticTag.getID(), Arrays.asList(siteID));
                    updatedTags.add(criticTag);
                }
            }
        }

        // False means the tag was already on a site.
        if (!m_tagRepository.addTagToSites(tagID, siteIDs))
            throw new TagServiceException(TagServiceException.ErrorCode.OBJECT_TAGGED_TWICE, "The tag could have been added previously to the site", m_tagRepository.getTagName(tagID));

        // Every tag in the set gets an update notification and event, including the added tag.
        for(IdentifiableTag deletedTagID : updatedTags) {
            triggerTagUpdateEvent(deletedTagID.getID());
            postTagEvent(NexposeDomainSiloEventAction.UPDATED, deletedTagID.getID());
        }

        return identifiableTag;
    } //addTagToSites


    /**
     * Adds tags to a site.
     * @param siteID The site ID
     * @param tagIDs The tag IDs to add to the site
     * @return The site ID.
     */
    @Override
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_TAGS)
    public SiteID addTagsToSite(@RequiresPrivilege(Privilege.SITE_VIEW) SiteID siteID, Set<TagID> tagIDs)
    {
        // Unlike addTagToSites, this raises no listener calls or events and does no criticality
        // cleanup.
        for (TagID tagID : tagIDs)
            m_tagRepository.addTagToSite(tagID, siteID);
        return siteID;
    }

    /*
     * (non-Javadoc)
     * @see com.belbeno.nexpose.tags.ITagService#removeTagFromSites(com.belbeno.nex.nsc.tag.TagID, java.util.List)
     */
    @Override
    @Transactional(rollbackFor=TagServiceException.class)
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_TAGS)
    public void removeTagFromSites(TagID tagID, @RequiresPrivilege(Privilege.SITE_VIEW) List<SiteID> siteIDs) throws TagServiceException
    {

        HashSet<AssetID> criticalityTagAssetIDs = null;

        // The sites' asset IDs are captured before the association is removed, while they are
        // still linked to the tag.
        if( "CRITICALITY".equals(m_tagRepository.getTagType(tagID)))
            criticalityTagAssetIDs = new HashSet<>(m_siteRepository.getAssetIDs(siteIDs));

        if (!m_tagRepository.removeTagFromSites(checkValidTagID(tagID).getID(), siteIDs))
            throw new TagServiceException(TagServiceException.ErrorCode.OBJECT_NOT_TAGGED, "The tag association doesnot exist", m_tagRepository.getTagName(tagID));

        if( criticalityTagAssetIDs == null )
            triggerTagUpdateEvent(tagID);
        else
            triggerTagUpdateEvent(tagID, criticalityTagAssetIDs);

        postTagEvent(NexposeDomainSiloEventAction.UPDATED, tagID);
    } //removeTagFromSites


    /**
     * Removes tags from a site.
     * @param siteID The site ID
     * @param tagIDs The tag IDs to remove from the site
     * @return The site ID.
     */
    @Override
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_TAGS)
    public SiteID removeTagsFromSite(@RequiresPrivilege(Privilege.SITE_VIEW) SiteID siteID, Set<TagID> tagIDs)
    {
        // Unlike removeTagFromSites, this raises no listener calls or events.
        for (TagID tagID : tagIDs)
            m_tagRepository.removeTagFromSite(tagID, siteID);
        return siteID;
    }

    /*
     * (non-Javadoc)
     * @see com.belbeno.nexpose.tags.ITagService#addTagToAssetGroups(com.belbeno.nex.domain.tag.Tag, java.util.List)
     */
    @Override
    @Transactional(rollbackFor = {TagServiceException.class, TagException.class, TagCycleException.class})
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_TAGS)
    public IdentifiableTag addTagToAssetGroups(Tag tag, @RequiresPrivilege(Privilege.GROUP_VIEW) List<AssetGroupID> assetGroupIDs)
            throws TagServiceException, TagException, TagCycleException
    {
        Objects.requireNonNull(tag, "tag cannot be null");
        Objects.requireNonNull(assetGroupIDs, "assetGroupIDs cannot be null");
        TagID tagID = getOrCreateTagID(tag);
        return addTagToAssetGroups(tagID, assetGroupIDs);
    } //addTagToAssetGroups


    /*
     * (non-Javadoc)
     * @see com.belbeno.nexpose.tags.ITagService#addTagToAssetGroups(com.belbeno.nex.nsc.tag.TagID, java.util.List)
     */
    @Override
    @Transactional(rollbackFor = {TagServiceException.class, TagException.class, TagCycleException.class})
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_TAGS)
    public IdentifiableTag addTagToAssetGroups(TagID tagID, @RequiresPrivilege(Privilege.GROUP_VIEW) List<AssetGroupID> assetGroupIDs)
            throws TagServiceException, TagException, TagCycleException
    {
        Objects.requireNonNull(tagID, "tag id cannot be null");
        Objects.requireNonNull(assetGroupIDs, "assetGroupIDs cannot be null");
        IdentifiableTag identifiableTag = checkValidTagID(tagID);
        Set<IdentifiableTag> updatedTags = new HashSet<>(Arrays.asList(identifiableTag));

        final String tagType = m_tagRepository.getTagType(tagID);

        // This is done to make sure that:
        // 1. When adding tags to the asset groups, we delete any existing criticality tags for all
        //    the assets in that asset group.
        // 2. When adding tags to the asset groups, validate the asset group search criteria
        //    against the criticality tag type.
        if(tagType.equals("CRITICALITY")) {
            for(AssetGroupID assetGroupID : assetGroupIDs) {
                // Every criticality tag on the group is removed. This includes the tag being
                // added, which is then re-added below.
                Page<IdentifiableTag> currentCriticTags = m_tagRepository.getTagsByAccessibleAssetGroupAndTypes(m_userIDProvider.getID(), assetGroupID, Arrays.asList("CRITICALITY"), getPageable(null));
                for(IdentifiableTag criticTag : currentCriticTags.getContent()) {
                    m_tagRepository.removeTagFromAssetGroups(criticTag.getID(), Arrays.asList(assetGroupID));
                    updatedTags.add(criticTag);
                }
                // The group's criteria are checked against the criticality type after that group's
                // removals, so a rejection here stops the method before the add.
                final IdentifiableAssetGroup assetGroup =
                        m_assetGroupRepository.getAssetGroup(m_userIDProvider.getID(), assetGroupID);
                if(null != assetGroup.getSearchCriteria())
                    assetGroup.getSearchCriteria().validateTagCriticalityAndCriteria(tagType);
            }
        }

        // False means the tag was already on a group.
        if (!m_tagRepository.addTagToAssetGroups(tagID, assetGroupIDs))
            throw new TagServiceException(TagServiceException.ErrorCode.OBJECT_TAGGED_TWICE, "The tag could have been added previously to the asset group", m_tagRepository.getTagName(tagID));

        // Every tag in the set gets an update notification and event, including the added tag.
        for(IdentifiableTag deletedTagID : updatedTags) {
            triggerTagUpdateEvent(deletedTagID.getID());
            postTagEvent(NexposeDomainSiloEventAction.UPDATED, deletedTagID.getID());
        }

        return identifiableTag;
    } //addTagToAssetGroups


    /*
     * (non-Javadoc)
     * @see com.belbeno.nexpose.tags.ITagService#removeTagFromAssetGroups(com.belbeno.nex.nsc.tag.TagID, java.util.List)
     */
    @Override
    @Transactional(rollbackFor=TagServiceException.class)
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_TAGS)
    public void removeTagFromAssetGroups(TagID tagID, @RequiresPrivilege(Privilege.GROUP_VIEW) List<AssetGroupID> assetGroupIDs)
            throws TagServiceException
    {
        HashSet<AssetID> criticalityTagAssetIDs = null;

        // The groups' asset IDs are captured before the association is removed, so the listener
        // receives the assets that lost the criticality tag.
        if( "CRITICALITY".equals(m_tagRepository.getTagType(tagID)))
            criticalityTagAssetIDs = new HashSet<>(m_assetGroupRepository.getAssetIDs(assetGroupIDs));

        if (!m_tagRepository.removeTagFromAssetGroups(checkValidTagID(tagID).getID(), assetGroupIDs))
            throw new TagServiceException(TagServiceException.ErrorCode.OBJECT_NOT_TAGGED, "The tag association does not exist", m_tagRepository.getTagName(tagID));

        if( criticalityTagAssetIDs == null )
            triggerTagUpdateEvent(tagID);
        else
            triggerTagUpdateEvent(tagID, criticalityTagAssetIDs);

        postTagEvent(NexposeDomainSiloEventAction.UPDATED, tagID);
    } //removeTagFromAssetGroups


    /*
     * (non-Javadoc)
     * @see com.belbeno.nexpose.tags.ITagService#createTag(com.belbeno.nex.domain.tag.Tag)
     */
    @Override
    @Transactional(rollbackFor = {TagCycleException.class, TagServiceException.class, TagException.class})
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_TAGS)
    public IdentifiableTag createTag(Tag tag) throws TagCycleException, TagServiceException, TagException
    {
        Objects.requireNonNull(tag, "The tag parameter cannot be null.");
        // createTags returns one tag per input, in input order.
        return createTags(Arrays.asList(tag)).get(0);
    } //createTag


    /*
     * (non-Javadoc)
     * @see com.belbeno.nexpose.tags.ITagService#createTags(java.util.List)
     */
    @Override
    @Transactional(rollbackFor = {TagCycleException.class, TagServiceException.class, TagException.class})
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_TAGS)
    public List<IdentifiableTag> createTags(List<Tag> tags) throws TagCycleException, TagServiceException, TagException
    {
        // Check input parameters
        Objects.requireNonNull(tags, "The tags parameter cannot be null.");
        // An empty list is rejected.
        if (tags.isEmpty())
            throw new IllegalArgumentException("The tags cannot be empty");

        // Verify the tag doesn't exist yet and fetch the rest
        List<IdentifiableTag> result = new ArrayList<IdentifiableTag>();
        for (Tag tag : tags) {
            // Criticality tags cannot be created here. A criticality Tag without an ID therefore
            // has to match an existing tag by name and type in the get-or-create helpers.
            if (tag.getType().equals("CRITICALITY"))
                throw new TagServiceException(TagServiceException.ErrorCode.CANT_CREATE_CRITICALITY_TAG, "Cannot create the criticality tag.", tag.getName());

            tag.validate();

            if( tag.isBuiltInTag() )
                throw new TagServiceException(TagServiceException.ErrorCode.TAG_IS_BUILTIN, "Cannot create tags with Built-in source.", tag.getName());

            // Check the asset groups for validity
            Set<AssetGroupID> assetGroups = tag.getAssetGroups();
            // A null group set is treated as no groups.
            if (null == assetGroups)
                assetGroups = new HashSet<AssetGroupID>();

            // The return value of getSubTags is unused; only what the call does or throws matters
            // here.
            for (AssetGroupID assetGroupID : assetGroups) {
                IdentifiableAssetGroup assetGroup =
                        m_assetGroupRepository.getAssetGroup(m_userIDProvider.getID(), assetGroupID);
                Objects.requireNonNull(assetGroup, "The asset group cannot be found for tag " + tag.getName());

                if (assetGroup.getSearchCriteria() != null) {
                    for (TagID tagID : m_tagRepository.getTagIDsBySearchCriteria(assetGroup.getSearchCriteria()))
                       m_tagRepository.getSubTags(m_userIDProvider.getID(), tagID);
                }
            }

            // Make sure we have a unique tag name
            TagID tagID = m_tagRepository.createTag(tag);
            // A null ID is treated as a name conflict. The name is HTML-escaped before it goes
            // into the exception.
            if (tagID == null)
                throw new TagServiceException(TagServiceException.ErrorCode.TAG_NAME_CONFLICTS, "Failed to create the tag, there could be name conflict", HtmlUtils.htmlEscape(tag.getName()));
            // The listener runs on the task executor, so it may run before this transaction
            // commits.
            triggerTagCreateEvent(tagID);
            result.add(new IdentifiableTag(tagID, tag));

            postTagEvent(NexposeDomainSiloEventAction.CREATED, tagID);
        }

        return result;
    } //createTags


    /*
     * (non-Javadoc)
     * @see com.belbeno.nexpose.tags.ITagService#updateTag(com.belbeno.nex.domain.tag.IdentifiableTag)
     */
    @Override
    @Transactional(rollbackFor = {TagCycleException.class, TagServiceException.class, TagException.class})
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_TAGS)
    public boolean updateTag(IdentifiableTag tag) throws TagCycleException, TagServiceException, TagException
    {
        Objects.requireNonNull(tag, "The tag parameter cannot be null");

        // Checks the tag validity
        if (tag.getType().equals("CRITICALITY"))
            throw new TagServiceException(TagServiceException.ErrorCode.TAG_IS_BUILTIN, "Updating of criticality tag is not allowed. Please use addTagToAsset() or addTagToGroup() or addTagToSite()", tag.getID());

        // The tag must exist before it is validated or written.
        checkValidTagID(tag.getID());

        tag.validate();

        // Verify the subtags
        if (null != tag.getAssetGroups()) {
            for (AssetGroupID assetGroupID : tag.getAssetGroups()) {
                IdentifiableAssetGroup assetGroup =
                        m_assetGroupRepository.getAssetGroup(m_userIDProvider.getID(), assetGroupID);
                Objects.requireNonNull(assetGroup, "The asset group " + assetGroupID + " cannot be found for tag " + tag.getName());
                if (assetGroup.getSearchCriteria() != null) {
                    for (TagID tagID : m_tagRepository.getTagIDsBySearchCriteria(assetGroup.getSearchCriteria()))
                        m_tagRepository.getSubTags(m_userIDProvider.getID(), tagID);
                }
            }
        }

        // Updates the tag
        boolean result = m_tagRepository.updateTag(tag);
        // Events fire only when the repository reports the update.
        if (result) {
            triggerTagUpdateEvent(tag.getID());

            postTagEvent(NexposeDomainSiloEventAction.UPDATED, tag.getID());
        }
        return result;
    } //updateTag


    /*
     * (non-Javadoc)
     * @see com.belbeno.nexpose.tags.ITagService#removeTag(com.belbeno.nex.nsc.tag.TagID)
     */
    @Override
    @Transactional(rollbackFor=TagServiceException.class)
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_TAGS)
    public void removeTag(TagID tagID) throws TagServiceException
    {
        Objects.requireNonNull(tagID, "The tagID parameter cannot be null");
        // This lookup is scoped to the current user. A tag the user cannot see is reported as not
        // found.
        Tag tag = getTag(tagID);
        if( null == tag )
            throw new TagServiceException(TagServiceException.ErrorCode.TAG_NOT_FOUND, "The tag id " + tagID + " does not exist.", tagID);
        if( tag.isBuiltInTag() )
            throw new TagServiceException(TagServiceException.ErrorCode.TAG_IS_BUILTIN, "The tag id " + tagID + " is built-in.", tagID);

        if (m_tagRepository.deleteTag((IdentifiableTag)tag))
        {
            triggerTagRemoveEvent(tagID);

            postTagEvent(NexposeDomainSiloEventAction.DELETED, tagID);
        }
    } //removeTag


    /**
     * {@inheritDoc}
     */
    @Override
    public Page<IdentifiableTag> getTagsWithAssets(@RequiresPrivilege(Privilege.ASSET_VIEW) List<AssetID> assetIDs,
            List<String> types, Pageable pageable)
    {
        return m_tagRepository.getTagsByAccessibleAssetsAndTypes(m_userIDProvider.getID(), assetIDs, types, getPageable(pageable));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Page<IdentifiableTag> getTagsWithAssets(@RequiresPrivilege(Privilege.ASSET_VIEW) List<AssetID> assetIDs,
            List<String> types)
    {
        return m_tagRepository.getTagsByAccessibleAssetsAndTypes(m_userIDProvider.getID(), assetIDs, types, getPageable(null));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Page<IdentifiableTag> getTags()
    {
        return m_tagRepository.getTagsByRiskOrSourceOrTypes(null, null, null, getPageable(null));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IdentifiableTag> getTagsByIDs(List<TagID> tagIDs)
    {
        return m_tagRepository.getTagsByTagIDs(tagIDs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IdentifiableTag getTagByNameAndType(String name, String type)
    {
        return m_tagRepository.getTagByNameAndType(name, type);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Page<IdentifiableTag> getTags(Pageable pageable)
    {
        return m_tagRepository.getTagsByRiskOrSourceOrTypes(null, null, null, getPageable(pageable));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Page<IdentifiableTag> getTags(Double risk, String source, List<String> types)
    {
        return m_tagRepository.getTagsByRiskOrSourceOrTypes(risk, source, types, getPageable(null));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Page<IdentifiableTag> getTags(Double risk, String source, List<String> types, Pageable pageable)
    {
        return m_tagRepository.getTagsByRiskOrSourceOrTypes(risk, source, types, getPageable(pageable));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Page<IdentifiableTag> getAllDefinedTags(Pageable pageable)
    {
        // The pageable is passed as given; null is not replaced with the all-rows request.
        return m_tagRepository.getTags(pageable);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<AssetID> getAssets(TagID tagID)
    {
        return m_tagRepository.getAssetIDs(com.belbeno.lang.Collections.listOf(tagID));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<AssetID> getAssetsForUser(TagID tagID)
    {
        return m_tagRepository.getAssetIDsForUser(com.belbeno.lang.Collections.listOf(tagID));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Page<IdentifiableTag> getTagsWithAssets(Pageable pageable)
    {
        return m_tagRepository.getTagsByAccessibleAssetsAndTypes(m_userIDProvider.getID(), new ArrayList<AssetID>(), new ArrayList<String>(), getPageable(pageable));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TagID> getTagIDsWithSearchCriteria()
    {
        return m_tagRepository.getTagIDsWithSearchCriteria();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<TagID> getTagIDsWithSearchCriteria(SearchCriteria searchCriteria)
    {
        return m_tagRepository.getTagIDsBySearchCriteria(searchCriteria);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IdentifiableTag getTag(TagID tagID)
    {
        Objects.requireNonNull(tagID, "The tagID parameter cannot be null");
        return m_tagRepository.getTag(m_userIDProvider.getID(), tagID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<AssetID,Collection<String>> getTagAssetSources(TagID tagID, @RequiresPrivilege(Privilege.ASSET_VIEW) Collection<AssetID> assetIDCollection)
    {
        Objects.requireNonNull(tagID, "The tagID parameter cannot be null");
        Objects.requireNonNull(assetIDCollection, "The assetIDs parameter cannot be null");
        return m_tagRepository.getTagAssetSources(tagID, assetIDCollection);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getRiskModifierForAsset(@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID)
    {
        Objects.requireNonNull(assetID, "The assetID parameter cannot be null");
        return m_tagAssessmentRepository.getRiskModifierForAsset(assetID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public Pair<IdentifiableTag, Float> getHighestTagRisk(UserID userID)
    {
        Objects.requireNonNull(userID, "The userID parameter cannot be null");
        return m_tagAssessmentRepository.getHighestTagRisk(userID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public Map<String, Float> getTagTypeRiskscores(UserID userID)
    {
        Objects.requireNonNull(userID, "The userID parameter cannot be null");
        return m_tagAssessmentRepository.getTagTypeRiskScores(userID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public void updateTagUserStats(UserID userID)
    {
        Objects.requireNonNull(userID, "The user ID parameter cannot be null");

        // Keeps at most two fraction digits and drops trailing zeros. For example, 3.14159 becomes
        // "3.14" and 2.0 becomes "2".
        DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        Pair<IdentifiableTag, Float> tag = getHighestTagRisk(userID);

        Map<String, String> stat = new HashMap<>();
        // When the user has no tagged risk, the three highest-risk entries are stored as null
        // values.
        stat.put("highest-risk-tagscore", tag!=null ? df.format(tag.getB()) : null);
        stat.put("highest-risk-tagid", tag!=null ? Integer.toString(tag.getA().getID().getID()) : null);
        stat.put("highest-risk-tagname", tag!=null ? tag.getA().getName() : null);
        // Milliseconds since the epoch at the time of this update.
        stat.put("last-tag-statistics-update", Long.toString(System.currentTimeMillis()));
        for( Map.Entry<String, Float> entry: getTagTypeRiskscores(userID).entrySet() )
            stat.put("total-risk-tagscore-"+entry.getKey(), df.format(entry.getValue()));

        m_userRepository.storeUserStatistic(userID, stat);
    } //updateTagUserStats


    /**
     * Returns the list of tags based on the IDs and the particular search criteria.
     * @param tagIDs The tag IDs to fetch.
     * @return The types and the list of tag IDs. The type is unique.
     */
    @Override
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_TAGS)
    public Pair<Integer, List<IdentifiableTag>> getTagsWithExistingSearchCriteria(List<TagID> tagIDs)
    {
        Objects.requireNonNull(tagIDs, "The tagIDs parameter cannot be null.");
        return m_tagRepository.getTagsWithSearchCriteria(tagIDs);
    } //getTagsWithExistingSearchCriteria


    /**
     * Returns a summary of the riskiest tag.
     * @return The summary with the name/ID/score.
     */
    @Override
    public AssessmentSummaryComparison getRiskiestTagSummary() {
        return m_tagAssessmentRepository.getRiskiestTagSummary();
    }


    /**
     * Returns true if the tag name exists in Tags
     * @param name The name of the tag
     * @param id The id of the tag
     * @return true if name exist in tags, false if not
     */
    @Override
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_TAGS)
    public boolean doesTagNameExist(String name, TagID id) {

        boolean hasMatchingName = false;
        // getTags() returns every tag in one page. The name comparison is case-sensitive. The tag
        // with the given ID is ignored, so a tag keeping its own name does not count; a null id
        // excludes no tag.
        ArrayList<IdentifiableTag> tagList = Lists.newArrayList(getTags().getContent());

        for( IdentifiableTag tag : tagList) {
            if (tag.getName().equals(name) && !Objects.equals(tag.getID(), id))
                hasMatchingName = true;
        }
        return hasMatchingName;
    }


    /**
     * Returns true if the tag type being changed and false otherwise,
     * @param oldType The old type of the tag
     * @param newType The new type of the tag
     * @return true if old type is equal to new tag type, false otherwise.
     */
    @Override
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_TAGS)
    public boolean isTagTypeEqual(String oldType, String newType) {
        // Returns true when the types are equal. oldType must not be null.
        return oldType.equals(newType);
    }


    /**
     * Returns tag with updated color and value if it meets the conditions
     * @param newTag The newTag
     * @param tag The old tag
     * @return The updated tag
     */
    @Override
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_TAGS)
    public Tag updateTagColorAndRiskModifier(Tag newTag, Tag tag) {

        // Color is copied only onto CUSTOM tags, and only when the new color is non-blank.
        if (tag.getType().equals("CUSTOM") && !StringUtils.isBlank(newTag.getColor()))
        {
            tag.setColor(newTag.getColor());
        }

        // The value is copied when the new tag's type, not the old one's, is CRITICALITY. The old
        // tag is modified in place and returned.
        if (newTag.getType().equals("CRITICALITY"))
        {
            tag.setValue(newTag.getValue());
        }
        return tag;
    }

    //
    // Protected methods
    //

    /**
     * Returns the tag ID from a (possibly) tag. If the tag passed in doesn't have
     * an ID, it's created and the ID returned.
     * @param tag The tag to get the ID from
     * @return The tagID
     * @throws TagServiceException Thrown if the tagID is null
     * @throws TagCycleException Thrown if the tag was just created and a cycle is detected
     */
    protected TagID getOrCreateTagID(Tag tag) throws TagServiceException, TagCycleException, TagException
    {
        // A tag that carries an ID must exist; its name and type are not consulted.
        if (tag instanceof IdentifiableTag)
            return checkValidTagID(((IdentifiableTag)tag).getID()).getID();

        // Name plus type identifies an existing tag. Creation goes through createTag, which
        // validates the tag and raises the create events.
        IdentifiableTag existingTag = m_tagRepository.getTagByNameAndType(tag.getName(), tag.getType());
        TagID tagID;
        if (existingTag == null)
            tagID = createTag(tag).getID();
        else
            tagID = existingTag.getID();

        return tagID;
    } //getOrCreateTagID


    /**
     * Returns a tag from a (possibly) tag. If the tag passed in doesn't have
     * an ID, it's created and the new tag returned.
     * @param tag The tag to get the ID from
     * @return The tagID
     * @throws TagServiceException Thrown if the tagID is null
     * @throws TagCycleException Thrown if the tag was just created and a cycle is detected
     */
    protected IdentifiableTag getOrCreateTag(Tag tag) throws TagServiceException, TagCycleException, TagException
    {
        // Same resolution as getOrCreateTagID, but returns the whole tag.
        if (tag instanceof IdentifiableTag)
            return checkValidTagID(((IdentifiableTag)tag).getID());

        IdentifiableTag existingTag = m_tagRepository.getTagByNameAndType(tag.getName(), tag.getType());
        return existingTag == null ? createTag(tag) : existingTag;
    } //getOrCreateTag


    /**
     * Checks the validity of a tag ID and returns the underlying tag to avoid
     * redundant repository access.
     * @param id The tag ID to check.
     * @return The identifiable tag.
     * @throws TagServiceException Thrown if the ID doesn't reference any known tag
     */
    protected IdentifiableTag checkValidTagID(TagID id) throws TagServiceException
    {
        // This lookup takes no user ID, unlike getTag(TagID).
        IdentifiableTag tag = m_tagRepository.getTag(id);
        if (null == tag)
            throw new TagServiceException(TagServiceException.ErrorCode.TAG_NOT_FOUND, "The tag is not found", id);
        return tag;
    } //checkValidTagID


    //
    // Private methods
    //

    /**
     * Triggers a tag creation event if a listener is attached.
     * @param tagID The tag that got created.
     */
    private void triggerTagCreateEvent(final TagID tagID)
    {
        // Kick off a task to trigger the listener in the background
        final SiloID siloID = m_siloIDProvider.getID();
        // The silo ID is read on the calling thread, so the background task runs for the silo that
        // made the change.
        AdminSiloTask task = new AdminSiloTask("tag create listener", siloID, new Callable<Void>() {
            @Override
            public Void call()
            {
                m_tagListener.tagCreated(siloID, tagID);
                return null;
            }
        });
        m_taskExecutor.execute(task);
    } //triggerTagCreateEvent
    
    
    /**
     * Triggers a tag update event if a listener is attached.
     * @param tagID The tag that got updated.
     */
    private void triggerTagUpdateEvent(final TagID tagID)
    {
        // Kick off a task to trigger the listener in the background
        final SiloID siloID = m_siloIDProvider.getID();
        AdminSiloTask task = new AdminSiloTask("tag update listener", siloID, new Callable<Void>() {
            @Override
            public Void call()
            {
                m_tagListener.tagUpdated(siloID, tagID);
                return null;
            }
        });
        m_taskExecutor.execute(task);
    } //triggerTagUpdateEvent


    /**
     * Triggers a tag update event if a listener is attached.
     * @param tagID The tag that got updated.
     * @param dissociatedAssetIDs The asset id from which the tag was dissociated.
     */
    private void triggerTagUpdateEvent(TagID tagID, final Collection<AssetID> dissociatedAssetIDs)
    {
        // Kick off a task to trigger the listener in the background
        final SiloID siloID = m_siloIDProvider.getID();
        // Final copy for capture by the anonymous class. The asset collection is shared with the
        // task, and callers pass a fresh set each time.
        final TagID _tagID = tagID;
        AdminSiloTask task = new AdminSiloTask("tag update listener", siloID, new Callable<Void>() {
            @Override
            public Void call()
            {
                m_tagListener.tagUpdated(siloID, _tagID, dissociatedAssetIDs);
                return null;
            }
        });
        m_taskExecutor.execute(task);
    } //triggerTagUpdateEvent


    /**
     * Triggers a tag removal event if a listener is attached.
     * @param tagID The tag that got updated.
     */
    private void triggerTagRemoveEvent(final TagID tagID)
    {
        // Kick off a task to trigger the listener in the background
        final SiloID siloID = m_siloIDProvider.getID();
        AdminSiloTask task = new AdminSiloTask("tag remove listener", siloID, new Callable<Void>() {
            @Override
            public Void call()
            {
                m_tagListener.tagRemoved(siloID, tagID);
                return null;
            }
        });
        m_taskExecutor.execute(task);
    } //triggerTagRemoveEvent


    /**
     * Metod to assist with pagination. If there is no page request, return the
     * allinclusive request.
     * @param pageable The request.
     * @return The request to use.
     */
    private Pageable getPageable(Pageable pageable)
    {
        // Null becomes one page of Integer.MAX_VALUE rows, in effect every row.
        return pageable == null ? new PageRequest(0, Integer.MAX_VALUE) : pageable;
    }


    /**
     * Create and post TagEvent to event bus
     * @param action The domain event action that happened
     * @param tagID The tagID
     */
    private void postTagEvent(NexposeDomainSiloEventAction action, TagID tagID) {
        // The event carries the silo of the current caller.
        TagEvent event = new TagEvent(m_siloIDProvider.getID(), tagID, action);
        m_eventBus.post(event);
    }

} //TagService
