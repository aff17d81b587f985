package com.belbeno.nexpose.report;

/**
 * Thrown when a report fails to save.
 */
public class ReportSaveException extends ReportException {

    /**
     * Creates the exception with the given detail message.
     */
    public ReportSaveException(final String message) {
        super(message);
    }
}
