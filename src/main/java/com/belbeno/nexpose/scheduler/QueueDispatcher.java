package com.belbeno.nexpose.scheduler;

import com.belbeno.log.LoggerConstants;

/**
 * Attempts to run the specified schedule, and queues it for retry if necessary.
 */
public class QueueDispatcher implements Runnable {
    private ITaskDispatchable<?, ?> m_scheduleDispatchable; //the schedule to be run
    private QueueBroker m_queueBroker; //queue to which schedule is re-added on failure

    private static int RETRY_LIMIT = 5; //TODO: externalize
    private static int PAUSE = 60000; //TODO: externalize

    QueueDispatcher(ITaskDispatchable<?, ?> schedule, QueueBroker queueBroker) {
        m_scheduleDispatchable = schedule;
        m_queueBroker = queueBroker;
    }

    @Override
    public void run() {
        m_scheduleDispatchable.run();
        //retry up to RETRY_LIMIT times if the run recorded an error
        if(m_scheduleDispatchable.isErrorRecorded()) {
            // With a count starting at zero, a failing task is re-queued at most five times, after
            // six runs in all.
            if(m_scheduleDispatchable.retryCount() < RETRY_LIMIT) {
                try {
                    // An interrupt cuts the 60-second pause short, and the retry still goes ahead.
                    Thread.sleep(PAUSE);
                } catch (InterruptedException e) {
                }
                m_scheduleDispatchable.incrementRetry();
                // The broker drops the task if it has been shut down in the meantime.
                m_queueBroker.enqueue(m_scheduleDispatchable);
            } else {
                LoggerConstants.DEFAULT_LOGGER.error("Failed to run schedule {}.", m_scheduleDispatchable.getName());
            }
        }
    }
}
