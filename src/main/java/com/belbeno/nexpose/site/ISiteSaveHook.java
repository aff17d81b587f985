package com.belbeno.nexpose.site;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.site.SiteID;

import java.util.Collection;

/**
 * An object implementing this interface is able to be notified when a site is modified. This may
 * not be a backward compatible form of notification.
 * <p>
 * It would allow for a hook to be implemented such that when a site's risk factor changed it
 * could update an asset group's risk factor...
 */
@Deprecated
public interface ISiteSaveHook {
    /**           
     * This constant is used for {@link #siteSaved} to indicate if something within the site
     * has changed.
     */
    public static final int CHANGED_NAME = 1 << 0;

    /**
     * This constant is used for {@link #siteSaved} to indicate if something within the site
     * has changed.
     */
    public static final int CHANGED_DESC = 1 << 1;

    /**
     * This constant is used for {@link #siteSaved} to indicate if something within the site
     * has changed.
     */
    public static final int CHANGED_RISKFACTOR = 1 << 2;

    /**
     * This constant is used for {@link #siteSaved} to indicate if something within the site
     * has changed.
     */
    public static final int CHANGED_DEVICES = 1 << 3;

    /**
     * This constant is used for {@link #siteSaved} to indicate if something within the site
     * has changed.
     */
    public static final int CHANGED_ALERTS = 1 << 4;

    /**
     * This constant is used for {@link #siteSaved} to indicate if something within the site
     * has changed.
     */
    public static final int CHANGED_CREDS = 1 << 5;

    /**
     * This constant is used for {@link #siteSaved} to indicate if something within the site
     * has changed.
     */
    public static final int CHANGED_SCANTEMPLATE = 1 << 6;

    /**
     * This constant is used for {@link #siteSaved} to indicate if something within the site
     * has changed.
     */
    public static final int CHANGED_SCANENGINE = 1 << 7;

    /**
     * This constant is used for {@link #siteSaved} to indicate if something within the site
     * has changed.
     */
    public static final int CHANGED_SCANTRIGGER = 1 << 8;

    /**
     * This constant is used for {@link #siteSaved} to indicate if something within the site
     * has changed.
     */
    public static final int CHANGED_SCHEDULE = 1 << 9;

    /**
     * This constant is used for {@link #siteSaved} to indicate if something within the site
     * has changed.
     */
    public static final int CHANGED_USERS = 1 << 10;

    /**
     * This constant is used for {@link #siteSaved} to indicate if something within the site
     * has changed.
     */
    public static final int CHANGED_WEBCONFIGS = 1 << 11;

    /**
     * This method will be called after a site has been saved. Implementors may want to
     * check for equality between the old and new configs or the various flags to see
     * if there is any need for you to do anything. This may be called
     * from any number of threads. The usual concurrency concerns hold for your implementation.
     * <p>
     * This is notification and in no way an execution point for the actual save.
     *
     * @param siloId    silo id
     * @param oldConfig old configuration
     * @param newConfig new configuration
     * @param flags     the site changed flags {@link #CHANGED_ALERTS} {@link #CHANGED_NAME} ...
     */
    public void siteSaved(SiloID siloId, SiteConfig oldConfig, SiteConfig newConfig, int flags);

    /**
     * This method will be called after multiple sites have been saved. It is simliar to {@link #siteSaved(SiloID, SiteConfig, SiteConfig, int)}
     * with the exception that I intend to be a bit more opaque with the notification and the actual changes it could be useful also to have
     * a full list of all the sites that have been changed.
     *
     * @param siloId    silo id
     * @param siteIDs   set of sites which have changed
     * @param flags     the site changed flags {@link #CHANGED_ALERTS} {@link #CHANGED_NAME} ...
     */    
    public void multipleSitesSaved(SiloID siloId, Collection<SiteID> siteIDs, int flags);    
    
}
