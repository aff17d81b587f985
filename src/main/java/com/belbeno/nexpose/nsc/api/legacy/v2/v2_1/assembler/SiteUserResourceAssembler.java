package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler;

import com.belbeno.nex.system.user.AppUserSummary;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.SiteUserResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Converts the users of a site, or the users that may be granted a site, into SiteUserResources.
 * A null collection gives an empty list; otherwise the list keeps the iteration order.
 */
public class SiteUserResourceAssembler
{
    /**
     * @param siteID the site whose users these are.
     * @param userIDs the IDs of the users.
     */
    public List<SiteUserResource> toResource(Integer siteID, Collection<Integer> userIDs, HttpServletRequest request)
    {
        List<SiteUserResource> resources = new ArrayList<>();
        if (userIDs != null)
        {
            for (Integer userID : userIDs)
            {
                resources.add(new SiteUserResource(userID));
            }
        }
        return resources;
    }

    /**
     * @param users the users of the site.
     * @param siteID the site.
     */
    public List<SiteUserResource> toResource(List<User> users, int siteID, HttpServletRequest request)
    {
        List<SiteUserResource> resources = new ArrayList<>();
        if (users != null)
        {
            for (User user : users)
            {
                resources.add(new SiteUserResource(user.getUserID()));
            }
        }
        return resources;
    }

    /**
     * @param users the users, such as those without access to all sites.
     */
    public List<SiteUserResource> toResource(Collection<AppUserSummary> users, HttpServletRequest request)
    {
        List<SiteUserResource> resources = new ArrayList<>();
        if (users != null)
        {
            for (AppUserSummary user : users)
            {
                resources.add(new SiteUserResource(user.getUserID().getID()));
            }
        }
        return resources;
    }
}
