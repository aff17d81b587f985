/*
 * On asset deletion, refreshes the stored synopses of the sites and asset groups that held the
 * assets, then recomputes tag statistics for each user with access to any deleted asset. The
 * collaborators are wired through setters before assetsDeleted is called; the site and group
 * services are only used when their ID collection is non-empty. Work runs in a fixed order: sites,
 * then groups, then users.
 */
package com.belbeno.nexpose.nsc;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.user.UserRepository;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nexpose.assetgroups.IAssetGroupService;
import com.belbeno.nexpose.assets.IAssetListener;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.tags.ITagService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Listener for asset deletions that recalculates site and asset group synopses and tag user stats.
  */
public class AssetListener implements IAssetListener
    {

    // Fields
    private IRequestUserProvider m_userProvider;
    private UserRepository m_userRepo;
    private ITagService m_tagService;
    private SiteService m_siteService;
    private IAssetGroupService m_assetGroupService;

    public void setRequestUserProvider(IRequestUserProvider userProvider)
        {
        m_userProvider = Objects.requireNonNull(userProvider, "The user provider cannot be null");
        }

    public void setUserRepository(UserRepository userRepository)
        {
        m_userRepo = Objects.requireNonNull(userRepository, "The user repository cannot be null");
        }

    public void setTagService(ITagService tagService)
        {
        m_tagService = Objects.requireNonNull(tagService, "The tag service parameter cannot be null");
        }

    public void setAssetGroupService(IAssetGroupService assetGroupService)
        {
        m_assetGroupService = assetGroupService;
        }

    public void setSiteService(SiteService siteService)
        {
        m_siteService = siteService;
        }

    /**
     * All three collections must be non-null; any may be empty.
     */
    public void assetsDeleted(Collection<AssetID> assetIDs, Collection<SiteID> affectedSiteIDs, Collection<AssetGroupID> affectedAssetGroupIDs)
        {
        Objects.requireNonNull(assetIDs, "The asset ids cannot be null");
        Objects.requireNonNull(affectedSiteIDs, "The affected site ids cannot be null");
        Objects.requireNonNull(affectedAssetGroupIDs, "The affected asset group ids cannot be null");

        LoggerConstants.DEFAULT_LOGGER.info("Recalculating synopsis for sites {} due to asset delete.", affectedSiteIDs);
        // An empty collection skips the service call; only the log line is written.
        if(!affectedSiteIDs.isEmpty())
            {
            // Copying into a HashSet collapses duplicates, so [s1, s1, s2] is passed as {s1, s2}.
            m_siteService.updateSynopsis(new HashSet<>(affectedSiteIDs));
            }
        LoggerConstants.DEFAULT_LOGGER.info("Recalculating synopsis for groups {} due to asset delete.", affectedAssetGroupIDs);
        if(!affectedAssetGroupIDs.isEmpty())
            {
            // Same duplicate collapsing as for sites, applied to the group IDs.
            m_assetGroupService.updateAssetGroupSynopsis(new HashSet<>(affectedAssetGroupIDs));
            }

        List<Integer> users = new ArrayList<Integer>();
        // getUser() is dereferenced directly, so a request user must be available when this runs.
        users.add(Integer.valueOf(m_userProvider.getUser().getUserID()));

        // A set makes each user update once: a user with access to deleted assets A and B gets a
        // single updateTagUserStats call.
        Set<UserID> affectedUsers = new HashSet<>();
        // grab all users who might have had access to the deleted assets
        for (AssetID assetId : assetIDs)
            {
            // One repository lookup per deleted asset; the user IDs it returns are merged into the
            // set.
            affectedUsers.addAll(m_userRepo.getUsersAccess(assetId));
            }

        for (UserID userId : affectedUsers)
            {
            // update tag stats for each user
            m_tagService.updateTagUserStats(userId);
            }

        }
    }
