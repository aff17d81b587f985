/*
 * Runs the scan retention policy for one silo when given a ScanRetentionJob. The configured
 * retention period becomes a cutoff time, and each scan the scan service reports as completed
 * before it is removed. A per-job running flag from the base class skips a job that is already
 * running. Any failure of the silo task reaches the scheduler as a JobExecutionException.
 */
package com.belbeno.nexpose.nsc.scan;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.admin.AdministrationService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.maintenance.AbstractRetentionJobHandler;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.scan.ScanRetentionJob;
import com.belbeno.scheduler.IJob;
import com.belbeno.scheduler.JobExecutionException;
import com.belbeno.scheduler.Scheduler;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.joda.time.Period;

public class ScanRetentionJobHandler extends AbstractRetentionJobHandler {

    /**
     * Always returns null. A job of another type is rejected with an exception before any work is
     * done.
     */
    public IJob execute(Scheduler scheduler, IJob activeJob) throws JobExecutionException {
        if (!accept(activeJob)) {
            throw new JobExecutionException("Unsupported job for this handler: " + activeJob.toString());
        }
        ScanRetentionJob job = (ScanRetentionJob) activeJob;
        SiloID siloID = job.getSiloID();

        // At most one run per job is allowed by the running flag. The flag is cleared when the
        // policy returns or throws.
        if(!isRunning(job)) {
            setRunning(job, true);
            try {
                runRetentionPolicy(siloID);
            } finally {
                setRunning(job, false);
            }
        } else {
            LoggerConstants.DEFAULT_LOGGER.info("A scan retention policy for {} silo is already running. Skipping job.", siloID);
        }

        return null;
    }

    public boolean accept(IJob job) {
        return job instanceof ScanRetentionJob;
    }

    /**
     * Runs synchronously in an admin task for the silo, so the caller's running flag stays set for
     * the whole removal.
     */
    private void runRetentionPolicy(SiloID siloID) throws JobExecutionException {
        try {
            new AdminSiloTask<Void>("scan retention task", siloID, new Callable<Void>() {


                @Override
                public Void call() throws Exception {
                    AdministrationService administrationService = NexsharedAvoidUsingMeBeanProvider.getAdministrationService();
                    long start = System.currentTimeMillis();
                    Period retentionPeriod = administrationService.getScanRetentionPeriod();
                    // With no retention period configured, nothing is removed, but the finish
                    // message is still logged.
                    if (retentionPeriod != null) {
                        ScanService scanService = NSCAvoidUsingMeBeanProvider.getScanService();
                        // The cutoff starts from the current time. For a period of 1 year, 2
                        // months and 10 days, it moves back by 1 year, then 2 months, then 10
                        // days. Weeks and time-of-day fields of the period do not move it.
                        Calendar cal = Calendar.getInstance();
                        // Subtract the whole years, months and days of the configured retention period.
                        cal.add(Calendar.YEAR, -retentionPeriod.getYears());
                        cal.add(Calendar.MONTH, -retentionPeriod.getMonths());
                        cal.add(Calendar.DAY_OF_MONTH, -retentionPeriod.getDays());
                        for (ScanID scanID : scanService.getScansCompletedBefore(cal.getTime())) {
                            try {
                                scanService.removeScan(scanID);
                            } catch (Exception e) {
                                // One failed removal is logged, and the loop goes on to the next
                                // scan.
                                LoggerConstants.DEFAULT_LOGGER.warn("Scan retention failed for scan id: {}. Continuing retention job.", scanID, e);
                            }
                        }
                    }
                    LoggerConstants.DEFAULT_LOGGER.info("Finished scan retention policy for {} silo in {}.", siloID, LogUtils.withTime(start));
                    return null;
                }
            }).runSynchronously();
        } catch (Throwable t) {
            // Any throwable from the task, including a checked exception from call, is wrapped so
            // the scheduler sees one failure type.
            throw new JobExecutionException(t);
        }
    }
}
