package com.belbeno.nexpose.site;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.site.SiteID;

import java.util.List;

/**
 * An object implementing this interface is able to be notified when a site is deleted. This may
 * not be a backward compatible form of notification.
 */
public interface ISiteDeleteHook {
    /**
     * This method will be called after a site has been deleted. This may be called from any number of
     * threads. The usual concurrency concerns hold for your implementation.
     *
     * @param siloID                    the siloID that the site was deleted from
     * @param siteID                    the id of the site being deleted
     * @param assetIdsThatLostPermission the list of asset ids that lost permission.
     * @param outstandingExceptionIds   a list of vulnerability exceptions that were removed with
     *                                  this site delete (if the exception spanned multiple sites it will not be reported)
     */
    public void siteDeleted(SiloID siloID, SiteID siteID,
                            List<Integer> assetIdsThatLostPermission,
                            List<Integer> outstandingExceptionIds);
}
