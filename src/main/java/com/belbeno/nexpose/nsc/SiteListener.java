/*
 * Site listener that, when a site is deleted, asks the tag service to refresh tag user statistics
 * for each user ID in the given list; setTagService must be called first, since m_tagService
 * starts null.
 */
package com.belbeno.nexpose.nsc;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.site.ISiteListener;
import com.belbeno.nexpose.tags.ITagService;

import java.util.List;
import java.util.Objects;

public class SiteListener implements ISiteListener
{
    /**
     * The tag service to use.
     */
    private ITagService m_tagService;

    public void setTagService(ITagService tagService)
    {
        this.m_tagService = Objects.requireNonNull(tagService, "The tag service parameter cannot be null");
    }

    @Override
    public void siteDeleted(SiloID siloID, SiteID siteID, List<Integer> tagIDs, List<Integer> sharedAccount) 
    {
        // Update the tag user stats for each of the given users.
        Objects.requireNonNull(sharedAccount, "The user ids parameter cannot be null");
        // A null list fails fast, an empty list makes no calls, and each entry is wrapped in a
        // UserID before the call.
        for (Integer userID : sharedAccount)
        {
            this.m_tagService.updateTagUserStats(new UserID(userID));
        }

    }

}
