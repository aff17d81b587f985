/*
 * A ReportSaveException subtype that carries only a message.
 */
package com.belbeno.nexpose.report;

public class ReportValidationException extends ReportSaveException
{

    public ReportValidationException(String message)
    {
        super(message);
    }

}
