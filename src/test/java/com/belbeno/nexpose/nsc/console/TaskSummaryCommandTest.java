package com.belbeno.nexpose.nsc.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The "task summary" console command over two live executors.
 */
class TaskSummaryCommandTest
{
	private static ThreadPoolExecutor newExecutor()
	{
		return new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
	}

	private static Runnable named(String name)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
			}

			@Override
			public String toString()
			{
				return name;
			}
		};
	}

	@Test
	void reportsRunningAndQueuedTasksOfEachExecutor() throws Exception
	{
		ThreadPoolExecutor tasks = newExecutor();
		ThreadPoolExecutor critical = newExecutor();
		CountDownLatch started = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		try
		{
			tasks.execute(() -> {
				started.countDown();
				try
				{
					release.await();
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			});
			assertTrue(started.await(10, TimeUnit.SECONDS));
			tasks.execute(named("report generation"));
			tasks.execute(named("asset retention"));

			TaskSummaryCommand command = new TaskSummaryCommand(tasks, critical);
			Map<String, String> params = command.match(" task summary ");
			assertNotNull(params);
			String output = command.execute(params);

			String line = "------------------------------------------------------------\n";
			assertEquals("Task Executor\n" + line
					+ "1 running task(s), 2 queued\n"
					+ "Queued tasks: \n"
					+ "- report generation\n"
					+ "- asset retention\n"
					+ "\nCritical Task Executor\n" + line
					+ "0 running task(s), 0 queued\n"
					+ "Queued tasks: \n", output);
		}
		finally
		{
			release.countDown();
			tasks.shutdownNow();
			critical.shutdownNow();
		}
	}
}
