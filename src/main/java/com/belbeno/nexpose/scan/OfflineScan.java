package com.belbeno.nexpose.scan;

/**
 * Imports an offline scan through the local scan manager, on its own thread: the scan manager's
 * hooks are told that the scan started and then that it completed, which imports and integrates
 * its results; a hook that fails fails the scan.
 */
public class OfflineScan extends Thread
{
    private final OfflineScanContext m_context;

    /**
     * @param name the name of the scan
     * @param group the thread group of the scan, or null for that of the caller
     * @param context the context of the scan
     */
    public OfflineScan(String name, ThreadGroup group, OfflineScanContext context)
    {
        super(group, "Offline scan " + name);
        m_context = context;
    }

    /**
     * @return the context of the scan.
     */
    public OfflineScanContext getContext()
    {
        return m_context;
    }

    @Override
    public void run()
    {
        ScanManager scanManager = m_context.getScanManager();
        try
        {
            for (IScanHook hook : scanManager.getScanHooks())
                hook.scanStarted(m_context);
            scanManager.finish(m_context, ScanStatus.STATUS_SUCCESS, null);
            for (IScanHook hook : scanManager.getScanHooks())
                hook.scanCompleted(m_context);
        }
        catch (RuntimeException e)
        {
            String reason = "The offline scan failed: " + e.getMessage();
            scanManager.finish(m_context, ScanStatus.STATUS_FAILED, reason);
            for (IScanHook hook : scanManager.getScanHooks())
                hook.scanFailed(m_context, reason);
        }
    }
}
