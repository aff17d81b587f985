/*
 * Runs a bounded queue of dispatchable tasks on a background thread that the constructor starts.
 * The thread polls the queue, waiting up to five seconds each time, and starts a fresh thread with
 * a QueueDispatcher for each task it takes. The dispatcher may hand a failed task back through
 * enqueue. shutdown clears the running flag, interrupts the thread and drains pending tasks,
 * logging each one as cancelled.
 */
package com.belbeno.nexpose.scheduler;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class QueueBroker implements Runnable {

    /**
     * Holds at most 100 pending tasks; QUEUE_SIZE is static, so it is already set when this field
     * is initialized.
     */
    BlockingQueue<ITaskDispatchable<?, ?>> queue = new ArrayBlockingQueue<>(QUEUE_SIZE);

    private boolean isRunning = true;
    private static int QUEUE_POLL_INTERVAL = 5, QUEUE_SIZE = 100;
    /**
     * Created with the instance but started only by the constructor, so every QueueBroker runs
     * exactly one broker thread.
     */
    private Thread brokerThread = new Thread(this, "queue-schedule-broker");

    public QueueBroker(SiloID siloID) {
        this();
        LoggerConstants.DEFAULT_LOGGER.info("Initialized schedule broker thread for {}.", siloID);
    }

    public QueueBroker() {
        brokerThread.start();
    }

    /**
     * Enqueue task to be dispatched.
     * @param task the task to dispatch
     */
    public void enqueue(ITaskDispatchable<?, ?> task) {
        if(isRunning) {
            // Once 100 tasks are pending, add throws IllegalStateException instead of waiting.
            queue.add(task);
        } else {
            LoggerConstants.DEFAULT_LOGGER.info("Rejecting schedule request because shutdown command has been issued.");
        }
        LoggerConstants.DEFAULT_LOGGER.debug("Schedule queue contains {} requests.", queueSize());
    }

    public int queueSize() {
        return queue.size();
    }

    public void shutdown() {
        isRunning = false;
        // The interrupt wakes a poll that is waiting, which ends the run loop.
        if(!brokerThread.isInterrupted()) {
            brokerThread.interrupt();
        }
        List<ITaskDispatchable<?, ?>> cancelled = new ArrayList<>();
        queue.drainTo(cancelled);
        for(ITaskDispatchable<?, ?> next: cancelled) {
            LoggerConstants.DEFAULT_LOGGER.info("Cancelling request to run schedule: {}", next.getName());
        }
    }

    @Override
    public void run() {
        while(isRunning && !brokerThread.isInterrupted()) {
            try {
                ITaskDispatchable<?, ?> scheduleDispatchable = poll(queue);
                if(scheduleDispatchable != null) {
                    QueueDispatcher qDispatcher = new QueueDispatcher(scheduleDispatchable, this);
                    Thread dispatchThread = new Thread(qDispatcher, scheduleDispatchable.toString());
                    dispatchThread.start();
                }
            } catch (Throwable ex) {
                // The interrupt from shutdown surfaces here as an exception thrown by poll.
                if(ex instanceof InterruptedException) { //interrupted, stop the broker
                    isRunning = false;
                    brokerThread.interrupt();
                } else { //log and keep trying to dispatch in case something else is queued
                    LoggerConstants.DEFAULT_LOGGER.info("Exception thrown when running scheduled task.", ex);
                }
            }
            if(!isRunning) break;
        }

        //drain remaining contents of queue
        shutdown();
    }

    private ITaskDispatchable<?, ?> poll(BlockingQueue<ITaskDispatchable<?, ?>> queue) throws InterruptedException {
        // Returns null after five idle seconds, letting the loop check isRunning again.
        return queue.poll(QUEUE_POLL_INTERVAL, TimeUnit.SECONDS);
    }
}
