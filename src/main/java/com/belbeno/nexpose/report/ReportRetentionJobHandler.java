/*
 * Enforces report retention for one silo. execute accepts only ReportRetentionJob and skips the
 * run if that job is already marked running; otherwise it sets the flag around runRetentionPolicy.
 * runRetentionPolicy runs an AdminSiloTask synchronously. That task reads the retention period,
 * works out a cutoff date, and removes every report generated before it.
 */
package com.belbeno.nexpose.report;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.nsc.report.ReportID;
import com.belbeno.nexpose.admin.AdministrationService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.maintenance.AbstractRetentionJobHandler;
import com.belbeno.scheduler.IJob;
import com.belbeno.scheduler.JobExecutionException;
import com.belbeno.scheduler.Scheduler;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.joda.time.Period;

public class ReportRetentionJobHandler extends AbstractRetentionJobHandler {

    @Override
    public IJob execute(Scheduler scheduler, IJob job) throws JobExecutionException {
        // Rejecting other job types here keeps the cast below from failing with a
        // ClassCastException.
        if (!accept(job)) {
            throw new JobExecutionException("Unsupported job for this handler: " + job);
        }

        ReportRetentionJob reportRetentionJob = (ReportRetentionJob) job;
        SiloID siloID = reportRetentionJob.getSiloID();

        if (!isRunning(reportRetentionJob)) {
            setRunning(reportRetentionJob, true);
            try {
                runRetentionPolicy(siloID);
            } finally {
                setRunning(reportRetentionJob, false);
            }
        } else {
            LoggerConstants.DEFAULT_LOGGER.info("A report retention policy for {} silo is already running. Skipping job.", siloID);
        }

        return null;
    }

    @Override
    public boolean accept(IJob job) {
        return job instanceof ReportRetentionJob;
    }

    private void runRetentionPolicy(SiloID siloID) throws JobExecutionException {
        try {
            new AdminSiloTask("report retention task", siloID, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    AdministrationService tenantAdminService = NexsharedAvoidUsingMeBeanProvider.getAdministrationService();

                    long retentionStartTime = System.currentTimeMillis();

                    Period retentionPeriod = tenantAdminService.getReportRetentionPeriod();
                    // With a null period no report is removed, but the finish message is still
                    // logged.
                    if (null != retentionPeriod) {
                        ReportService reportService = NexsharedAvoidUsingMeBeanProvider.getReportService();

                        // The cutoff is the current time minus the period's years, months and
                        // days; other Period fields are not read. For example, 1 year, 2 months
                        // and 0 days moves the cutoff back 14 months.
                        Calendar retentionDate = Calendar.getInstance();
                        retentionDate.add(Calendar.YEAR, -retentionPeriod.getYears());
                        retentionDate.add(Calendar.MONTH, -retentionPeriod.getMonths());
                        retentionDate.add(Calendar.DATE, -retentionPeriod.getDays());

                        for (ReportID reportID : reportService.getReportsGeneratedBefore(retentionDate.getTime())) {
                            // Each removal is caught on its own, so one failing report is logged
                            // and the rest are still removed.
                            try {
                                reportService.removeReport(reportID);
                            } catch (Exception e) {
                                LoggerConstants.DEFAULT_LOGGER.warn("Report retention failed for report id: {}. Continuing retention job.", reportID, e);
                            }
                        }
                    }

                    LoggerConstants.DEFAULT_LOGGER.info("Finished report retention policy for {} silo in {}.", siloID,
                            LogUtils.withTime(retentionStartTime));

                    return null;
                }
            }).runSynchronously();
        } catch (Throwable e) {
            throw new JobExecutionException(e);
        }
    }
}
