/*
 * Stores, replaces and deletes the Jasper resources tied to a report template ID through a
 * JasperTemplateProcessor. Create and update open the uploaded package as a JarFile and run
 * JarFileVerifier over all its entries against a fixed fingerprint set. Only then do they hand the
 * open jar to the processor. I/O and certificate failures become a ReportTemplateServiceException
 * with a message key and the FILE error type, while processor failures keep their exception code.
 */
package com.belbeno.nexpose.report.service;

import com.belbeno.credential.cert.InvalidCertificateException;
import com.belbeno.credential.cert.JarFileVerifier;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.nsc.report.jasper.template.JasperTemplatePackageException;
import com.belbeno.nex.nsc.report.jasper.template.JasperTemplateProcessor;
import com.belbeno.nexpose.report.ReportTemplate;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarFile;

public class JasperReportTemplateDataAccess implements ICustomReportTemplateDataAccess {

    /**
     * Set once in the constructor, which rejects null; all three operations delegate to it.
     */
    private final JasperTemplateProcessor m_packageProcessor;

    /**
     * Fingerprints accepted by JarFileVerifier for template packages, shared by create and update
     * and filled once at class load through an instance-initializer subclass of HashSet.
     */
    private static final Set<Long> REPORT_TEMPLATE_FINGERPRINTS = new HashSet<Long>() {{
        add(-7695848884918212974L);
    }};

    public JasperReportTemplateDataAccess(final JasperTemplateProcessor packageProcessor){
        if (packageProcessor == null) {
            throw new IllegalArgumentException("Argument packageProcessor cannot be null");
        }
        m_packageProcessor = packageProcessor;
    }

    @Override
    public void createCustomReportData(ReportTemplate reportTemplate, File templateFile) throws ReportTemplateServiceException {
        if (reportTemplate == null) {
            throw new IllegalArgumentException("Argument reportTemplate cannot be null");
        }
        // With verify set to true, JarFile checks entry signatures as entries are read;
        // try-with-resources closes the jar after the processor call returns, so the processor
        // must be done with it by then.
        try (JarFile jarFile = new JarFile(templateFile, true)) {
            // Verify jar file before accepting it
            JarFileVerifier jarFileVerifier = new JarFileVerifier(REPORT_TEMPLATE_FINGERPRINTS);
            try {
                // Runs before the processor sees the jar, so a package that fails verification
                // creates no template resources; certificate and read errors here map to the same
                // invalid-cert message key.
                jarFileVerifier.verifyAllFilesInJar(jarFile);
            } catch (InvalidCertificateException | IOException e) {
                throw new ReportTemplateServiceException("report.template.upload.file.invalid.cert", ReportTemplateServiceException.ErrorType.FILE, e);
            }
            m_packageProcessor.createJasperTemplateResources(reportTemplate.getID(), jarFile);
        } catch (IOException e) {
            throw new ReportTemplateServiceException("report.template.upload.file.invalid.cert", ReportTemplateServiceException.ErrorType.FILE, e);
        } catch (JasperTemplatePackageException e) {
            // Known exception codes are expected outcomes and pass through unlogged; a missing or
            // UNKNOWN_ERROR code is logged with its stack trace before being rethrown.
            if(e.getExceptionCode() == null || JasperTemplatePackageException.ExceptionCode.UNKNOWN_ERROR.equals(e.getExceptionCode())){
                LoggerConstants.DEFAULT_LOGGER.error("Error creating jasper template resources.", e);
            }
            throw new ReportTemplateServiceException(e.getExceptionCode(), e);
        }
    }

    @Override
    public void updateCustomReportData(ReportTemplate reportTemplate, File templateFile) throws ReportTemplateServiceException {
        if (reportTemplate == null) {
            throw new IllegalArgumentException("Argument reportTemplate cannot be null");
        }

        try (JarFile jarFile = new JarFile(templateFile, true)) {
            // Verify jar file before accepting it
            JarFileVerifier jarFileVerifier = new JarFileVerifier(REPORT_TEMPLATE_FINGERPRINTS);
            try {
                jarFileVerifier.verifyAllFilesInJar(jarFile);
            } catch (InvalidCertificateException | IOException e) {
                throw new ReportTemplateServiceException("report.template.upload.file.invalid.cert", ReportTemplateServiceException.ErrorType.FILE, e);
            }
            // Same flow as createCustomReportData, except that the processor updates the resources
            // for the template ID.
            m_packageProcessor.updateJasperTemplateResources(reportTemplate.getID(), jarFile);
        } catch (IOException e) {
            throw new ReportTemplateServiceException("report.template.upload.file.invalid.cert", ReportTemplateServiceException.ErrorType.FILE, e);
        } catch (JasperTemplatePackageException e) {
            if(e.getExceptionCode() == null || JasperTemplatePackageException.ExceptionCode.UNKNOWN_ERROR.equals(e.getExceptionCode())){
                LoggerConstants.DEFAULT_LOGGER.error("Error creating jasper template resources.", e);
            }
            throw new ReportTemplateServiceException(e.getExceptionCode(), e);
        }
    }

    @Override
    public void removeCustomReportData(ReportTemplate reportTemplate) throws ReportTemplateServiceException {
        if (reportTemplate == null) {
            throw new IllegalArgumentException("Argument reportTemplate cannot be null");
        }
        try {
            // Removal takes no package, so there is no jar or verification step, only the error
            // mapping.
            m_packageProcessor.removeTemplate(reportTemplate.getID());
        } catch(JasperTemplatePackageException e){
            if(e.getExceptionCode() == null || JasperTemplatePackageException.ExceptionCode.UNKNOWN_ERROR.equals(e.getExceptionCode())){
                LoggerConstants.DEFAULT_LOGGER.error("Error creating jasper template resources.", e);
            }
            throw new ReportTemplateServiceException(e.getExceptionCode(), e);
        }
    }
}
