package com.belbeno.nexpose.assetgroups;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.domain.asset.group.AssetGroup;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInMetaData;
import com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nexpose.assetgroups.services.AssetGroupServiceException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.scheduler.IJob;
import com.belbeno.scheduler.IJobHandler;
import com.belbeno.scheduler.IScheduleDataStore;
import com.belbeno.scheduler.JobExecutionException;
import com.belbeno.scheduler.Scheduler;
import com.belbeno.util.TimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Ensures that asset group membership is correct.
 */
public class DailyAssetGroupUpdateJobHandler implements IJobHandler {
    /**
     * Hooks that fire when update events happen
     */
    private static final List<IAssetGroupHook> ms_updateHooks = new ArrayList<IAssetGroupHook> ();

    /**
     * Only DailyAssetGroupUpdateJob is accepted. The recalculation is handed to the task executor,
     * so this returns before the work finishes.
     */
    @Override
    public IJob execute (Scheduler scheduler, final IJob job) throws JobExecutionException {
        if (job == null) {
            throw new IllegalArgumentException ("Job cannot be null.");
        }
        if (!this.accept (job)) {
            throw new JobExecutionException ("Unsupported job for this handler: " + job.toString ());
        }

        this.triggerDynamicAssetGroupUpdates (((DailyAssetGroupUpdateJob)job).getSiloID ());

        // No need to create/return a new-chained upgrade job on execution as the job will run once a day.
        return null;
    }

    public boolean isNaturallyThreaded () {
        return false;
    }

    public IScheduleDataStore getDataStore () {
        return null;
    }

    @Override
    public boolean accept (IJob job) {
        return job instanceof DailyAssetGroupUpdateJob;
    }

    private void triggerDynamicAssetGroupUpdates (SiloID siloID) throws JobExecutionException {
        if (siloID == null) {
            throw new IllegalArgumentException ("Silo identifier cannot be null.");
        }

        final SiloID passedSiloID = siloID;

        final long startTime = System.currentTimeMillis ();
        // The cast assumes the silo's raw ID is a String. It is used only in the start log
        // message.
        final String siloIDString = (String) passedSiloID.getID ();
        LoggerConstants.DEFAULT_LOGGER.info ("Started dynamic asset group recalculation events for {} silo.", siloIDString);

        // Selects groups whose scan-date criteria use relative operators. Their membership can
        // change as time passes, even with no new scans.
        final Collection metadataList = new ArrayList<> ();
        metadataList.add (BuiltInMetaData.SCAN_DATE);

        final Collection operatorList = new ArrayList<> ();
        operatorList.add (CriterionOperator.EARLIER_THAN);
        operatorList.add (CriterionOperator.WITHIN_THE_LAST);

        // Create an admin silo task to submit work to the multitenant executor.
        NexsharedAvoidUsingMeBeanProvider.getTaskExecutor ()
            .execute (new AdminSiloTask ("recalculate-membership", passedSiloID, new Callable<Void> () {
                @Override
                public Void call ()
                    throws AssetGroupServiceException, JobExecutionException {
                    IAssetGroupService assetGroupService = NexsharedAvoidUsingMeBeanProvider.getAssetGroupService ();

                    // Load only dynamic asset group definitions that contain relative date criteria (EARLIER_THAN and WITHIN_THE_LAST).
                    Collection<AssetGroupID> assetGroupIDList = assetGroupService.getAssetGroupIDs (metadataList, operatorList);
                    for (AssetGroupID assetGroupID : assetGroupIDList) {
                        // Simply load the asset group and re-save it.  The repository implementation will recalculate
                        // the membership, and I've already filtered out the asset groups that don't matter.
                        assetGroupService.updateAssetGroup (assetGroupService.getAssetGroup (assetGroupID, true),
                                                            AssetGroup.ChangeType.RECALCULATE_MEMBERSHIP.getChangeType ());

                        // Each hook receives a freshly loaded copy of the group, so it sees the
                        // membership just saved. Holding the lock stops addUpdateHook from
                        // changing the list during iteration.
                        synchronized (ms_updateHooks) {
                            for (IAssetGroupHook hook : ms_updateHooks) {
                                IdentifiableAssetGroup dynamicAssetGroup = assetGroupService.getAssetGroup (assetGroupID, true);
                                hook.assetGroupSaved (passedSiloID, dynamicAssetGroup);
                            }
                        }
                    }

                    LoggerConstants.DEFAULT_LOGGER.info ("Finished asset group recalculation for {} silo in {}.",
                        passedSiloID,
                        TimeUtils.hms ((System.currentTimeMillis () - startTime) / 1000));
                    return null;
                }
            }));
    }

    /**
     * Add an asset group update hook that will fire when an update occurs. Adding is synchronized with the check of
     * the listener list in case an update happens the same time we add the listener.
     *
     * @param hook
     *            The listener to add.
     * @throws IllegalArgumentException
     *             if the listener being added is null.
     */
    public static void addUpdateHook (IAssetGroupHook hook) {
        if (hook == null) {
            throw new IllegalArgumentException ("Asset group hook cannot be null.");
        }
        // Locks the same list that the recalculation task iterates over while holding the lock.
        synchronized (ms_updateHooks) {
            ms_updateHooks.add (hook);
        }
    }
}
