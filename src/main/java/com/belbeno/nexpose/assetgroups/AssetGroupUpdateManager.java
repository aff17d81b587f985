/*
 * Keeps one asynchronous asset group updater per silo and feeds it events from startup, silo save
 * and delete hooks, and scan lifecycle callbacks. Every setter must run before initialize, because
 * createAssetGroupUpdater copies the current field values into each new updater. initialize builds
 * the silo-to-updater map once, registers hooks that add or drop map entries, and queues a startup
 * event for every existing silo. Each event then passes through addAssetGroupEvent. It looks up
 * the silo's updater, hands it the event, and submits that updater to the shared static thread
 * pool when it is not already updating.
 */
package com.belbeno.nexpose.assetgroups;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.silo.ISiloIDExecutor;
import com.belbeno.nex.system.silo.SiloService;
import com.belbeno.nexpose.admin.AdministrationService;
import com.belbeno.nexpose.assetgroups.services.AssetCollectionDelayUpdater;
import com.belbeno.nexpose.assetgroups.services.AssetCollectionEventType;
import com.belbeno.nexpose.assetgroups.services.DynamicAssetGroupEvent;
import com.belbeno.nexpose.assetgroups.services.IAssetCollectionEvent;
import com.belbeno.nexpose.assetgroups.services.IAssetGroupUpdater;
import com.belbeno.nexpose.assetgroups.services.StaticAssetCollectionEvent;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.risk.RiskService;
import com.belbeno.nexpose.scan.ISiloScanContext;
import com.belbeno.nexpose.scan.ISiloScanHook;
import com.belbeno.nexpose.tags.ITagService;
import com.belbeno.nexpose.user.UserService;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A wrapper for accessing and managing instances of {@link IAssetGroupUpdater}. An updater is created for
 * each silo so the groups can be updated asynchronously.
 *
 * @see IAssetGroupUpdater
 */
public class AssetGroupUpdateManager implements ISiloScanHook {
    /**
     * Thread pool used for updating asset groups in parallel
     */
    private static ExecutorService ms_cachedPool = Executors.newCachedThreadPool ();

    /**
     * Null until initialize runs, and every scan callback and addAssetGroupEvent treat that null
     * as the not-initialized signal. Once created it is a ConcurrentHashMap, so the silo hooks,
     * initialize and event producers can read and write entries without extra locking.
     */
    private Map<SiloID, IAssetGroupUpdater> m_dagUpdaters;

    private UserService m_userService;

    private ITagService m_tagService;

    private RiskService m_riskService;

    private AdministrationService m_administrationService;

    private IAssetGroupService m_assetGroupService;

    private DynamicAssetCollectionUpdater m_dynamicAssetCollectionUpdater;

    private SiloService m_siloService;

    public void setAdministrationService (AdministrationService administrationService) {
        this.m_administrationService =
            Objects.requireNonNull (administrationService, "The administrationService cannot be null");
    }

    public void setAssetGroupService (IAssetGroupService assetGroupService) {
        this.m_assetGroupService = Objects.requireNonNull (assetGroupService, "The asset group service cannot be null");
    }

    public void setSiloService (SiloService siloService) {
        this.m_siloService = Objects.requireNonNull (siloService, "The siloService cannot be null");
    }

    public void setDynamicAssetCollectionUpdater (DynamicAssetCollectionUpdater dynamicAssetCollectionUpdater) {
        this.m_dynamicAssetCollectionUpdater =
            Objects.requireNonNull (dynamicAssetCollectionUpdater, "The dynamicAssetCollectionUpdater cannot be null");
    }

    /**
     * Sets the tag service
     *
     * @param tagService the tag service
     */
    public void setTagService (ITagService tagService) {
        this.m_tagService = Objects.requireNonNull (tagService, "The tagService parameter cannot be null");
    }

    /**
     * Sets the m_userService
     *
     * @param userService The user service
     */
    public void setUserService (UserService userService) {
        this.m_userService = Objects.requireNonNull (userService, "The user service parameter cannot be null");
    }

