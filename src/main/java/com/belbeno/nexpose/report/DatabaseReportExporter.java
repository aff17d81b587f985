package com.belbeno.nexpose.report;

import com.belbeno.nexpose.datastore.DataStoreExporter;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Exports the data of the scans of a non-cumulative report into an external database over JDBC,
 * with the connection properties of the report template.
 */
public class DatabaseReportExporter extends com.belbeno.nexpose.report.cumulative.DatabaseReportExporter
{
    @Override
    protected DataStoreExporter exporter(ILegacyReportCreationContext context, Connection connection) throws SQLException
    {
        return context.getDataStoreManager().exporter(connection);
    }
}
