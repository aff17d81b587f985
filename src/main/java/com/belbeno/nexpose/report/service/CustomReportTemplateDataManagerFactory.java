package com.belbeno.nexpose.report.service;

import com.belbeno.nex.nsc.report.jasper.template.IJasperVersionVerifier;
import com.belbeno.nex.nsc.report.jasper.template.JasperTemplateProcessor;
import com.belbeno.nex.nsc.report.jasper.template.JasperTemplateRepository;
import com.belbeno.nexpose.report.ReportTemplate;
import com.belbeno.nexpose.report.ReportTemplateType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks the data access for a template by its type. Each call builds a new processor rooted at
 * customDataDir/JasperReports, so nothing is shared between calls.
 */
public class CustomReportTemplateDataManagerFactory {

    private static final String JASPER_TEMPLATES_DIR = "JasperReports";

    /**
     * Create an ICustomReportTemplateDataAccess object based on the ReportTemplate type
     * @param customDataDir - The custom data directory
     * @param reportTemplate - The ReportTemplate
     * @return ICustomReportTemplateDataAccess - The custom report data access, or null if the template type is not supported
     */
    public static ICustomReportTemplateDataAccess getCustomReportTemplateDataAccess(final File customDataDir, final ReportTemplate reportTemplate) {
        if (reportTemplate.getType() == ReportTemplateType.JASPER) {
            IJasperVersionVerifier supportedVersionVerifier = new JasperTemplateDataModelVersionVerifier();
            List<IJasperVersionVerifier> verifiers = new ArrayList<>();
            verifiers.add(supportedVersionVerifier);
            // The data model version verifier is the only entry in the list.
            JasperTemplateProcessor templatePackageProcessor = JasperTemplateProcessor.createTemplatePackageProcessor(new JasperTemplateRepository(new File(customDataDir, JASPER_TEMPLATES_DIR)), verifiers);
            return new JasperReportTemplateDataAccess(templatePackageProcessor);
        }
        // Every non-Jasper type lands here, so callers must handle null.
        return null;
    }
}