    public void setRiskService (RiskService riskService) {
        this.m_riskService = Objects.requireNonNull (riskService, "The riskService parameter cannot be null");
    }

    /**
     * Shut down the cached pool.
     */
    public void shutdown () {
        // The pool is static and shared by every instance, so shutdown on any one instance stops
        // it for all of them. shutdownNow also tries to interrupt updaters that are running.
        if (ms_cachedPool != null) {
            LoggerConstants.DEFAULT_LOGGER.info ("Shutting down asset group service executor...");
            ms_cachedPool.shutdownNow ();
        }
    }

    /**
     * Builds a fresh delay updater bound to one silo and gives it the services this manager holds
     * at call time. A service whose setter has not yet run is passed on as null.
     */
    public IAssetGroupUpdater createAssetGroupUpdater (SiloID siloID) {
        AssetCollectionDelayUpdater updater = new AssetCollectionDelayUpdater (siloID);
        updater.setAdministrationService (m_administrationService);
        updater.setAssetGroupService (m_assetGroupService);
        updater.setDynamicAssetCollectionUpdater (m_dynamicAssetCollectionUpdater);
        updater.setTagService (m_tagService);
        updater.setRiskService (m_riskService);
        updater.setUserService (m_userService);
        return updater;
    }

    /**
     * The method is synchronized and checks for null, so repeated or concurrent calls build the
     * map and register hooks only once. Later calls return without effect.
     */
    public synchronized void initialize () throws Throwable {
        if (this.m_dagUpdaters == null) {
            // The map must exist before the hooks are registered, because the post-save hook
            // writes straight into it.
            this.m_dagUpdaters = new ConcurrentHashMap<> ();
            this.registerSiloEventsHooks ();
            // Trigger full dynamic asset group risk update for all silos.
            m_siloService.forEachSilo ((ISiloIDExecutor) siloID -> {
                Collection dynamicAssetGroupIDs = m_assetGroupService.getDynamicAssetGroupIDs ();
                // The updater is stored before any event is added, because addAssetGroupEvent
                // fetches it from the map by silo ID.
                this.m_dagUpdaters.put (siloID, this.createAssetGroupUpdater (siloID));

                // We need to send an event to cause the asset group update thread to be submitted if there are
                // any risk calculations that need to be done.
                if (!dynamicAssetGroupIDs.isEmpty ()) {
                    // Example: a silo with dynamic groups 3 and 7 gets an UPDATE_DAG event listing
                    // both IDs. A silo with no dynamic groups still gets a RISK_CHANGE static
                    // event, so its updater is submitted once.
                    this.addAssetGroupEvent (
                        new DynamicAssetGroupEvent (siloID, dynamicAssetGroupIDs, AssetCollectionEventType.UPDATE_DAG));
                } else {
                    this.addAssetGroupEvent (
                        new StaticAssetCollectionEvent (siloID, AssetCollectionEventType.RISK_CHANGE));
                }
            });
        }
    }

    @Override
    public void scanStarted (ISiloScanContext siloScanContext) {
        // Starting a scan queues nothing. It only fails fast when initialize has not run.
        if (this.m_dagUpdaters == null) {
            throw new IllegalStateException ("The asset group updater was never initialized");
        }
    }

    @Override
    public void scanCompleted (ISiloScanContext siloScanContext) {
        if (this.m_dagUpdaters == null) {
            throw new IllegalStateException ("The asset group updater was never initialized");
        }
        // Completion, stop, pause and failure all queue the same asset event for the scanned silo.
        // Whether that event reaches the updater depends on the collection-ID check in
        // addAssetGroupEvent.
        this.addAssetGroupEvent (new DynamicAssetGroupEvent (siloScanContext.getSiloID (),
                                                             AssetCollectionEventType.ASSET));
    }

