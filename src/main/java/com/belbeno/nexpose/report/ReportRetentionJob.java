/*
 * Scheduler job for report retention in one silo. Its unique ID and display name come from the
 * silo ID, and two such jobs are equal when their unique IDs match, which means the silo IDs have
 * the same string form.
 */
package com.belbeno.nexpose.report;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.maintenance.AbstractRetentionJob;

public class ReportRetentionJob extends AbstractRetentionJob
{
    public ReportRetentionJob( SiloID siloID )
    {
        super(siloID);
    }

    @Override
    public String getUniqueID()
    {
        return "ReportRetentionJob-" + getSiloID().toString();
    }

    @Override
    public String getDisplayName()
    {
        return "Report Retention [SiloID: " + getSiloID() + "]";
    }

    @Override
    public boolean equals( Object o )
    {
        if (!(o instanceof ReportRetentionJob))
        {
            return false;
        }
        return getUniqueID().equals(((ReportRetentionJob) o).getUniqueID());
    }
}
