package com.belbeno.nexpose.scan.pool;

/**
 * Base scan member pool manager.
 *
 */
public abstract class BaseScanPoolManager implements IScanPoolManager {
    private final IScanPoolMessageManager m_messageManager;

    /**
     * Initializes the scan pool manager with the message manager.
     *
     * @param messageManager Message manager to use.
     */
    public BaseScanPoolManager(IScanPoolMessageManager messageManager) {
        m_messageManager = messageManager;
    }

    @Override
    public IScanPoolMessageManager getMessageManager() {
        return m_messageManager;
    }
}
