/*
 * Runs one round of scan-pool message exchange between this console and a single engine, as a
 * Runnable meant to be scheduled repeatedly. Each run skips hosted engines, reads the engine
 * status, throttles engines whose status is 80, checks for next-generation pooling support and
 * then calls doMessageExchange. Failures are logged or dropped instead of being thrown to the
 * caller.
 */
package com.belbeno.nexpose.nsc.scan.pool;

import com.belbeno.log.LoggerConstants;
import com.belbeno.logging.LogContext;
import com.belbeno.logging.LogMessageBuilder;
import com.belbeno.nexpose.nsc.NSEScanManager;
import com.belbeno.nexpose.scan.pool.IScanPoolMessageManager;
import com.belbeno.nexpose.scan.pool.id.ScanPoolConsoleID;

import java.io.IOException;
import java.util.Objects;

public class MessageExchangeThread implements Runnable
{
    private static final int UNAUTHORIZED_ENGINE_MESSAGE_RETRY_INTERVAL = 10;

    private final NSEScanManager m_scanManager;
    private final ScanPoolConsoleID m_consoleID;
    private final IScanPoolMessageManager m_messageManager;
    /**
     * Counts skipped runs while the status is 80. It is reset only when it reaches the limit;
     * other statuses leave it unchanged.
     */
    private int m_tryTimes;

    public MessageExchangeThread(NSEScanManager scanManager, ScanPoolConsoleID consoleID, IScanPoolMessageManager messageManager)
    {
        m_tryTimes = 0;
        // Only the scan manager is null-checked, because every path, including each catch block,
        // calls it.
        Objects.requireNonNull(scanManager);
        m_scanManager = scanManager;
        m_consoleID = consoleID;
        m_messageManager = messageManager;
    }

    @Override
    public void run()
    {
        try
        {
            if (m_scanManager.isHostedScanEngine())
            {
                return;
            }
        
            byte status;
            try
            {
                status = m_scanManager.getScanEngineStatus();
            }
            catch (Exception e)
            {
                LoggerConstants.DEFAULT_LOGGER.error(LogMessageBuilder.log("Problem getting engine status: ")
                        .with(LogContext.context(m_scanManager.getEngineID())), e);
                return;
            }
            // At status 80 the exchange goes ahead on one run in eleven: ten runs are skipped
            // while the counter climbs from 0 to 10, then the eleventh resets it to 0 and falls
            // through. A null scan-pool engine ID stops the run every time.
            if (80 == status)
            {
                if (m_scanManager.isNullScanPoolEngineID())
                {
                    return;
                }
                if (m_tryTimes < UNAUTHORIZED_ENGINE_MESSAGE_RETRY_INTERVAL)
                {
                    ++m_tryTimes;
                    return;
                }
                m_tryTimes = 0;
            }
            try
            {
                if (!m_scanManager.isNextGenerationEnginePoolingSupported()) {
                    return;
                }
            }
            catch (Exception e)
            {
                LoggerConstants.DEFAULT_LOGGER.error(LogMessageBuilder.log("Problem communicating with the engine: ")
                        .with(LogContext.context(m_scanManager.getEngineID())), e);
                return;
            }
            try
            {
                m_scanManager.doMessageExchange(m_consoleID, m_messageManager);
            }
            catch (IOException | RuntimeException e)
            {
                // An IOException from the exchange is dropped without logging; only runtime
                // exceptions are logged.
                if (e instanceof RuntimeException)
                {
                    LoggerConstants.DEFAULT_LOGGER.error(LogMessageBuilder.log("Uncaught exception thrown while exchanging messages: {}")
                            .with(LogContext.context(m_scanManager.getEngineID())), e.getMessage(), e);
                }
            }
        }
        catch (Throwable e)
        {
            LoggerConstants.DEFAULT_LOGGER.warn(LogMessageBuilder.log("Uncaught exception while exchanging messages: {}")
                    .with(LogContext.context(m_scanManager.getEngineID())), e.getMessage(), e);
        }
    }
}
