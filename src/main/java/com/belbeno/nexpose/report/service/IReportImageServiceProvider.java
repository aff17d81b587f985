/*
 * Exposes one accessor that hands callers the report image service.
 */
package com.belbeno.nexpose.report.service;

public interface IReportImageServiceProvider {
    ReportImageService getReportImageService();
}
