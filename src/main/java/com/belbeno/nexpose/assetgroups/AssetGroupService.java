/*
 * Coordinates asset groups: it delegates reads to the asset group, assessment and tag
 * repositories, and runs the write workflows for creating, updating, copying and removing groups.
 * Each write checks the acting user's global privileges, persists through the repository, and
 * adjusts user access, tags and vulnerability exceptions. It then publishes domain events on the
 * event bus, queues an asset-collection event or refreshes group synopses and risk, and hands a
 * SiloTask to the executor so the listener is notified off the calling thread. Site scan-target
 * methods replace a site's included or excluded group list by deleting the existing targets and
 * creating the requested ones. Collaborators arrive through setters, and the acting user comes
 * from the request user provider.
 */
package com.belbeno.nexpose.assetgroups;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.logging.LogContext;
import com.belbeno.logging.LogMessageBuilder;
import com.belbeno.model.identity.typesafe.TypeSafeID;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.SiloTask;
import com.belbeno.multitenant.user.SystemUserID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.asset.AssetRepository;
import com.belbeno.nex.domain.asset.group.AssetGroup;
import com.belbeno.nex.domain.asset.group.AssetGroupRepository;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.domain.search.criteria.IdentifiableSearchCriteria;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.SearchCriteriaID;
import com.belbeno.nex.domain.search.criteria.SearchCriteriaRepository;
import com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator;
import com.belbeno.nex.domain.search.criteria.metadata.IMetaData;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.TagCycleException;
import com.belbeno.nex.domain.tag.TagException;
import com.belbeno.nex.domain.tag.TagRepository;
import com.belbeno.nex.domain.vulnerability.exception.InvalidVulnerabilityException;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityException;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityExceptionAction;
import com.belbeno.nex.nsc.assessment.IdentifiableAssetCollection;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.report.ReportRepository;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nex.nsc.user.UserRepository;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.rbac.privilege.GlobalPrivileges;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.repo.types.Duration;
import com.belbeno.nex.system.search.FTSearchCriteria;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nexpose.Constants;
import com.belbeno.nexpose.assessments.AssessmentSummaryComparison;
import com.belbeno.nexpose.assetgroups.services.AssetCollectionEventType;
import com.belbeno.nexpose.assetgroups.services.AssetGroupServiceException;
import com.belbeno.nexpose.assetgroups.services.DynamicAssetGroupEvent;
import com.belbeno.nexpose.assetgroups.services.StaticAssetCollectionEvent;
import com.belbeno.nexpose.assets.AssetAssessment;
import com.belbeno.nexpose.events.domain.AssetEvent;
import com.belbeno.nexpose.events.domain.AssetGroupEvent;
import com.belbeno.nexpose.events.domain.NexposeDomainSiloEventAction;
import com.belbeno.nexpose.events.domain.TagEvent;
import com.belbeno.nexpose.oem.IOEMConfigProvider;
import com.belbeno.nexpose.risk.RiskService;
import com.belbeno.nexpose.site.AggregateAssessment;
import com.belbeno.nexpose.tags.ITagService;
import com.belbeno.nexpose.tags.TagServiceException;
import com.belbeno.nexpose.vulnexception.AssetGroupCriteriaVulnerabilityExceptionValidator;
import com.belbeno.nexpose.vulnexception.AssetGroupVulnerabilityExceptionException;
import com.belbeno.nexpose.vulnexception.VulnerabilityExceptionService;
import com.belbeno.nexpose.vulnexception.VulnerabilityExceptionServiceException;
import com.belbeno.validation.Validation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose collaborators are injected through the setters near the end of the class,
 * so it cannot be used until they are set. Transactional writes name AssetGroupServiceException in
 * rollbackFor, so throwing it after a repository write undoes that write.
 */
@Service
public class AssetGroupService implements IAssetGroupService
{
    private ReportRepository m_reportRepository;
    private RiskService m_riskService;
    private AssetGroupRepository m_assetGroupRepository;
    private AssetGroupAssessmentRepository m_assetGroupAssessmentRepository;
    private AssetRepository m_assetRepository;
    /**
     * Receives the UPDATE_CRITICALITY_TAG collection events queued after a group is created or
     * removed; its setter does not reject null, so it must be set before those paths run.
     */
    private AssetGroupUpdateManager m_assetGroupUpdateManager;
    private IOEMConfigProvider m_oemConfigProvider;
    private SearchCriteriaRepository m_searchCriteriaRepository;
    /**
     * Told about creates, updates and removals only from SiloTasks run on the task executor, never
     * directly on the request thread.
     */
    private IAssetGroupListener m_assetGroupListener;
    /**
     * Supplies the silo ID attached to every event posted and every SiloTask built here.
     */
    private ISiloIDProvider m_siloIDProvider;
    /**
     * Identifies the acting user for privilege checks and user-scoped queries; most methods
     * dereference getUser() directly, and only createAssetGroup checks it for null.
     */
    private IRequestUserProvider m_requestUserProvider;
    private UserPrivilegeRepository m_userPrivilegeRepository;
    private UserRepository m_userRepository;
    private TagRepository m_tagRepository;
    private ITagService m_tagService;
    /**
     * Runs the listener notifications; tasks are submitted before the surrounding transactional
     * method returns, and exceptions thrown inside them do not reach the caller.
     */
    private ExecutorService m_taskExecutor;
    /**
     * Carries AssetGroupEvent, TagEvent and AssetEvent posts; its setter accepts null, and every
     * create, update and remove path posts to it, so it must be set first.
     */
    private EventBus m_eventBus;
    /**
     * Passed unchanged as the second argument of the aggregate assessment query in
     * getAssetGroupAggregateAssessment.
     */
    private static final int MAX_GROUPS = 44;
    private VulnerabilityExceptionService m_vulnerabilityExceptionService;

    @Override
    public Collection<AssetGroupID> getAssetGroupIDs()
    {
        return m_assetGroupRepository.getAssetGroupIDs();
    }

    @Override
    public Collection<AssetGroupID> getDynamicAssetGroupIDs()
    {
        return m_assetGroupRepository.getDynamicAssetGroupIDs();
    }

    @Override
    public Collection<AssetGroupID> getDynamicAssetGroupIDs(boolean includeRC, IMetaData... expectedMetadata)
    {
        return m_assetGroupRepository.getDynamicAssetGroupIDs(includeRC, expectedMetadata);
    }

    @Override
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public Collection<AssetGroupID> getAssetGroupIDs(Collection<IMetaData> expectedMetadata, Collection<CriterionOperator> supportedCriteriaOperators) throws AssetGroupServiceException
    {
        // Rejects a null or empty metadata collection before any query; the operator collection is
        // not checked and goes to the repository as given.
        if (expectedMetadata == null || expectedMetadata.isEmpty())
        {
            throw new IllegalArgumentException("Metadata list cannot be null or empty.");
        }

        return m_assetGroupRepository.getAssetGroupIDs(expectedMetadata, supportedCriteriaOperators);
    }

    @Override
    public Collection<IdentifiableAssetGroup> getAssetGroups() {
        // Scopes the result to the current request user's ID; the false flag is passed through
        // unchanged.
        return m_assetGroupRepository.getAssetGroupsByUserID(m_requestUserProvider.getUser().getID(), false);
    }

