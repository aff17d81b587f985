package com.belbeno.scheduler;

import static com.belbeno.util.TimeUtils.hms;

import com.belbeno.log.LoggerConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs jobs on their schedules once started. Each job added is run at the next run time of its schedule by the
 * first job handler that accepts it, then again at each later run time, until it is removed or its
 * schedule has no more runs.
 */
public class Scheduler
{
   /** The format of run times in schedule listings. */
   private static final String SCHEDULE_ROW_FORMAT = "| %-70s | %-22s | %-12s | %-60s |%n";
   private static final String SCHEDULE_BORDER = "+------------------------------------------------------------------------"
      + "+------------------------+--------------+--------------------------------------------------------------+\n";
   public static final SimpleDateFormat SCHEDULE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");

   private static final int THREADS = 4;

   private final List<IJobHandler> m_handlers;
   private final Map<String, IJob> m_jobs = new LinkedHashMap<>();
   private final Map<String, ScheduledFuture<?>> m_runs = new LinkedHashMap<>();
   private final ScheduledExecutorService m_executor;

   private boolean m_started;

   /**
    * @param handlers the handlers of the jobs, asked in this order.
    */
   public Scheduler(IJobHandler... handlers)
   {
      m_handlers = Arrays.asList(handlers);
      m_executor = Executors.newScheduledThreadPool(THREADS, runnable -> {
         Thread thread = new Thread(runnable, "scheduler");
         thread.setDaemon(true);
         return thread;
      });
   }

   /**
    * Starts running the jobs added.
    */
   public synchronized void start()
   {
      m_started = true;
      for (IJob job : m_jobs.values())
         scheduleNextRun(job);
   }

   /**
    * Stops running jobs; runs under way are interrupted.
    */
   public synchronized void shutdown()
   {
      m_started = false;
      m_runs.clear();
      m_executor.shutdownNow();
   }

   /**
    * Adds the job and schedules its next run.
    *
    * @return false if a job with the same unique ID was already added.
    */
   public synchronized boolean add(IJob job)
   {
      if (m_jobs.containsKey(job.getUniqueID()))
         return false;
      m_jobs.put(job.getUniqueID(), job);
      scheduleNextRun(job);
      return true;
   }

   /**
    * Removes the job and cancels its next run.
    *
    * @return whether the job had been added.
    */
   public synchronized boolean remove(IJob job)
   {
      ScheduledFuture<?> run = m_runs.remove(job.getUniqueID());
      if (run != null)
         run.cancel(false);
      return m_jobs.remove(job.getUniqueID()) != null;
   }

   /**
    * @param type the type of the jobs to list, or null for all.
    * @return the jobs added, of the type.
    */
   public synchronized Iterator<IJob> list(Class<?> type)
   {
      List<IJob> jobs = new ArrayList<>();
      for (IJob job : m_jobs.values())
         if (type == null || type.isInstance(job))
            jobs.add(job);
      return jobs.iterator();
   }

   /**
    * @return a listing of the jobs and their next run times.
    */
   public synchronized String printSchedule()
   {
      // The table that the console's schedule commands extend: they add their rows before its
      // closing border.
      StringBuilder listing = new StringBuilder(SCHEDULE_BORDER);
      listing.append(String.format(SCHEDULE_ROW_FORMAT, "Job", "Next Run Time", "Starts In", "Schedule"));
      listing.append(SCHEDULE_BORDER);
      for (IJob job : m_jobs.values())
      {
         ScheduleTime next = job.getSchedule() == null ? null : job.getSchedule().nextRunTime();
         long startsIn = next == null ? -1 : Math.max(0, next.getNextRunTime().getTimeInMillis() - System.currentTimeMillis()) / 1000L;
         listing.append(String.format(SCHEDULE_ROW_FORMAT, job.getDisplayName(),
            next == null ? "N/A" : SCHEDULE_DATE_FORMAT.format(next.getNextRunTime().getTime()),
            startsIn == -1 ? "N/A" : hms(startsIn, true), job.getSchedule() == null ? "" : job.getSchedule()));
      }
      return listing.append(SCHEDULE_BORDER).toString();
   }

   private synchronized void scheduleNextRun(IJob job)
   {
      ScheduledFuture<?> previous = m_runs.remove(job.getUniqueID());
      if (previous != null)
         previous.cancel(false);
      IJob current = m_jobs.get(job.getUniqueID());
      if (!m_started || current == null || current.getSchedule() == null)
         return;
      ScheduleTime next = current.getSchedule().nextRunTime();
      if (next == null)
         return;
      long delay = Math.max(0, next.getNextRunTime().getTimeInMillis() - Calendar.getInstance().getTimeInMillis());
      m_runs.put(job.getUniqueID(), m_executor.schedule(() -> run(current), delay, TimeUnit.MILLISECONDS));
   }

   private void run(IJob job)
   {
      try
      {
         IJobHandler handler = getHandler(job);
         if (handler == null)
            LoggerConstants.DEFAULT_LOGGER.warn("No job handler accepts the job " + job.getDisplayName() + ".");
         else
         {
            IJob nextJob = handler.execute(this, job);
            if (nextJob != null)
               add(nextJob);
         }
      }
      catch (Throwable t)
      {
         LoggerConstants.DEFAULT_LOGGER.error("The job " + job.getDisplayName() + " failed.", t);
      }
      finally
      {
         scheduleNextRun(job);
      }
   }

   private IJobHandler getHandler(IJob job)
   {
      for (IJobHandler handler : m_handlers)
         if (handler.accept(job))
            return handler;
      return null;
   }
}
