package com.belbeno.nexpose.nsc.maintenance;

public class NexposeRecoveryTask extends BaseRecoveryTask {
    /**
     * This task boots into maintenance mode and is not automatic, so executeCurrentTask only marks
     * it started; performTask must be called separately.
     */
    public NexposeRecoveryTask(String failureKey, Throwable error) {
        super(failureKey, error);
        m_type = "recovery";
        m_name = "NexposeRecovery";
        m_desc = "Allows users to perform various maintenance tasks in case of unexpected failures.";
        m_bootmode = "maintenance";
        m_priority = 10;
        m_status = 1;
        m_isAutomatic = false;
    }

    /** Performs the task as needed */
    @Override
    public boolean performTask() {
        // Completion sets status 6 with an empty message and always reports success.
        setCurrentStatus(6, "");
        return true;
    }

    /**
     * Attempts to cancel a particular task. Cancel tasks are called by the admin.
     *
     * @return always true
     */
    @Override
    public boolean cancelTask() {
        setCurrentStatus(5, "Cancelled by admin.");

        return true;
    }
}
