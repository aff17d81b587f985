package com.belbeno.nexpose.scan;

import java.time.Duration;

/**
 * Times the import of a scan's results: it starts when created and stops when closed; the
 * duration is then recorded on the scan.
 */
public class ScanStatusHandler implements AutoCloseable
{
    private final long m_startNanos = System.nanoTime();
    private long m_endNanos = -1;

    /**
     * @return the time from the creation of this handler until it was closed, or until now while
     *         it is open.
     */
    public Duration getDuration()
    {
        long end = m_endNanos < 0 ? System.nanoTime() : m_endNanos;
        return Duration.ofNanos(end - m_startNanos);
    }

    /**
     * Stops the timing; the duration stays as it was at this moment.
     */
    @Override
    public void close()
    {
        if (m_endNanos < 0)
            m_endNanos = System.nanoTime();
    }
}
