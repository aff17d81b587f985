package com.belbeno.nexpose.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.db.postgres.PostgresSQLState;
import com.belbeno.nexpose.report.exporters.sql.SQLReportInvalidQueryException;

import org.junit.jupiter.api.Test;

/**
 * The query of a SQL report export is checked before it reaches the database: anything but a
 * single SELECT is refused as an invalid query, with the exporter's message for the user.
 */
class ReportServiceQueryValidationTest
{
    @Test
    void refusesAStatementThatIsNotASelect()
    {
        SQLReportInvalidQueryException refused = assertThrows(SQLReportInvalidQueryException.class,
            () -> new ReportService().validateQuery("DELETE FROM dim_asset", null));

        assertEquals(PostgresSQLState.INVALID_QUERY, refused.getErrorState());
        assertFalse(refused.getMessage().trim().isEmpty());
    }
}
