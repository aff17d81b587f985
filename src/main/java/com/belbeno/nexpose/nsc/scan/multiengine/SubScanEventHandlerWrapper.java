package com.belbeno.nexpose.nsc.scan.multiengine;

import com.belbeno.scan.log.handler.IScanEventHandler;
import com.belbeno.scan.log.handler.ScanEventHandlingException;

import java.time.Duration;

/**
 * Forwards only scan duration and policy rule counts to the wrapped handler. Completion, pause,
 * stop, fail and close are swallowed, so one subscan can never finish or close the shared handler.
 */
public class SubScanEventHandlerWrapper implements IScanEventHandler
{
    private final IScanEventHandler m_handler;

    public SubScanEventHandlerWrapper(IScanEventHandler handler)
    {
        m_handler = handler;
    }

    @Override
    public void scanDuration(Duration elapsedTime) throws ScanEventHandlingException
    {
        m_handler.scanDuration(elapsedTime);
    }

    @Override
    public void scanComplete() throws ScanEventHandlingException
    {
        /* NOOP */
    }

    @Override
    public void scanPause(String pauseReason) throws ScanEventHandlingException
    {
        /* NOOP */
    }

    @Override
    public void scanStop(String stopReason) throws ScanEventHandlingException
    {
        /* NOOP */
    }

    @Override
    public void scanFail(String failReason) throws ScanEventHandlingException
    {
        /* NOOP */
    }

    @Override
    public void scanPolicyEnabledRuleCount(String category, String policyName, String ruleId, String ruleTitle, int enabledRuleCount) throws ScanEventHandlingException
    {
        m_handler.scanPolicyEnabledRuleCount(category, policyName, ruleId, ruleTitle, enabledRuleCount);
    }

    /**
     * Not forwarded; the wrapped handler's owner is responsible for closing it.
     */
    @Override
    public void close() throws ScanEventHandlingException
    {
        /* NOOP */
    }
}
