/*
 * Queues asset-storage tasks from every DHCPServiceTask on one static queue bounded at 1,000,000.
 * A single daemon thread, started when the class loads, runs them in arrival order. stop() cancels
 * one source's waiting tasks, matched by identity, and the processor skips cancelled ones.
 */
package com.belbeno.nexpose.discovery.dhcp;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.thread.DaemonThreadFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

public class DHCPStorageExecutor {

	private static final ScheduledExecutorService ms_scheduler;
	private static final int MAX_TASKS = 1000000;
	private static final LinkedBlockingQueue<DHCPSiloTask> ms_siloTasks = new LinkedBlockingQueue<>(MAX_TASKS);

	static {
		ms_scheduler = Executors.newScheduledThreadPool(1,
				new DaemonThreadFactory("DHCP-Discovery-Consumer"));
		ms_scheduler.execute(new DiscoveryQueueProcessor());
	}

	public void submit(AdminSiloTask<Void> task, DHCPServiceTask source) {
		DHCPSiloTask siloTask = new DHCPSiloTask(task, source);
		// add throws IllegalStateException when the queue is full, which the caller catches.
		ms_siloTasks.add(siloTask);
	}

	public void stop(Object source) {
        // Only tasks still waiting in the queue are visited; one already taken by the processor is
        // not reached.
        for (DHCPSiloTask task : ms_siloTasks)
        {
            if (task.m_source == source)
            {
            	task.m_adminSiloTask.cancel(false);
            }
        }
    }

	static BlockingQueue<?> getSiloTasks() {
		return ms_siloTasks;
	}

	private class DHCPSiloTask
	{
		private final Object m_source;
		private final AdminSiloTask<Void> m_adminSiloTask;

		public DHCPSiloTask(AdminSiloTask<Void> adminSiloTask, Object source)
		{
			this.m_adminSiloTask = adminSiloTask;
			this.m_source = source;
		}

	}


	private static class DiscoveryQueueProcessor implements Runnable {

		@Override
		public void run() {
			// Catching Throwable keeps the single consumer thread alive after any failed task.
			while (true) {
				try {
					DHCPSiloTask adminSiloTask = ms_siloTasks.take();
					adminSiloTask.m_adminSiloTask.runSynchronously();
				} catch (CancellationException e) {
					// cancelled tasks are skipped
				} catch (Throwable e) {
					LoggerConstants.DEFAULT_LOGGER
							.error("Unable to store discovered asset: ", e);
				}
			}
		}

	}
}
