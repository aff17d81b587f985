package com.belbeno.nexpose.site;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.site.SiteID;

import java.util.List;

/**
 * Prescribes interface for a class to be notified of site events.
 */
public interface ISiteListener {
    /**
     * Triggered after a site has been deleted. This may be called
     * from any number of threads. Standard concurrency concerns apply.
     *
     * @param siloID                     the siloID that the site was deleted from
     * @param siteID                     the id of the site being deleted
     * @param assetIDsThatLostPermission the list of asset ids that lost permission.
     * @param outstandingExceptionIDs    a list of vulnerability exceptions that were removed with
     *                                   this site delete (if the exception spanned multiple sites it will not be reported)
     */
    public void siteDeleted(SiloID siloID, SiteID siteID, List<Integer> assetIDsThatLostPermission, List<Integer> outstandingExceptionIDs);
}
