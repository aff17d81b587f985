package com.belbeno.nexpose.nsc;

import com.belbeno.lang.Properties;
import com.belbeno.log.LogSinkSLF4JAdapter;
import com.belbeno.util.PropertyUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The environment config holds specific information about the application the NSC is running on. The environment is the whole system
 * not a specific database. Settings here CANNOT be different per database.
 */
public final class EnvironmentConfig
{
    private static final Logger LOGGER = LoggerFactory.getLogger(EnvironmentConfig.class);

    private static final String DEVELOPMENT_MODE = "com.belbeno.developmentMode";

    private static final String WEB_CACHE_ENABLED_PROPERTY_NAME = "com.belbeno.nexpose.nsc.web.cache";

    /**
     * Set true to skip the SQL that measures the database schema size.
     */
    private static final String STATS_DB_SCHEMA_SIZE_DISABLED_PROPERTY_NAME = "com.belbeno.nexpose.nsc.stats.db.size.disabled";

    /**
     * This is a disabling switch: setting it true turns the startup removal off.
     */
    private static final String REMOVE_PARTIALLY_DELETED_SITES_ON_STARTUP_DISABLED = "com.belbeno.nexpose.nsc.tasks.startup.remove.partial.sites.disabled";

    private static final String INVULNERABLE_RESULTS_CONFIGURABLE = "com.belbeno.nexpose.scan.log.invulnerable.configure";

    /**
     * System property name. The value is read on every call, not cached.
     */
    private static final String NUMBER_OF_THREADS_FOR_TASK_EXECUTOR = "com.belbeno.nexpose.nsc.task.executor.thread.pool.size";

    private static final String NUMBER_OF_CORE_THREADS_FOR_CRITICAL_TASK_EXECUTOR = "com.belbeno.nexpose.nsc.critical.task.executor.core.thread.pool.size";

    private static final String MAX_NUMBER_OF_THREADS_FOR_CRITICAL_TASK_EXECUTOR = "com.belbeno.nexpose.nsc.critical.task.executor.max.thread.pool.size";

    /**
     * Used when the task executor size property is unset or not a number.
     */
    private static final int DEFAULT_TASK_EXECUTOR_THREAD_POOL_SIZE = 15;

    private static final int DEFAULT_CRITICAL_TASK_EXECUTOR_CORE_THREAD_POOL_SIZE = 5;

    private static final int DEFAULT_CRITICAL_TASK_EXECUTOR_MAX_THREAD_POOL_SIZE = 10;

    /**
     * Upper bound for both critical executor pool sizes; the lower bound is 1.
     */
    private static final int HARD_THREAD_LIMIT = 1000;

    private EnvironmentConfig()
    {
        // Hide the default constructor
    }

    /**
     * @return should the console run in development mode?
     */
    public static boolean developmentMode()
    {
        return Properties.isPropertyEnabled(DEVELOPMENT_MODE);
    }

    /**
     * @return should caching of web assets be enabled? Note, we will disable any
     * caching if {@link #developmentMode} is enabled
     */
    public static boolean webCachingEnabled()
    {
        // Development mode turns caching off even when the cache property is enabled.
        return !developmentMode() && Properties.isPropertyEnabled(WEB_CACHE_ENABLED_PROPERTY_NAME);
    }

    /**
     * Disable the calculation of the database schema size statistic.
     *
     * @return true if the execution of the SQL which calculates the database schema size should be disabled
     */
    public static boolean databaseSchemaSizeStatisticsDisabled()
    {
        return Properties.isPropertyEnabled(STATS_DB_SCHEMA_SIZE_DISABLED_PROPERTY_NAME);
    }

    /**
     * The number of threads to keep in the pool in the console's task executor.
     * <p>
     * Default value is a constant DEFAULT_TASK_EXECUTOR_THREAD_POOL_SIZE but can be overriden with
     * the NUMBER_OF_THREADS_FOR_TASK_EXECUTOR system property.
     *
     * @return - the number of threads to keep in the pool
     */
    public static int getTaskExecutorThreadPoolSize()
    {
        // A missing property gives 15. A non-numeric one is logged and also gives 15.
        int threadPoolSize = DEFAULT_TASK_EXECUTOR_THREAD_POOL_SIZE;

        String threadCount = System.getProperty(NUMBER_OF_THREADS_FOR_TASK_EXECUTOR);
        if (threadCount == null)
        {
            return threadPoolSize;
        }

        try
        {
            threadPoolSize = Integer.parseInt(threadCount);
        }
        catch (NumberFormatException e)
        {
            LOGGER.warn("Failed to parse number of threads for task executor: {}.", threadCount, e);
        }

        return threadPoolSize;
    }

    /**
     * The number of core threads to keep in the pool in the console's critical task executor.
     * <p>
     * Default value is a constant DEFAULT_CRITICAL_TASK_EXECUTOR_CORE_THREAD_POOL_SIZE but can be overriden with
     * the NUMBER_OF_CORE_THREADS_FOR_CRITICAL_TASK_EXECUTOR system property.
     *
     * @return - number of core threads to keep in the pool
     */
    public static int getCriticalTaskExecutorCoreThreadPoolSize()
    {
        // Read with bounds 1 to HARD_THREAD_LIMIT (1000) and a default of 5; problems are reported
        // through LOGGER.
        return PropertyUtils.getInteger(NUMBER_OF_CORE_THREADS_FOR_CRITICAL_TASK_EXECUTOR, 1, HARD_THREAD_LIMIT, DEFAULT_CRITICAL_TASK_EXECUTOR_CORE_THREAD_POOL_SIZE, new LogSinkSLF4JAdapter(LOGGER));
    }

    /**
     * The maximum number of threads to keep in the pool in the console's critical task executor.
     * <p>
     * Default value is a constant DEFAULT_CRITICAL_TASK_EXECUTOR_MAX_THREAD_POOL_SIZE but can be overriden with
     * the MAX_NUMBER_OF_THREADS_FOR_CRITICAL_TASK_EXECUTOR system property.
     *
     * @return - maximum number of threads to keep in the pool
     */
    public static int getCriticalTaskExecutorMaxThreadPoolSize()
    {
        // Uses the same bounds as the core size, with a default of 10.
        return PropertyUtils.getInteger(MAX_NUMBER_OF_THREADS_FOR_CRITICAL_TASK_EXECUTOR, 1, HARD_THREAD_LIMIT, DEFAULT_CRITICAL_TASK_EXECUTOR_MAX_THREAD_POOL_SIZE, new LogSinkSLF4JAdapter(LOGGER));
    }

    /**
     * @return - are we allowing deletion of partially deleted sites? This is enabled unless the disabling property is set.
     */
    public static boolean isRemovePartiallyDeletedSitesOnStartupEnabled()
    {
        //If there is a property and it is enabled, then we'll disable
        return !Properties.isPropertyEnabled(REMOVE_PARTIALLY_DELETED_SITES_ON_STARTUP_DISABLED);
    }

    /**
     * @return invulnerable result storage is configurable in the UI
     */
    public static boolean invulnerableStorageConfigurable()
    {
        return Properties.isPropertyEnabled(INVULNERABLE_RESULTS_CONFIGURABLE);
    }
}