    @Override
    public int getReportCountForGroup(@RequiresPrivilege(Privilege.GROUP_VIEW) AssetGroupID assetGroupID)
    {
        // Fails fast with NullPointerException before the repository is reached, after the
        // GROUP_VIEW check declared on the parameter.
        Objects.requireNonNull(assetGroupID, "The asset group ID parameter cannot be null");
        return m_assetGroupRepository.getReportCountForGroup(assetGroupID);
    }

    @Override
    public Set<AssetGroupID> getAssetGroupsWithoutSynopsis(){
        return m_assetGroupRepository.getAssetGroupsWithoutSynopsis();
    }

    @Override
    public Set<AssetGroupID> getAssetGroupsForSite(@RequiresPrivilege(Privilege.SITE_VIEW) SiteID siteID){
        return m_assetGroupRepository.getAssetGroupsForSite(siteID);
    }

    @Override
    public Set<AssetGroupID> getStaticAssetGroupIDs(ScanID scanID)
    {
        return m_assetGroupRepository.getStaticAssetGroupIDs(scanID);
    }

    @Override
    public Set<AssetGroupID> getAssetGroupsForAssets(@RequiresPrivilege(Privilege.ASSET_VIEW) Collection<AssetID> assetIDs)
    {
        return m_assetGroupRepository.getAssetGroupsForAssets(assetIDs);
    }

    public List<AssetID> getAssets(@RequiresPrivilege(Privilege.GROUP_VIEW) AssetGroupID assetGroupID)
    {
        // Membership is looked up for the current request user, not for the group alone.
        return m_assetGroupRepository.getAssets(m_requestUserProvider.getUser().getID(),assetGroupID);
    }

    public List<UserID> getUsers(@RequiresPrivilege(Privilege.GROUP_VIEW) AssetGroupID assetGroupID)
    {
        return m_assetGroupRepository.getUsers(assetGroupID);
    }

    @Transactional
    @Override
    public void insertAssetGroupSynopsis(Set<AssetGroupID> assetGroupIDs)
    {
        // The synopsis rows are inserted first so the risk update that follows works on groups
        // that already have a synopsis; both run in one transaction.
        m_assetGroupRepository.insertAssetGroupSynopsis(assetGroupIDs);
        m_riskService.updateGroupRisk(assetGroupIDs);
    }

    @Override
    public void updateAssetGroupSynopsis(Set<AssetGroupID> assetGroupIDs)
    {
        // Retries up to Constants.MAX_RETRIES times. An attempt succeeds only when the repository
        // reports exactly one updated row per requested group; then group risk is refreshed and
        // the loop ends. Example: for three IDs, an attempt that updates two rows skips the risk
        // update, logs, and tries again at once without sleeping.
        for (int attempt = 0; attempt < Constants.MAX_RETRIES; ++attempt)
        {
            try
            {
                int updatedCount = m_assetGroupRepository.updateAssetGroupSynopsis(assetGroupIDs);
                if (updatedCount == assetGroupIDs.size())
                {
                    m_riskService.updateGroupRisk(assetGroupIDs);
                    break;
                }
            }
            catch (Exception e)
            {
                // An exception is logged and followed by a fixed sleep before the next attempt; an
                // interrupt only ends the sleep early and the loop carries on.
                LoggerConstants.DEFAULT_LOGGER.warn("Failed to update the asset groups, will retry...", e);
                try
                {
                    TimeUnit.MILLISECONDS.sleep(Constants.RETRY_SLEEP_TIME_MILLIS);
                }
                catch (InterruptedException ignored)
                {
                }
            }
            // Logged after every attempt that did not end the loop, whether it failed by exception
            // or by a row-count mismatch.
            LoggerConstants.DEFAULT_LOGGER.info("Retry to update asset group synopses {}, {}", attempt, assetGroupIDs);
        }
        // Runs whether or not an attempt succeeded: each group gets an UPDATED group event, and
        // every tag on that group gets an UPDATED tag event.
        assetGroupIDs.forEach(assetGroupID -> {
            postEvent(m_siloIDProvider.getID(), assetGroupID, NexposeDomainSiloEventAction.UPDATED);
            // A single page of Integer.MAX_VALUE entries fetches all of the group's tags in one
            // call.
            m_tagService.getTagsForAssetGroup(assetGroupID, new PageRequest(0, Integer.MAX_VALUE)).getContent()
                .forEach(tag -> {
                    m_eventBus.post(new TagEvent(m_siloIDProvider.getID(), tag.getID(), NexposeDomainSiloEventAction.UPDATED));
                });
        });
    }

    @Override
    public void recalculateDynamicAssetGroupMembership(IdentifiableAssetGroup dynamicAssetGroup)
    {
        // Membership is recomputed before the synopsis refresh so the synopsis, risk and events
        // reflect the new members.
        m_assetGroupRepository.refreshDynamicAssetGroup(dynamicAssetGroup);
        updateAssetGroupSynopsis(Collections.singleton(dynamicAssetGroup.getID()));
    }

