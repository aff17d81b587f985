/*
 * Keeps one Quartz scheduler per silo in a static map, so every PooledScheduler instance shares
 * the same schedulers and the same parser. create builds a scheduler from the parser's per-silo
 * properties, registers it and then starts it. lookup, all and size read the map, remove shuts one
 * scheduler down and drops it, and shutdown stops them all. setQuartzConfigurationParser must have
 * run before create.
 */
package com.belbeno.nexpose.scheduler;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.log.LogUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.beans.factory.annotation.Required;

public class PooledScheduler {
    /**
     * A ConcurrentHashMap, so silos can be added and removed while other threads call lookup or
     * iterate all().
     */
    private static Map<SiloID, Scheduler> ms_schedulers = new ConcurrentHashMap<>();
    private static QuartzConfigurationParser ms_quartzConfigurationParser;

    @Required
    public void setQuartzConfigurationParser(QuartzConfigurationParser quartzConfigurationParser) {
        // Writes a static field, so the parser injected last is used by every instance.
        ms_quartzConfigurationParser = quartzConfigurationParser;
    }

    public Collection<Scheduler> all() {
        return ms_schedulers.values();
    }

    public void create(final SiloID siloID)
            throws IOException, SchedulerException {
        SchedulerFactory sf = new StdSchedulerFactory(ms_quartzConfigurationParser.getProperties(siloID));
        Scheduler sched = sf.getScheduler();
        // Registered before start, so remove can still find the scheduler and shut it down if
        // start throws.
        ms_schedulers.put(siloID, sched);
        LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Scheduler added.", LogUtils.forSilo(siloID)));
        sched.start();
        LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Scheduler started.", LogUtils.forSilo(siloID), LogUtils.withTime(System.currentTimeMillis())));
    }

    public Scheduler lookup(SiloID siloID) {
        return ms_schedulers.get(siloID);
    }

    public void remove(final SiloID siloID) {
        Scheduler scheduler = lookup(siloID);
        try {
            if(scheduler != null) {
                scheduler.shutdown();
            }
        } catch (SchedulerException e) {
            LoggerConstants.DEFAULT_LOGGER.warn(LogUtils.format("Failed to shutdown quartz scheduler.", LogUtils.forSilo(siloID)));
        }
        // Removed even when shutdown failed, so the silo can be created again afterwards.
        ms_schedulers.remove(siloID);
    }

    public void shutdown()
            throws SchedulerException {
        LoggerConstants.DEFAULT_LOGGER.info("Shutting down Quartz scheduler.");
        // Entries stay in the map afterwards, so size and all still count them; a
        // SchedulerException from any scheduler ends the loop and reaches the caller.
        for (Map.Entry<SiloID, Scheduler> entry : ms_schedulers.entrySet()) {
            entry.getValue().shutdown();
        }
    }

    public int size() {
        return ms_schedulers.size();
    }
}
