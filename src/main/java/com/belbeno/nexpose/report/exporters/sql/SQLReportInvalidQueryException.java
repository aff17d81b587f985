/*
 * Signals a report query that failed for a reason other than a syntax or data error, carrying a
 * localized message and the fixed INVALID_QUERY SQL state.
 */
package com.belbeno.nexpose.report.exporters.sql;

import com.belbeno.db.postgres.PostgresSQLState;
import com.belbeno.db.postgres.PostgresTranslatedException;

import java.util.ResourceBundle;

/**
 * A class that indicates the SQL statement associated with a report was invalid.
 *
 */
public class SQLReportInvalidQueryException extends PostgresTranslatedException {

	/**
	 * Loaded once at class initialization from the bundle named after SQLReportExporter; both
	 * constructors read its sql.invalid key.
	 */
	private static ResourceBundle ms_bundle = ResourceBundle.getBundle(SQLReportExporter.class.getName());

    public SQLReportInvalidQueryException()
    {
        super(ms_bundle.getString("sql.invalid"));
        m_sqlState = PostgresSQLState.INVALID_QUERY;
    }

    public SQLReportInvalidQueryException( Exception exception )
    {
        super(ms_bundle.getString("sql.invalid"), exception );
        m_sqlState = PostgresSQLState.INVALID_QUERY;
    }

}