    @Override
    @Transactional(rollbackFor = AssetGroupServiceException.class)
    public boolean removeAssetGroup(AssetGroupID id) throws AssetGroupServiceException
    {
        Objects.requireNonNull(id, "The asset group ID parameter cannot be null");

        // The group is loaded without user scoping, so removal is not limited to groups the caller
        // can see through the user-scoped lookup.
        IdentifiableAssetGroup assetGroup = m_assetGroupRepository.getAssetGroup(id);

        // Non-system users missing from the loaded group are added to the in-memory group object,
        // which is the object handed to the listener after deletion; when the group's user set is
        // null this merge is skipped.
        Set<UserID> nonSystemUserIDs = m_assetGroupRepository.getNonSystemUsersForGroup(id);
        Set<UserID> currentUserIDs = assetGroup.getUsers();

        // Add all non-system user IDs to the current user ID set if they are not already
        // members of the set
        if (null != currentUserIDs)
        {
            for (UserID nonSystemUserID : nonSystemUserIDs)
            {
                if (!currentUserIDs.contains(nonSystemUserID))
                {
                    assetGroup.addUser(nonSystemUserID);
                }
            }
        }

        // A dynamic group needs GLOBAL_MANAGE_DYNAMIC_GROUPS and a static one
        // GLOBAL_MANAGE_STATIC_GROUPS; these checks run before any repository write in this
        // method.
        UserID currentUserID = m_requestUserProvider.getUser().getID();
        if (assetGroup.isDynamic())
        {
            if (!m_userPrivilegeRepository.hasGlobalPrivilege(currentUserID.getID(), Privilege.GLOBAL_MANAGE_DYNAMIC_GROUPS))
            {
                throw new AssetGroupServiceException("The user does not have permission to remove dynamic asset groups");
            }
        }
        else
        {
            if (!m_userPrivilegeRepository.hasGlobalPrivilege(currentUserID.getID(), Privilege.GLOBAL_MANAGE_STATIC_GROUPS))
            {
                throw new AssetGroupServiceException("The user does not have permission to remove static asset groups");
            }
        }
        // Every CRITICALITY tag the current user can see on this group is detached from it first,
        // one untag call per tag, fetched as one unbounded page.
        PageRequest page = new PageRequest(0, Integer.MAX_VALUE);
        List<String> criticalityTypes = Arrays.asList("CRITICALITY");
        Page<IdentifiableTag> tagsByTypes = m_tagRepository.getTagsByAccessibleAssetGroupAndTypes(m_requestUserProvider.getUser().getID(), id,
                criticalityTypes, page);
        Collection<TagID> tagsChanged = new HashSet<>();
        for (IdentifiableTag tag : tagsByTypes)
        {
            m_tagRepository.untagAssetGroups(tag.getID(), ImmutableList.of(id));
            tagsChanged.add(tag.getID());
        }

        // Delete the vulnerability exceptions if they exist
        try
        {
            // Exception removal failures are logged with the group in the log context and rethrown
            // as AssetGroupServiceException, which rolls back the untagging done above.
            m_vulnerabilityExceptionService.removeAssetGroupVulnExceptions(id);
        }
        catch (VulnerabilityExceptionServiceException | InvalidVulnerabilityException e)
        {
            LoggerConstants.DEFAULT_LOGGER.error(LogMessageBuilder.log("Deleting the vulnerability exceptions on the asset group has failed").with(LogContext.context(id)));
            throw new AssetGroupServiceException("Deleting the vulnerability exceptions on the asset group has failed [Group ID = " + id + "]");
        }

        SiloID siloID = m_siloIDProvider.getID();

        // now that the tag is removed from the group, remove it from the assets

        Set<AssetID> assetIds = m_assetGroupRepository.getAssetIDs(ImmutableList.of(id));

        // A dynamic group gets a DynamicAssetGroupEvent, which can be held in this variable
        // because it is a StaticAssetCollectionEvent subtype; unlike the create path, the static
        // event here carries no group ID.
        StaticAssetCollectionEvent event;
        if (assetGroup.isDynamic())
        {
            event = new DynamicAssetGroupEvent(siloID, AssetCollectionEventType.UPDATE_CRITICALITY_TAG, assetIds);
        }
        else
        {
            event = new StaticAssetCollectionEvent(siloID, AssetCollectionEventType.UPDATE_CRITICALITY_TAG, assetIds);
        }
        m_assetGroupUpdateManager.addAssetGroupEvent(event);

        // Each former member gets its own UPDATED asset event with a null second argument, posted
        // synchronously before the group is deleted.
        assetIds.forEach(assetID -> {
            m_eventBus.post(new AssetEvent(siloID, null, assetID, NexposeDomainSiloEventAction.UPDATED));
        });


        // The repository result is what the caller receives; the report cleanup, listener task and
        // DELETED event run whatever its value.
        boolean result = m_assetGroupRepository.removeAssetGroup(id);

        m_reportRepository.removeNoPermissionAssetsFromReport();

        // notify the listener of the removal asynchronously
        SiloTask task = new SiloTask("update asset group", siloID,
            SystemUserID.SYSTEM_USER_ID,
            new Callable<Void>()
            {
                @Override
                public Void call()
                {
                    m_assetGroupListener.assetGroupRemoved(siloID, assetGroup);
                    return null;
                }
            });
        m_taskExecutor.execute(task);
        // The DELETED event is posted on the calling thread right after the listener task is
        // submitted, so subscribers may see it before the listener has run.
        postEvent(m_siloIDProvider.getID(), assetGroup.getID(), NexposeDomainSiloEventAction.DELETED);
        return result;
    }

    @Override
    public SearchCriteriaID getSearchCriteriaID(@RequiresPrivilege(Privilege.GROUP_VIEW) AssetGroupID id)
    {
        // Returns null when the group is missing, has no criteria, or has criteria that are not
        // IdentifiableSearchCriteria; only the last case carries an ID.
        AssetGroup existingGroup = m_assetGroupRepository.getAssetGroup(id);
        boolean identifiableSearchCriteria = null != existingGroup &&
                null != existingGroup.getSearchCriteria() &&
                existingGroup.getSearchCriteria() instanceof IdentifiableSearchCriteria;

        return identifiableSearchCriteria ? ((IdentifiableSearchCriteria) existingGroup.getSearchCriteria()).getID() : null;
    }

