package com.belbeno.nexpose.report.service;

import com.belbeno.nexpose.report.ReportTemplate;

import java.io.File;

/**
 * ICustomReportTemplateDataAccess is for creating, updating and removing custom data associated with ReportTemplates
 */
public interface ICustomReportTemplateDataAccess {

    /**
     * Create the custom data associated with a custom template based on it's template ID
     * @param reportTemplate - Template to create custom data for
     * @param templateFile - The template package file
     * @throws ReportTemplateServiceException - Thrown when failing to create the custom data
     */
    void createCustomReportData(ReportTemplate reportTemplate, File templateFile) throws ReportTemplateServiceException;

    /**
     * Update the custom data associated with a customer template based on it's template ID
     * @param reportTemplate - Template to update Template data for
     * @param templateFile - The template package file
     * @throws ReportTemplateServiceException - Thrown when failing to update the custom data
     */
    void updateCustomReportData(ReportTemplate reportTemplate, File templateFile) throws ReportTemplateServiceException;

    /**
     * Remove custom data associated with a custom template based on it's template ID
     * @param reportTemplate - Template to remove Template data for
     * @throws ReportTemplateServiceException - Thrown when failing to remove the custom data
     */
    void removeCustomReportData(ReportTemplate reportTemplate) throws ReportTemplateServiceException;
}
