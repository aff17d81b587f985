/*
 * Restores scans that were running when the console stopped. For each silo, `handle` fetches the
 * running scan IDs and submits one `ScanRestoreRunnable` per scan to a new fixed pool of ten
 * threads. It then shuts that pool down and waits for every task before the silo callback returns.
 * Each runnable runs the restore through an `AdminSiloTask` bound to its silo. If the restore
 * throws, it tries to set the scan's status to failed instead. Every failure along the way is only
 * logged.
 */
package com.belbeno.nexpose.nsc;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;
import static com.belbeno.logging.LogContext.context;
import static com.belbeno.logging.LogMessageBuilder.log;
import static com.belbeno.nexpose.log.LogUtils.forScan;
import static com.belbeno.nexpose.log.LogUtils.forSilo;
import static com.belbeno.nexpose.log.LogUtils.format;

import com.belbeno.logging.LogContext;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.silo.ISiloIDExecutor;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.scan.ScanLifecycleService;
import com.belbeno.nexpose.scan.ScanStatus;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NSCRestartInProgressScanHandler
{
	/**
	 * Reason text passed to `restoreScan` for every scan restored here.
	 */
	private static final String RESTORE_REASON = "Console Restart";

	public static void handle(ScanLifecycleService scanLifecycleService)
	{

		// Any throwable escaping the per-silo work is logged as a warning here and never reaches
		// the caller.
		try
		{
			NexsharedAvoidUsingMeBeanProvider.getSiloService().forEachSilo((ISiloIDExecutor) siloID ->
			{
				final long start = System.currentTimeMillis();

				Set<ScanID> scanIDs = NexsharedAvoidUsingMeBeanProvider.getScanRepository().getAllRunningScans();
				// With no running scans, the silo callback returns early and no pool is created.
				if (scanIDs.isEmpty())
				{
					DEFAULT_LOGGER.debug(format("No running scans to restore.", new String[]{forSilo(siloID)}));
					return;
				}

				DEFAULT_LOGGER.debug(format("Trying to restore {} scans", new String[]{forSilo(siloID)}), Integer.valueOf(scanIDs.size()));

				LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
				// Core and maximum size are both 10, so at most ten restores run at once and the
				// unbounded queue holds the rest; the 5 ms keep-alive only affects threads above
				// the core size, and this pool has none.
				ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 10, 5L, TimeUnit.MILLISECONDS, workQueue);

				for (ScanID scanID : scanIDs)
				{
					executor.submit(new ScanRestoreRunnable(siloID, scanID));
				}

				DEFAULT_LOGGER.debug(format("Waiting for scan restore tasks to finish.", new String[]{forSilo(siloID)}));
				// `shutdown` stops new submissions but lets queued tasks run; the loop below
				// re-polls every ten seconds with no upper limit, so `handle` blocks until every
				// restore for this silo has returned.
				executor.shutdown();
				while (!executor.awaitTermination(10, TimeUnit.SECONDS)) ;

				DEFAULT_LOGGER.info(log("All scan restore tasks finished").withDuration(start).with(new LogContext[]{context(siloID)}));
			});
		}
		catch (Throwable t)
		{
			DEFAULT_LOGGER.warn("There was a problem when restoring scans that were in progress before console shut down.", t);
		}
	}

	private static class ScanRestoreRunnable implements Runnable
	{
		/**
		 * Both IDs are fixed at construction and read inside the anonymous `Callable`.
		 */
		private final ScanID m_scanID;
		private final SiloID m_siloID;

		public ScanRestoreRunnable(SiloID siloID, ScanID scanID)
		{
			m_scanID = scanID;
			m_siloID = siloID;
		}

		@Override
		public void run()
		{
			try
			{
				String taskName = new String("Restore scan id:" + m_scanID + "(Silo:" + m_siloID + ")");
				// The restore runs inside an `AdminSiloTask` so the scan service operates in
				// `m_siloID`.
				AdminSiloTask task = new AdminSiloTask(taskName, m_siloID, new Callable<Void>()
				{
					@Override
					public Void call()
					{
						try
						{
							NSCAvoidUsingMeBeanProvider.getScanService().restoreScan(m_scanID, RESTORE_REASON);
						}
						catch (Throwable t)
						{
							//try to mark as failed in the database
							DEFAULT_LOGGER.error(format("Unable to restore scan, attempting to mark scan as FAILED.", new String[]{forSilo(m_siloID), forScan(m_scanID)}), t);
							try
							{
								// Fallback after a failed restore: record the scan as failed; if
								// this also throws it is only logged, so `call` returns null in
								// every case.
								NSCAvoidUsingMeBeanProvider.getScanService().setScanStatus(m_scanID, ScanStatus.STATUS_FAILED.getCharStatus());
							}
							catch (Throwable t2)
							{
								DEFAULT_LOGGER.error(format("Unable to mark scan as failed.", new String[]{forSilo(m_siloID), forScan(m_scanID)}), t2);
							}
						}
						return null;
					}
				});
				// `runSynchronously` holds this pool thread until the callable finishes, which is
				// what makes the `awaitTermination` loop wait for the real work.
				task.runSynchronously();
			}
			catch (Throwable t)
			{
				// Covers failures in building or running the task itself, so no exception escapes
				// into the pool.
				DEFAULT_LOGGER.error(format("There was a problem during scan restore.", new String[]{forSilo(m_siloID), forScan(m_scanID)}), t);
			}
		}
	}
}
