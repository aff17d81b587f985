package com.belbeno.nexpose.nsc.maintenance;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminGlobalTask;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.nsc.silo.SiloSummary;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.NSC;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs maintenance work once per eligible silo on a fixed-size pool that is created and shut down
 * on each call.
 */
public class SiloMaintenanceExecutor<T>
{
    private static final long MAINTENANCE_KEEP_ALIVE_TIME = 10000L;

    private String m_siloMaintenanceThreadNamePart;

    public SiloMaintenanceExecutor(String siloMaintenanceThreadNamePart)
    {
        m_siloMaintenanceThreadNamePart = siloMaintenanceThreadNamePart;
    }

    /**
     * Create a task to run the callable for each silo and submit it to an executor to be run.
     * @param callableFactory A task to run once for each silo
     * @return The futures, resolvable to the callable's return type
     */
    public Collection<Future<T>> executeForEachSilo(Callable<T> callableFactory) throws SQLException, InterruptedException, ExecutionException
    {
        List<Callable<T>> callables = new ArrayList<>();

        // The silo list is fetched through an AdminGlobalTask, run on this thread. A failure there
        // propagates from get() as one of the declared exceptions.
        AdminGlobalTask<List<SiloSummary>> siloSummariesTask = new AdminGlobalTask<>("get-silo-summaries", () -> NexsharedAvoidUsingMeBeanProvider.getLegacySiloService().getSiloSummaries());
        siloSummariesTask.run();
        List<SiloSummary> siloSummaries = siloSummariesTask.get();
        for (SiloSummary silo : siloSummaries) {

            SiloID siloID = silo.getID();

            //If not using multi-tenant features, only the default silo should be used.
            if(!FeatureSet.getFeatureSet().isMultiTenantSupported() && !siloID.equals(SiloID.DEFAULT_SILO_ID)){
                continue;
            }

            // The callable runs once per eligible silo, in an AdminSiloTask of that silo, so that
            // it works on that silo. An empty silo list queues nothing.
            AdminSiloTask<T> siloTask = new AdminSiloTask<>(m_siloMaintenanceThreadNamePart, siloID, callableFactory);
            callables.add(() -> {
                siloTask.run();
                return siloTask.get();
            });
        }

        return executeAll(callables);
    }

    /**
     * Run all callables on a maintenance thread pool.
     * @param actions A list of callables that need to run for each silo during the maintenance task
     * @return The futures of the callables, or null if interrupted
     */
    public Collection<Future<T>> executeAll(Collection<Callable<T>> actions)
    {
        int maintenanceThreadPoolSize = NSC.getConfig().getDBConfig().getMaintenanceThreadPoolSize();
        // Core and maximum sizes are equal and the queue is unbounded, so surplus tasks wait
        // instead of adding threads. A configured size of zero or less makes the constructor throw
        // IllegalArgumentException.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(maintenanceThreadPoolSize, maintenanceThreadPoolSize, MAINTENANCE_KEEP_ALIVE_TIME, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), new SiloMaintenanceThreadFactory(m_siloMaintenanceThreadNamePart));

        List<Future<T>> result = null;
        try
        {
            // Blocks until every callable finishes. Exceptions thrown by a callable are kept in
            // its Future and surface from Future.get as ExecutionException.
            result = executor.invokeAll(actions);
        }
        catch (InterruptedException e)
        {
            // Callers receive null in this case, not a partial list.
            LoggerConstants.DEFAULT_LOGGER.error("Failed thread setup during maintenance", e);
        }
        finally
        {
            //Must shut down or else threads will never stop.
            executor.shutdown();
        }
        return result;
    }

    /**
     * Names threads "Silo Maintenance Thread <part><n>", for example "Silo Maintenance Thread
     * purge-1". A new factory is made per executeAll call, so numbering restarts at 1 each run.
     */
    private static class SiloMaintenanceThreadFactory implements ThreadFactory
    {
        private static final String MS_SILO_MAINTENANCE_THREAD_GROUP_NAME = "Silo Maintenance";

        /**
         * One thread group shared by every executor's threads.
         */
        private static final ThreadGroup MS_SILO_MAINTENANCE_THREAD_GROUP = new ThreadGroup(MS_SILO_MAINTENANCE_THREAD_GROUP_NAME);

        private static final String MS_SILO_MAINTENANCE_BASE_THREAD_NAME = MS_SILO_MAINTENANCE_THREAD_GROUP_NAME + " Thread";

        private long m_siloMaintenanceThreadNextSequenceNumber = 1;
        private String m_siloMaintenanceThreadNamePart;

        public SiloMaintenanceThreadFactory(String siloMaintenanceThreadNamePart)
        {
            m_siloMaintenanceThreadNamePart = siloMaintenanceThreadNamePart;
        }

        @Override
        public Thread newThread(Runnable r)
        {
            final Thread newThread = new Thread(SiloMaintenanceThreadFactory.MS_SILO_MAINTENANCE_THREAD_GROUP, r, MS_SILO_MAINTENANCE_BASE_THREAD_NAME + " " + m_siloMaintenanceThreadNamePart + m_siloMaintenanceThreadNextSequenceNumber);

            m_siloMaintenanceThreadNextSequenceNumber++;

            return newThread;
        }
    }


}