    @Override
    @Transactional(rollbackFor = {AssetGroupServiceException.class, AssetGroupVulnerabilityExceptionException.class})
    public boolean updateAssetGroup(IdentifiableAssetGroup assetGroup, int ignoreForVersion) throws AssetGroupServiceException
    {
        Objects.requireNonNull(assetGroup, "The asset group parameter cannot be null");
        AssetGroupID assetGroupID = assetGroup.getID();

        // A null user set from the caller is treated as empty, which the add-users checks below
        // read as "no users requested".
        Set<UserID> users = assetGroup.getUsers();

        if (null == users)
        {
            users = new HashSet<>();
        }

        // The stored group is looked up for the current user, so a group the caller cannot see is
        // reported as not existing.
        IdentifiableAssetGroup existingAssetGroup = m_assetGroupRepository.getAssetGroup(m_requestUserProvider.getUser().getID(), assetGroupID);

        if (existingAssetGroup == null)
        {
            throw new AssetGroupServiceException("The asset group " + assetGroupID + " does not exist.");
        }

        UserID currentUserID = m_requestUserProvider.getUser().getID();
        // Privilege is chosen by the stored group's kind, not by the kind on the incoming object.
        if (existingAssetGroup.isDynamic())
        {
            if (!m_userPrivilegeRepository.hasGlobalPrivilege(currentUserID.getID(), Privilege.GLOBAL_MANAGE_DYNAMIC_GROUPS))
            {
                throw new AssetGroupServiceException("The user does not have permission to update a dynamic asset group");
            }
        }
        else
        {
            if (!m_userPrivilegeRepository.hasGlobalPrivilege(currentUserID.getID(), Privilege.GLOBAL_MANAGE_STATIC_GROUPS))
            {
                throw new AssetGroupServiceException("The user does not have permission to update a static asset group");
            }
        }

        // Null-safe comparison: both null gives false, a null new name with a stored name gives
        // true, otherwise String.equals decides.
        boolean nameChanged = (null == assetGroup.getGroupName() ? (null != existingAssetGroup.getGroupName()) : !assetGroup.getGroupName().equals(existingAssetGroup.getGroupName()));

        boolean descriptionChanged = (null == assetGroup.getDescription() ? (null != existingAssetGroup.getDescription()) : !assetGroup.getDescription()
                .equals(existingAssetGroup.getDescription()));

        // Criteria, assets, users and tags count as changed only when both sides are non-null; a
        // null on either side is read as no change for that field.
        boolean criteriaChanged = null != assetGroup.getSearchCriteria() &&
                null != existingAssetGroup.getSearchCriteria() &&
                !assetGroup.getSearchCriteria().equals(existingAssetGroup.getSearchCriteria());

        boolean assetLengthChanged = null != assetGroup.getAssets() && null != existingAssetGroup.getAssets() && assetGroup.getAssets().size() != existingAssetGroup.getAssets()
                .size();

        boolean assetsChanged = null != assetGroup.getAssets()
                && null != existingAssetGroup.getAssets()
                && !assetGroup.getAssets()
                .equals(existingAssetGroup.getAssets());


        boolean userLengthChanged = null != assetGroup.getUsers() && null != existingAssetGroup.getUsers() && assetGroup.getUsers().size() != existingAssetGroup.getUsers()
                .size();

        boolean usersChanged = null != assetGroup.getUsers() && null != existingAssetGroup.getUsers() && !assetGroup.getUsers().equals(existingAssetGroup.getUsers());

        boolean tagsLengthChanged = null != assetGroup.getTags() && null != existingAssetGroup.getTags() && assetGroup.getTags().size() != existingAssetGroup.getTags().size();

        boolean tagsChanged = null != assetGroup.getTags() && null != existingAssetGroup.getTags() && !assetGroup.getTags().equals(existingAssetGroup.getTags());

        // When nothing differs, no checks, writes or events follow and the method returns false.
        boolean changed = nameChanged ||
                descriptionChanged ||
                criteriaChanged ||
                assetLengthChanged ||
                assetsChanged ||
                userLengthChanged ||
                usersChanged ||
                tagsLengthChanged ||
                tagsChanged;

        boolean updateAssetGroup = false;
        if (changed)
        {
            String name = assetGroup.getGroupName();
            // The name must be unused or already belong to this same group; a match on another ID
            // fails with DUPLICATE_ASSET_GROUP_NAME.
            final AssetGroupID existingAssetGroupID = m_assetGroupRepository.getAssetGroupID(name);
            if (existingAssetGroupID != null && !existingAssetGroupID.equals(assetGroupID))
            {
                throw new AssetGroupServiceException(AssetGroupServiceException.ErrorCode.DUPLICATE_ASSET_GROUP_NAME, "An asset group by the name of " + name + " already exists.", name);
            }

            //If user addition is enabled...
            boolean userCanAddUserToGroup = m_userPrivilegeRepository.hasGlobalPrivilege(m_requestUserProvider.getUser().getUserID(), Privilege.GLOBAL_ADD_USERS_TO_GROUP);
            boolean grantPermission = userCanAddUserToGroup;

            // Without GLOBAL_ADD_USERS_TO_GROUP the request must carry no users at all; any
            // non-empty set is rejected, even one equal to the stored set.
            if (!grantPermission && !users.isEmpty())
            {
                throw new AssetGroupServiceException("Invalid request to add users");
            }

            if (grantPermission && !users.isEmpty())
            {
                // All requested users are checked in one call using their raw IDs; a single user
                // without access rejects the whole update.
                boolean usersHasAccess = m_userRepository.usersHasAccessToGroupObject(users.stream().map(TypeSafeID::getID).collect(Collectors.toList()));
                if (!usersHasAccess)
                {
                    throw new AssetGroupServiceException("Invalid users selected.");
                }
            }

            // IDs of the groups whose synopsis is refreshed after the update
            Set<AssetGroupID> assetGroupIDS = new HashSet<>();
            assetGroupIDS.add(assetGroup.getID());

            // Grant and disable access for requested users who did not have access before
            List<Integer> userIDsThatHaveAccess = new ArrayList<>();
            Set<UserID> previousUserSet = existingAssetGroup.getUsers();
            for (UserID userID : users)
            {
                if (null != previousUserSet && previousUserSet.contains(userID))
                {
                    userIDsThatHaveAccess.add(userID.getID());
                    continue;
                }

                m_assetGroupRepository.addGroupAccess(userID.getID(), assetGroupID);
                m_assetGroupRepository.disableGroupAccess(userID.getID());
            }


            // Stored users missing from the request lose access, except the current user, and only
            // when the caller may add users to groups. Example: stored {A, B, me}, requested {A}:
            // the list holds A, so B is removed and the current user keeps access.
            for (UserID userID : existingAssetGroup.getUsers())
            {

                // The current user never loses access to the group
                if (!currentUserID.getID().equals(userID.getID()))
                {
                    //If new save includes user, don't delete
                    if (!userIDsThatHaveAccess.contains(userID.getID()))
                    {
                        //If global manage users to groups is available to user
                        if (userCanAddUserToGroup)
                        {
                            m_assetGroupRepository.removeGroupAccess(userID.getID(), assetGroupID);
                        }
                    }
                }
            }

            // The flag is copied into a variable that is never reassigned so the anonymous
            // Callable below can capture it; the same applies to criticalityRemoved.
            boolean assetsChangeFlag = false;
            if (assetsChanged)
            {
                assetsChangeFlag = true;
            }
            boolean assetsChangedFlag = assetsChangeFlag;

            // Starts as the full requested tag set and is later reduced to only the tags that must
            // be newly added.
            Set<TagID> tagsToAdd = assetGroup.getTags();

            if (null == tagsToAdd)
            {
                tagsToAdd = new HashSet<>();
            }

            // does it have any criticality tags added to it
            Set<TagID> criticalityTags = assetGroup.getTags("CRITICALITY");

            if (null != criticalityTags && criticalityTags.size() > 0)
            {
                if (criticalityTags.size() > 1)
                {
                    throw new AssetGroupServiceException("AssetGroup can't have more than one Criticality tag");
                }

                if (assetGroup.isDynamic())
                {
                    assetGroup.getSearchCriteria().validateTagCriticalityAndCriteria("CRITICALITY");
                }
            }

            // The returned IDs are discarded; the call is made only so that a TagCycleException
            // from the changed criteria aborts the update.
            if (criteriaChanged)
            {
                try
                {
                    m_assetGroupRepository.getReferencedAssetGroupIDs(assetGroup);
                }
                catch (TagCycleException e1)
                {
                    throw new AssetGroupServiceException(e1);
                }

                // The stored criteria ID is kept and wrapped around the new contents, which are
                // saved and set on the group before the group itself is written; criteria that are
                // not identifiable are not saved here.
                if (null != existingAssetGroup.getSearchCriteria() && existingAssetGroup.getSearchCriteria() instanceof IdentifiableSearchCriteria)
                {
                    // Replace criteria structure and update contents
                    IdentifiableSearchCriteria newCriteria = new IdentifiableSearchCriteria(
                            ((IdentifiableSearchCriteria) existingAssetGroup.getSearchCriteria()).getID(), assetGroup.getSearchCriteria());
                    assetGroup.setSearchCriteria(newCriteria);

                    m_searchCriteriaRepository.updateSearchCriteria(newCriteria);
                }
            }


            // The exceptions are read for the stored group's ID and checked against the incoming
            // group before the repository write below.
            List<VulnerabilityException> vulnerabilityExceptions = m_vulnerabilityExceptionService.getVulnerabilityExceptionsForAssetGroup(existingAssetGroup.getID());
            // if the asset group has exceptions make sure it still validates
            if (!vulnerabilityExceptions.isEmpty())
            {
                VulnerabilityException vulnException = vulnerabilityExceptions.iterator().next();
                AssetGroupCriteriaVulnerabilityExceptionValidator vulnerabilityExceptionValidator = new AssetGroupCriteriaVulnerabilityExceptionValidator();

                Validation validation = vulnerabilityExceptionValidator.validate(assetGroup, vulnException);

                // only the first exception is validated
                validation.enforce();
            }
            // This repository result is the method's return value when something changed.
            updateAssetGroup = m_assetGroupRepository.updateAssetGroup(assetGroup);

            Set<TagID> existingTags = existingAssetGroup.getTags();

            if (null == existingTags)
            {
                existingTags = new HashSet<>();
            }

            // Test if any tags actually changed
            if (!CollectionUtils.isEqualCollection(tagsToAdd, existingTags))
            {
                //must have manage tag privileges
                boolean userCanManageTags = m_userPrivilegeRepository.hasGlobalPrivilege(m_requestUserProvider.getUser().getUserID(), Privilege.GLOBAL_MANAGE_TAGS);
                if (!userCanManageTags)
                {
                    throw new AssetGroupServiceException("Invalid privileges to modify tags to group");
                }
            }

            // criticality tag removed?
            boolean removedCriticality = false;

            // if the existing one had a criticality tag that isn't in the new tags
            if (null != existingAssetGroup.getTagsByType())
            {
                Set<TagID> criticalityTagIDs = existingAssetGroup.getTagsByType().get("CRITICALITY");

                if (null != criticalityTagIDs)
                {
                    for (TagID tagID : criticalityTagIDs)
                    {
                        if (!tagsToAdd.contains(tagID))
                        {
                            removedCriticality = true;
                            break;
                        }
                    }
                }
            }


            boolean criticalityRemoved = removedCriticality;

            // After this, existingTags holds the tags to detach and tagsToAdd the tags to attach.
            // Example: stored {T1, T2}, requested {T2, T3}: T2 is common, T1 is removed and T3 is
            // added.
            Collection<TagID> commonNodes = CollectionUtils.intersection(existingTags, tagsToAdd);
            existingTags.removeAll(commonNodes);
            tagsToAdd.removeAll(commonNodes);

            try
            {
                // Detaching runs before attaching, and the first TagServiceException aborts the
                // loop and rolls back the update.
                for (TagID tagID : existingTags)
                {
                    m_tagService.removeTagFromAssetGroups(tagID, Arrays.asList(assetGroup.getID()));
                }
            }
            catch (TagServiceException e)
            {
                throw new AssetGroupServiceException("Cannot remove the tag from the asset group", e);
            }

            // Each tag is attached on its own; a service, tag or cycle failure on any one aborts
            // and rolls back the whole update.
            for (TagID tagID : tagsToAdd)
            {
                try
                {
                    m_tagService.addTagToAssetGroups(tagID, Arrays.asList(assetGroup.getID()));
                }
                catch (TagServiceException | TagException | TagCycleException e)
                {
                    throw new AssetGroupServiceException("Cannot add tag to the asset group", e);
                }
            }

            // Null asset sets on either side become empty sets so the difference below is defined.
            Set<AssetID> oldAssetIDs = existingAssetGroup.getAssets();
            if (null == oldAssetIDs)
            {
                oldAssetIDs = new HashSet<>();
            }

            Set<AssetID> newAssetIDs = assetGroup.getAssets();
            if (null == newAssetIDs)
            {
                newAssetIDs = new HashSet<>();
            }

            SiloID siloID = m_siloIDProvider.getID();
            if (!newAssetIDs.equals(oldAssetIDs))
            {
                // Guava's Sets.difference is a live view, so immutableCopy snapshots it. Example:
                // old {a1, a2}, new {a2, a3} gives removed {a1} and added {a3}.
                Set<AssetID> removedAssets = Sets.difference(oldAssetIDs, newAssetIDs).immutableCopy();
                Set<AssetID> addedAssets = Sets.difference(newAssetIDs, oldAssetIDs).immutableCopy();
                if (!addedAssets.isEmpty())
                {
                    // Added assets get their exceptions with APPROVE, removed assets with REMOVE;
                    // either call is skipped when its set is empty.
                    m_vulnerabilityExceptionService.updateAssetGroupVulnExceptionsFromAssets(assetGroupID, VulnerabilityExceptionAction.APPROVE, addedAssets);
                }
                if (!removedAssets.isEmpty())
                {
                    m_vulnerabilityExceptionService.updateAssetGroupVulnExceptionsFromAssets(assetGroupID, VulnerabilityExceptionAction.REMOVE, removedAssets);
                }
            }

            // The synopsis refresh also posts an UPDATED group event and tag events for this
            // group, so the post just below is a second UPDATED event for it.
            updateAssetGroupSynopsis(assetGroupIDS);

            postEvent(m_siloIDProvider.getID(), assetGroup.getID(), NexposeDomainSiloEventAction.UPDATED);

            // notify the listener of the update asynchronously
            SiloTask task = new SiloTask("update asset group", m_siloIDProvider.getID(),
                SystemUserID.SYSTEM_USER_ID,
                new Callable<Void>()
                {
                    @Override
                    public Void call()
                    {
                        m_assetGroupListener.assetGroupUpdated(
                            m_siloIDProvider.getID(), existingAssetGroup, assetGroup, assetsChangedFlag, criticalityRemoved);
                        return null;
                    }
                });
            m_taskExecutor.execute(task);
        }
        return updateAssetGroup;
    }

