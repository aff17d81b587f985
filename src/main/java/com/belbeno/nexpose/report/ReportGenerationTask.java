/*
 * Packages a report creation context as a silo-scoped task that runs as the report config's owner
 * in the report's locale, and records why the task was cancelled. cancel with a status and message
 * stores both before delegating, and getCancelInfo returns them as a pair.
 */
package com.belbeno.nexpose.report;

import com.belbeno.lang.Pair;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.SiloTask;
import com.belbeno.multitenant.user.UserID;

public class ReportGenerationTask extends SiloTask<IReportCreationContext>
{
    IReportCreationContext m_preCreationContext;
    /**
     * These defaults are what getCancelInfo reports when the plain cancel(boolean) is used.
     */
    private ReportStatus m_cancelStatus = ReportStatus.ABORTED;
    private String m_cancelMessage = "Report generation cancelled";

    public ReportGenerationTask( String name, SiloID siloID, IReportCreationContext preCreationContext)
    {
        // The owner string is parsed with Integer.valueOf, so a non-numeric or null owner throws
        // NumberFormatException before the task is built.
        super(name, siloID, new UserID(Integer.valueOf(preCreationContext.getReportConfig().getOwner())), preCreationContext.getReportLocale(), preCreationContext);
        m_preCreationContext = preCreationContext;
    }

    public IReportCreationContext getPreCreationContext()
    {
        return m_preCreationContext;
    }

    public boolean cancel( boolean mayInterruptIfRunning, ReportStatus status, String message )
    {
        // Status and message are recorded even if the underlying cancel returns false, so
        // getCancelInfo reflects the latest request, not whether it took effect.
        m_cancelStatus = status;
        m_cancelMessage = message;
        return cancel(mayInterruptIfRunning);
    }

    public Pair<ReportStatus, String> getCancelInfo()
    {
        return new Pair<ReportStatus, String>(m_cancelStatus, m_cancelMessage);
    }
}