    @Override
    public void scanStopped (ISiloScanContext siloScanContext, String stopReason) {
        if (this.m_dagUpdaters == null) {
            throw new IllegalStateException ("The asset group updater was never initialized");
        }
        this.addAssetGroupEvent (new DynamicAssetGroupEvent (siloScanContext.getSiloID (),
                                                             AssetCollectionEventType.ASSET));
    }

    @Override
    public void scanPaused (ISiloScanContext siloScanContext, String pauseReason) {
        if (this.m_dagUpdaters == null) {
            throw new IllegalStateException ("The asset group updater was never initialized");
        }
        this.addAssetGroupEvent (new DynamicAssetGroupEvent (siloScanContext.getSiloID (),
                                                             AssetCollectionEventType.ASSET));
    }

    @Override
    public void scanFailed (ISiloScanContext siloScanContext, String errorReason) {
        if (this.m_dagUpdaters == null) {
            throw new IllegalStateException ("The asset group updater was never initialized");
        }
        this.addAssetGroupEvent (new DynamicAssetGroupEvent (siloScanContext.getSiloID (),
                                                             AssetCollectionEventType.ASSET));
    }

    /**
     * Adds an event to the processing queue if the event queue has been initialized
     *
     * @param event
     *            An asset group event to add to the processing queue
     * @throws IllegalStateException If the updater was never initialized
     */
    public void addAssetGroupEvent (IAssetCollectionEvent event) {
        if (this.m_dagUpdaters == null) {
            throw new IllegalStateException ("The asset group updater was never initialized");
        }

        SiloID siloID = event.getSiloID ();
        LoggerConstants.DEFAULT_LOGGER.debug (LogUtils.format ("Processing collection update event.",
                                                               LogUtils.forSilo (siloID)));

        // Only dynamic group events are filtered here. Static collection events always go on to
        // the updater.
        if (event instanceof DynamicAssetGroupEvent) {
            DynamicAssetGroupEvent dynamicAssetGroupEvent = (DynamicAssetGroupEvent) event;
            // Do not add the event if there are no assets that were changed,
            // this is to handle the issue where nothing happens for discovery but
            // we still fire an event.
            if (dynamicAssetGroupEvent.getCollectionIDs ().isEmpty () &&
                !dynamicAssetGroupEvent.isUpdateAllDAGs ()) {
                LoggerConstants.DEFAULT_LOGGER.debug (LogUtils.format ("Skipping collection update: No asset groups specified in non-global dynamic asset group event.",
                                                                       LogUtils.forSilo (siloID)));
                return;
            }
        }
        // The updater comes from the map filled by initialize and by the silo save hook. The event
        // is added before the isUpdating check.
        IAssetGroupUpdater dagUpdater = this.m_dagUpdaters.get (siloID);
        dagUpdater.addEvent (event);

        // A busy updater is not resubmitted. Only an idle one is handed to the pool again as a
        // task.
        if (!dagUpdater.isUpdating ()) {
            AssetGroupUpdateManager.ms_cachedPool.submit (dagUpdater);
        }

        LoggerConstants.DEFAULT_LOGGER.debug (LogUtils.format ("Collection update event submitted.",
                                                               LogUtils.forSilo (siloID)));
    }

    private void registerSiloEventsHooks () {
        // On silo save, the map entry is replaced with a new updater, overwriting any earlier one
        // for that silo. Failures are logged rather than thrown out of the hook.
        com.belbeno.nexpose.tenant.SiloService.addSiloPostSaveHook (siloID -> {
            try {
                m_dagUpdaters.put (siloID, this.createAssetGroupUpdater (siloID));
            } catch (Exception e) {
                LoggerConstants.DEFAULT_LOGGER.error ("Failed to register asset group updater for silo {}.", siloID, e);
            }
        });

        // Deleting a silo drops its updater from the map.
        com.belbeno.nexpose.tenant.SiloService.addSiloPostDeleteHook (siloID -> {
            m_dagUpdaters.remove (siloID);
        });
    }
}