    @Override
    @Transactional(rollbackFor = {AssetGroupServiceException.class, AssetGroupVulnerabilityExceptionException.class})
    public boolean updateAssetGroup(IdentifiableAssetGroup assetGroup) throws AssetGroupServiceException
    {
        // Delegates with 0 as the version argument and repeats the same rollback rules.
        return updateAssetGroup(assetGroup, 0);
    }

    @Override
    @Transactional(rollbackFor = AssetGroupServiceException.class)
    public AssetGroupID createAssetGroup(AssetGroup assetGroup, SearchCriteria criteria) throws AssetGroupServiceException
    {
        // The criteria is run for the current user, and the matching asset IDs replace the group's
        // assets before the normal create path runs.
        Objects.requireNonNull(criteria, "The search criteria parameter cannot be null");

        List<AssetID> assetIDs = m_assetRepository.executeSearchCriteriaForUser(m_requestUserProvider.getUser().getID(), criteria);

        assetGroup.loadAssets(new HashSet<>(assetIDs));

        return createAssetGroup(assetGroup);
    }

    @Override
    @Transactional(rollbackFor = AssetGroupServiceException.class)
    public AssetGroupID createAssetGroup(AssetGroup assetGroup) throws AssetGroupServiceException
    {
        Objects.requireNonNull(assetGroup, "The asset group parameter cannot be null");

        String name = assetGroup.getGroupName();

        // Duplicate names are rejected before any privilege check or write.
        if (m_assetGroupRepository.getAssetGroupID(name) != null)
        {
            throw new AssetGroupServiceException(AssetGroupServiceException.ErrorCode.DUPLICATE_ASSET_GROUP_NAME, "An asset group by the name of " + name + " already exists.", name);
        }

        // Global privileges are loaded once and reused for every check in this method.
        GlobalPrivileges globalPrivileges = m_userPrivilegeRepository.getGlobalPrivileges(m_requestUserProvider.getUser().getUserID());

        if (assetGroup.isDynamic())
        {
            if (!globalPrivileges.hasPrivilege(Privilege.GLOBAL_MANAGE_DYNAMIC_GROUPS))
            {
                throw new AssetGroupServiceException("The user does not have proper privilege to create a dynamic asset group.");
            }
        }
        else
        {
            if (!globalPrivileges.hasPrivilege(Privilege.GLOBAL_MANAGE_STATIC_GROUPS))
            {
                throw new AssetGroupServiceException("The user does not have proper privilege to create a static asset group.");
            }
        }

        // The group is written before the user and tag checks below, so their exceptions rely on
        // rollbackFor to undo this insert.
        AssetGroupID assetGroupID = m_assetGroupRepository.createAssetGroup(assetGroup);

        final IdentifiableAssetGroup identifiableAssetGroup = new IdentifiableAssetGroup(assetGroupID, assetGroup);

        Set<UserID> users = assetGroup.getUsers();

        //Test if the users exist and if the current user can add users...
        boolean addingUsers = (null != users && !users.isEmpty());
        if (addingUsers)
        {
            // Adding any user needs GLOBAL_ADD_USERS_TO_GROUP, and every listed user must pass the
            // group-object access check in one batch.
            boolean userCanAddUserToGroup = globalPrivileges.hasPrivilege(Privilege.GLOBAL_ADD_USERS_TO_GROUP);

            if (!userCanAddUserToGroup)
            {
                throw new AssetGroupServiceException("Invalid privileges to add users to group");
            }

            boolean usersHasAccess = m_userRepository.usersHasAccessToGroupObject(users.stream().map(TypeSafeID::getID).collect(Collectors.toList()));
            if (!usersHasAccess)
            {
                throw new AssetGroupServiceException("Invalid users selected.");
            }
        }
        else
        {
            // If not adding users, add an empty set so the service can add the current user
            // later
            users = new HashSet<>();
        }

        UserID currentUserID = null;
        if (null != m_requestUserProvider.getUser())
        {
            currentUserID = new UserID(m_requestUserProvider.getUser().getUserID());
        }

        // if the current user is not an admin, do not allow it to exclude itself

        if (null != currentUserID && !users.contains(currentUserID))
        {
            if (!globalPrivileges.hasPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE) && !m_userPrivilegeRepository.hasAllAssetGroupsScope(currentUserID))
            {
                users.add(currentUserID);
            }
        }

