/*
 * Console command that reports on two thread pools given at construction. For each pool it prints
 * the active thread count and the toString of every queued task, under its own heading. execute
 * builds one string by calling printTaskSummary for the normal executor and then the critical one.
 */
package com.belbeno.nexpose.nsc.console;

import com.belbeno.nex.cmd.CommandExecutionException;
import com.belbeno.nex.cmd.ConsoleCommand;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

public class TaskSummaryCommand extends ConsoleCommand {

    private ThreadPoolExecutor m_taskExecutor;
    private ThreadPoolExecutor m_criticalTaskExecutor;

    public TaskSummaryCommand(ThreadPoolExecutor taskExecutor, ThreadPoolExecutor criticalTaskExecutor) {
        super("^\\s*task\\s*summary\\s*$", "task summary", "Prints a summary of running and queued tasks.");

        // requireNonNull makes construction fail with a NullPointerException if either executor is
        // missing, so execute never sees a null pool.
        m_taskExecutor = Objects.requireNonNull(taskExecutor);
        m_criticalTaskExecutor = Objects.requireNonNull(criticalTaskExecutor);
    }

    @Override
    public String execute(Map<String, String> properties) throws CommandExecutionException {

        StringBuilder sb = new StringBuilder();
        sb.append("Task Executor").append("\n");
        sb.append("------------------------------------------------------------").append("\n");
        printTaskSummary(sb, m_taskExecutor);

        sb.append("\nCritical Task Executor").append("\n");
        sb.append("------------------------------------------------------------").append("\n");
        printTaskSummary(sb, m_criticalTaskExecutor);

        return sb.toString();
    }

    private void printTaskSummary(StringBuilder sb, ThreadPoolExecutor executor) {
        // Copies the queue into an array so the printed count and the listed tasks come from one
        // snapshot while workers keep taking tasks. getActiveCount is read separately and is only
        // approximate, so the two numbers may not match one moment.
        Runnable tasks[] = executor.getQueue().toArray(new Runnable[0]);
        sb.append(executor.getActiveCount())
                .append(" running task(s)")
                .append(", ")
                .append(tasks.length)
                .append(" queued").append("\n");

        sb.append("Queued tasks: ").append("\n");

        // An empty queue leaves just the "Queued tasks:" header with no lines under it.
        for (int i = 0; i < tasks.length; i++) {
            sb.append("- ").append(tasks[i].toString()).append("\n");
        }
    }
}
