/*
 * Checked error for the report image service, holding a message or a wrapped cause.
 */
package com.belbeno.nexpose.report.service;

public class ReportImageServiceException extends Exception {
    public ReportImageServiceException(String message) {
        super(message);
    }

    public ReportImageServiceException(Throwable aThrowable) {
        super(aThrowable);
    }
}