        // Every user in the final set gets addGroupAccess followed by disableGroupAccess, the same
        // pair used by updates.
        for (UserID user : users)
        {
            m_assetGroupRepository.addGroupAccess(user.getID(), assetGroupID);
            m_assetGroupRepository.disableGroupAccess(user.getID());
        }


        // Tags need GLOBAL_MANAGE_TAGS; each tag is loaded first, and a missing one raises
        // AssetGroupServiceException, which is not in the catch list and propagates unwrapped.
        boolean hasTagsToAdd = (null != assetGroup.getTags() && !assetGroup.getTags().isEmpty());
        if (hasTagsToAdd)
        {
            boolean canAddTagToGroup = globalPrivileges.hasPrivilege(Privilege.GLOBAL_MANAGE_TAGS);
            if (!canAddTagToGroup)
            {
                throw new AssetGroupServiceException("Invalid privileges to add tags to group");
            }

            for (TagID tagID : assetGroup.getTags())
            {
                try
                {
                    IdentifiableTag tagToAddToGroup = m_tagRepository.getTag(tagID);
                    if (null == tagToAddToGroup)
                    {
                        throw new AssetGroupServiceException("Could not find a tag with that id.");
                    }
                    m_tagService.addTagToAssetGroups(tagToAddToGroup, Arrays.asList(assetGroupID));
                }
                catch (TagCycleException | TagServiceException | TagException e)
                {
                    throw new AssetGroupServiceException("Cannot create the tag.", e);
                }
            }
        }

        SiloID siloID = m_siloIDProvider.getID();

        // Listener notification runs as the system user on the executor, with an
        // IdentifiableAssetGroup built from the new ID and the input group.
        SiloTask task = new SiloTask("create asset group listener", siloID,
            SystemUserID.SYSTEM_USER_ID,
            new Callable<Void>()
            {
                @Override
                public Void call()
                {
                    m_assetGroupListener.assetGroupCreated(siloID, identifiableAssetGroup);
                    return null;
                }
            });

        m_taskExecutor.execute(task);
        postEvent(m_siloIDProvider.getID(), assetGroupID, NexposeDomainSiloEventAction.CREATED);

        // Member IDs are read back from the repository after the write; only the static event
        // carries the new group ID.
        StaticAssetCollectionEvent event;
        if (assetGroup.isDynamic())
        {
            event = new DynamicAssetGroupEvent(siloID, AssetCollectionEventType.UPDATE_CRITICALITY_TAG, m_assetGroupRepository.getAssetIDs(ImmutableList.of(assetGroupID)));
        }
        else
        {
            event = new StaticAssetCollectionEvent(siloID, assetGroupID, AssetCollectionEventType.UPDATE_CRITICALITY_TAG, m_assetGroupRepository.getAssetIDs(ImmutableList.of(assetGroupID)));
        }
        m_assetGroupUpdateManager.addAssetGroupEvent(event);

        return assetGroupID;
    }

    @Override
    public Collection<IdentifiableTag> getTags(AssetGroupID assetGroupID)
    {
        Objects.requireNonNull(assetGroupID, "The AssetGroup id cannot be null");
        // A null Pageable is passed through, so paging is left to the tag service.
        return m_tagService.getTagsForAssetGroup(assetGroupID, null).getContent();
    }

    @Override
    public Collection<IdentifiableAssetGroup> getAssetGroups(FTSearchCriteria ftSearchCriteria)
    {
        Objects.requireNonNull(ftSearchCriteria, "The ftSearch cannot be null");
        return m_assetGroupRepository.getAssetGroups(ftSearchCriteria);
    }

    public Page<IdentifiableAssetGroup> getAssetGroups(String searchTerm, Pageable pageable)
    {
        return m_assetGroupRepository.getAssetGroups(searchTerm, pageable);
    }

    @Override
    public IdentifiableAssetGroup getAssetGroup(@RequiresPrivilege(Privilege.GROUP_VIEW) AssetGroupID assetGroupID, boolean policyEnabled)
    {
        // With the policy flag set, the lookup is scoped to the current user; otherwise the group
        // is loaded by ID alone.
        if(policyEnabled)
            return m_assetGroupRepository.getAssetGroup(m_requestUserProvider.getUser().getID(), assetGroupID);
        else
            return m_assetGroupRepository.getAssetGroup(assetGroupID);
    }

    @Override
    public AssetGroup copyAssetGroup(@RequiresPrivilege(Privilege.GROUP_VIEW) AssetGroup group){
        return createAssetGroupCopy(group);
    }

    @Override
    public Page<IdentifiableAssetGroup> getAssetGroupsByTagID(TagID tagID, Pageable pageable)
    {
        return m_assetGroupRepository.getAssetGroupsByTagID(tagID, pageable);
    }

    @Override
    public Collection<IdentifiableAssetGroup> getAssetGroupNotTaggedBy(TagID tagID)
    {
        Objects.requireNonNull(tagID, "The TagID parameter cannot be null.");
        return m_assetGroupRepository.getAssetGroupsNotTaggedBy(tagID);
    }

    @Override
    public List<AssetGroupAssessment> getAssetGroupAssessments(String searchTerm, com.belbeno.nex.system.paging.Page.SortDirection sortDirection, Integer count, @RequiresPrivilege(Privilege.GROUP_VIEW) AssetGroupID... assetGroupIDs)
    {
        return m_assetGroupAssessmentRepository.getAssetGroupAssessments(searchTerm, sortDirection, count, assetGroupIDs);
    }

    @Override
    public Collection<AssetGroupAssessmentTrend> getAssetGroupAssessmentTrends(Duration duration, @RequiresPrivilege(Privilege.GROUP_VIEW) AssetGroupID... assetGroupIDs)
    {
        return m_assetGroupAssessmentRepository.getAssetGroupAssessmentTrends(duration, assetGroupIDs);
    }

    @Override
    public Set<AssetID> getAssetIDs(Collection<AssetGroupID> assetGroupIDS)
    {
        return m_assetGroupRepository.getAssetIDs(assetGroupIDS);
    }

    public AssetGroup createAssetGroupCopy(AssetGroup assetGroup)
    {
        // The suffixed name is passed to the repository, which returns the name actually used, so
        // repeated copies do not collide.
        final String copyName = assetGroup.getGroupName() + " Copy";
        String copyAssetGroupName = m_assetGroupRepository.getAvailableAssetGroupName(copyName);
        SearchCriteria sc = assetGroup.getSearchCriteria();
        // Criteria are saved as a new record and wrapped with the new ID, so the copy does not
        // share the original's criteria.
        if (null != sc)
        {
            sc = new IdentifiableSearchCriteria(m_searchCriteriaRepository.createSearchCriteria(sc), sc);
        }

        // Only an unsaved AssetGroup is built and returned; no group is created here, though the
        // new criteria record is already stored.
        AssetGroup result = new AssetGroup(copyAssetGroupName, sc);
        result.setDescription(assetGroup.getDescription());

        //copy assets
        if (null != assetGroup.getAssets()){
            result.loadAssets(assetGroup.getAssets());
        }

        if (null != assetGroup.getTagsByType()) {
            result.loadTags(assetGroup.getTagsByType());
        }

        //copy users
        if(null != assetGroup.getUsers()) {
            result.loadUsers(assetGroup.getUsers());
        }

        // Synopsis counts and risk score are copied so the copy shows the original's figures
        // before any refresh.
        result.getAssetGroupSynopsis().setNumModerateVulnerabilities(assetGroup.getAssetGroupSynopsis().getNumModerateVulnerabilities());
        result.getAssetGroupSynopsis().setNumCriticalVulnerabilities(assetGroup.getAssetGroupSynopsis().getNumCriticalVulnerabilities());
        result.getAssetGroupSynopsis().setNumSevereVulnerabilities(assetGroup.getAssetGroupSynopsis().getNumSevereVulnerabilities());
        result.getAssetGroupSynopsis().setRiskScore(assetGroup.getAssetGroupSynopsis().getRiskScore());

        return result;
    }

    public void setSiloIDProvider(ISiloIDProvider provider)
    {
        m_siloIDProvider = Objects.requireNonNull(provider, "The silo ID provider cannot be null");
    }

    public void setAssetGroupListener(IAssetGroupListener listener)
    {
        m_assetGroupListener = Objects.requireNonNull(listener, "The asset group listener cannot be null");
    }

    /**
     * Unlike most setters, this one does not reject null; every write path posts to this bus.
     */
    public void setEventBus(EventBus eventBus)
    {
        m_eventBus = eventBus;
    }

    public void setSearchCriteriaRepository(SearchCriteriaRepository repository)
    {
        m_searchCriteriaRepository = Objects.requireNonNull(repository, "The search criteria repository cannot be null");
    }

    public void setRequestUserProvider(IRequestUserProvider provider)
    {
        m_requestUserProvider = Objects.requireNonNull(provider, "The request user provider cannot be null");
    }

    public void setUserPrivilegeRepository(UserPrivilegeRepository repository)
    {
        m_userPrivilegeRepository = Objects.requireNonNull(repository, "The user privilege repository cannot be null");
    }

    public void setUserRepository(UserRepository repository)
    {
        m_userRepository = Objects.requireNonNull(repository, "The user repository cannot be null");
    }

    public void setTaskExecutor(ExecutorService service)
    {
        m_taskExecutor = Objects.requireNonNull(service, "The task executor cannot be null");
    }

    public void setAssetGroupRepository(AssetGroupRepository repository)
    {
        m_assetGroupRepository = Objects.requireNonNull(repository, "The asset group repository cannot be null");
    }

    public void setAssetGroupAssessmentRepository(AssetGroupAssessmentRepository repository)
    {
        m_assetGroupAssessmentRepository = Objects.requireNonNull(repository, "The asset group assessment repository cannot be null");
    }

    public void setAssetRepository(AssetRepository repository)
    {
        m_assetRepository = Objects.requireNonNull(repository, "The asset repository cannot be null");
    }

    public void setTagRepository(TagRepository repository)
    {
        m_tagRepository = Objects.requireNonNull(repository, "The tag repository cannot be null");
    }

    public void setTagService(ITagService service)
    {
        m_tagService = Objects.requireNonNull(service, "The tag service cannot be null");
    }

    public void setRiskService(RiskService service)
    {
        m_riskService = Objects.requireNonNull(service, "The risk service cannot be null");
    }

    public void setReportRepository(ReportRepository repository)
    {
        m_reportRepository = Objects.requireNonNull(repository, "The report repository cannot be null");
    }

    public void setOemConfigProvider(IOEMConfigProvider provider) {
        m_oemConfigProvider = Objects.requireNonNull(provider, "The OEMConfig provider cannot be null");
    }

    public void setAssetGroupUpdateManager(AssetGroupUpdateManager updateManager)
    {
        // Accepts null without a check; the create and remove paths call this manager.
        m_assetGroupUpdateManager = updateManager;
    }

    public void setVulnerabilityExceptionService(VulnerabilityExceptionService vulnerabilityExceptionService)
    {
        m_vulnerabilityExceptionService = Objects.requireNonNull(vulnerabilityExceptionService, "The vulnerability repository cannot be null.");
    }

    @Override
    public Page<IdentifiableAssetCollection<AssetGroupID>> searchAssetGroups(String searchTerm, Pageable pageable)
    {
        return m_assetGroupAssessmentRepository.searchAssetGroups(searchTerm, pageable);
    }

    @Override
    public AssessmentSummaryComparison getAssetGroupAssessmentBaselineComparison(String searchTerm, com.belbeno.nex.system.paging.Page.SortDirection direction, Date baseline, Date monitored){
        return m_assetGroupAssessmentRepository.getAssetGroupAssessmentBaselineComparison(searchTerm, direction, baseline, monitored);
    }

    @Override
    public int getAssetGroupCount() throws AssetGroupServiceException
    {
        // Passed straight through; the declared exception is not raised here.
        return m_assetGroupRepository.getAssetGroupCount();
    }

    @Override
    public Pair<List<IdentifiableAssetGroup>, List<IdentifiableAssetGroup>> getSiteAssetGroupTargets(SiteID siteID)
    {
        Objects.requireNonNull(siteID, "The site id parameter cannnot be null");

        // The site view privilege is checked in code before the repository returns the pair; the A
        // side is used elsewhere here as included groups and the B side as excluded groups.
        UserID user = m_requestUserProvider.getUser().getID();

        // Make sure user can view the site
        if( !m_userPrivilegeRepository.getSitePrivileges(user, siteID).canViewSite() )
        {
            throw new PrivilegeException("User " + user.getID() + " does not have any privileges to site " + siteID.getID());
        }

        return m_assetGroupRepository.getSiteAssetGroupTargets(siteID);
    }

    @Override
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
    public void createAssetGroupScanTargets(@RequiresPrivilege(Privilege.SITE_CONFIGURE_TARGETS) SiteID siteID,
                                            @RequiresPrivilege(Privilege.GROUP_VIEW) List<AssetGroupID> assetGroupIDs,
                                            boolean included)
    {
        // A null argument fails with NullPointerException and an empty list with
        // IllegalArgumentException, both before any write.
        Objects.requireNonNull(siteID,"The site id parameter cannnot be null");
        Objects.requireNonNull(assetGroupIDs,"The asset group ids parameter cannnot be null");

        if (assetGroupIDs.isEmpty()){
            throw new IllegalArgumentException("The asset group list cannot be null or empty.");
        }

        m_assetGroupRepository.createAssetGroupScanTargets(siteID, assetGroupIDs, included);
    }

    @Override
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
    public void removeAssetGroupScanTargets(@RequiresPrivilege(Privilege.SITE_CONFIGURE_TARGETS) SiteID siteID,
                                            @RequiresPrivilege(Privilege.GROUP_VIEW) List<AssetGroupID> assetGroupIDs)
    {
        Objects.requireNonNull(siteID,"The site id parameter cannnot be null");
        Objects.requireNonNull(assetGroupIDs,"The asset group ids parameter cannnot be null");

        if (assetGroupIDs.isEmpty()){
            throw new IllegalArgumentException("The asset group list cannot be null or empty.");
        }

        m_assetGroupRepository.removeAssetGroupScanTargets(siteID, assetGroupIDs);
    }

    @Override
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
    public void removeAllAssetGroupScanTargets(@RequiresPrivilege(Privilege.SITE_CONFIGURE_TARGETS) SiteID siteID)
    {
        Objects.requireNonNull(siteID,"The site id parameter cannnot be null");
        m_assetGroupRepository.removeAllAssetGroupScanTargets(siteID);
    }

    @Override
    public Pair<Double, List<AssetAssessment>> getAssetsAssessment(AssetGroupID assetGroupID, double minimumRiskScore, double maximumRiskScore, int pageNumber, int pageSize)
    {
        // Risk bounds and paging values go to the repository unvalidated.
        return m_assetGroupAssessmentRepository.getAssetsAssessment(assetGroupID, minimumRiskScore, maximumRiskScore, pageNumber, pageSize);
    }

    @Override
    public Pair<Double, List<AggregateAssessment>> getAssetGroupAggregateAssessment(AssetGroupID assetGroupID)
    {
        // Uses the MAX_GROUPS constant as the second argument.
        return m_assetGroupAssessmentRepository.getAssetGroupAggregateAssessment(assetGroupID, MAX_GROUPS);
    }

    @Override
    public List<Pair<SiteID, String>> getSiteIDAndName(@RequiresPrivilege(Privilege.GROUP_VIEW) AssetGroupID assetGroupID)
    {
        return m_assetGroupRepository.getSiteIDAndName(assetGroupID);
    }

    @Override
    public Collection<AssetGroupID> getAssetGroupIDsByUser()
    {
        return m_assetGroupRepository.getAssetGroupIDsByUser();
    }

    @Override
    public Collection<IdentifiableAssetCollection<AssetGroupID>> getAssetGroupNames()
    {
        return m_assetGroupRepository.getAllAssetGroupNames();
    }


    @Override
    public Collection<IdentifiableAssetCollection<AssetGroupID>> getAssetGroupNamesWithPendingOrApprovedException(Set<VulnerabilityID> vulnerabilityIDs)
    {
        return m_assetGroupRepository.getAssetGroupNamesWithPendingOrApprovedException(vulnerabilityIDs);
    }

    @Override
    public Map<AssetGroupID, Boolean> getAssetGroupAccess(Collection<AssetGroupID> requestedAssetGroupIDS)
    {
        return m_assetGroupRepository.getAssetGroupAccessForCurrentUser(requestedAssetGroupIDS);
    }

    @Override
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
    public SiteID updateIncludedAssetGroups(@RequiresPrivilege(Privilege.SITE_CONFIGURE_TARGETS) SiteID siteID, List<AssetGroupID> groupIDs){
        // Reads the site's current included groups; the target pair is fetched a second time for
        // the excluded side used in the overlap check.
        List<AssetGroupID> existingIDs = getSiteAssetGroupTargets(siteID).getA().stream().map(IdentifiableAssetGroup::getID).collect(Collectors.toList());
        List<AssetGroupID> invalidIDs;
        // Requested groups that are already excluded make the request fail. Example: request [g1,
        // g2] with g2 excluded gives an overlap of {g2}.
        Collection overlap = CollectionUtils.intersection(groupIDs,
            getSiteAssetGroupTargets(siteID).getB().stream().map(IdentifiableAssetGroup::getID).collect(Collectors.toList()));
        Collection<AssetGroupID> assetGroups = getAssetGroupIDs();
        // Requested IDs absent from getAssetGroupIDs() are reported as invalid in the same
        // validation, which enforces both rules before any write.
        invalidIDs = groupIDs.stream().filter(ID -> !assetGroups.contains(ID)).collect(Collectors.toList());
        (new Validation(this)).property("groups").value(overlap).isEmpty().withMessage("site.included.asset.groups.overlap", new Object[]{overlap})
            .and().value(invalidIDs).isEmpty().withMessage("site.asset.group.invalid", new Object[]{invalidIDs}).enforce();
        return updateAssetGroups(siteID, groupIDs, existingIDs, true);

    }

    @Override
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
    public SiteID updateExcludedAssetGroups(@RequiresPrivilege(Privilege.SITE_CONFIGURE_TARGETS) SiteID siteID, List<AssetGroupID> groupIDs){
        // Reads the current excluded groups and rejects any requested group that is already
        // included before replacing the list.
        List<AssetGroupID> existingIDs = getSiteAssetGroupTargets(siteID).getB().stream().map(IdentifiableAssetGroup::getID).collect(Collectors.toList());
        Collection overlap = CollectionUtils.intersection(groupIDs,
            getSiteAssetGroupTargets(siteID).getA().stream().map(IdentifiableAssetGroup::getID).collect(Collectors.toList()));
        (new Validation(this)).property("groups").value(overlap).isEmpty().withMessage("site.excluded.asset.groups.overlap", new Object[]{overlap}).enforce();
        return updateAssetGroups(siteID, groupIDs, existingIDs, false);

    }

    /**
     * Replaces a site's target list of one kind by deleting all existing entries and then creating
     * the requested ones. Example: existing [g1, g2], request [g2, g3] removes g1 and g2 and then
     * creates g2 and g3.
     */
    private SiteID updateAssetGroups(SiteID siteID, List<AssetGroupID> groupIDs, List<AssetGroupID> existingIDs, boolean include) {
        if (!existingIDs.isEmpty()) {
            removeAssetGroupScanTargets(siteID, existingIDs, include);
        }
        // createAssetGroupScanTargets throws on an empty list, so this guard lets an empty request
        // simply clear the targets.
        if (!groupIDs.isEmpty()) {
            createAssetGroupScanTargets(siteID, groupIDs, include);
        }
        return siteID;
    }

    @Override
    public void removeAssetGroupScanTargets(SiteID siteID, List<AssetGroupID> groupIDs, boolean include){
        // Unlike the two-argument overload, this one does no null or empty checks and passes the
        // include flag on, limiting removal to that kind of target.
        m_assetGroupRepository.removeAssetGroupScanTargets(siteID, groupIDs, include);
    }

    /**
     * Posted synchronously on the event bus; used for CREATED, UPDATED and DELETED group events.
     */
    private void postEvent(SiloID siloID, AssetGroupID assetGroupID, NexposeDomainSiloEventAction action){
        m_eventBus.post(new AssetGroupEvent(siloID, assetGroupID, action));
    }

}
