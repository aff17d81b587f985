/*
 * Answers whether a report config, format or template is allowed under the license by querying the
 * feature set given to the constructor. That feature set is the only state, and it is never
 * replaced. Every public method throws on a null argument and returns true when the item is
 * allowed. isReportLicensed applies ordered rules in which the first match decides: the
 * format-specific rules come first, then the policy and risk-scorecard template rules, then XCCDF,
 * then export support, then edition-based fallbacks. isReportTemplateLicensed branches on template
 * type, and for some types it checks every section's required option through allSectionsLicensed.
 */
package com.belbeno.nexpose.report.service;

import com.belbeno.editions.IFeatureSet;
import com.belbeno.editions.LicensedOption;
import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.nexpose.report.BuiltinReportTemplates;
import com.belbeno.nexpose.report.ReportConfig;
import com.belbeno.nexpose.report.ReportFormat;
import com.belbeno.nexpose.report.ReportSection;
import com.belbeno.nexpose.report.ReportSectionConfig;
import com.belbeno.nexpose.report.ReportTemplate;
import com.belbeno.nexpose.report.ReportTemplateType;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class ReportLicenseChecker {
    /**
     * Never null once constructed, because the constructor rejects null, so no method needs to
     * re-check it.
     */
    private IFeatureSet<ReportTemplateID> m_featureSet;
    
    public ReportLicenseChecker(IFeatureSet<ReportTemplateID> featureSet) {
        if (featureSet == null) {
            throw new IllegalArgumentException("FeatureSet passed was null");
        }
        m_featureSet = featureSet;
    }
    
    public boolean checkStoreOnServer(ReportConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("ReportConfig was null");
        }
        
        // The method returns false only when multi-tenancy is supported and both store flags are
        // set. In every other case the config passes.
        if (m_featureSet.isMultiTenantSupported()) {
            if (config.getStoreOnServer() && config.getStoreCopyOnServer()) {
                return false;
            }
        }
        
        return true;
    }
    
    public boolean checkValidatedVulneFilter(ReportConfig config) {
        Objects.requireNonNull(config, "ReportConfig was null");
        String edition = m_featureSet.getEdition();
        // Passes when the config has no validated-vulns-only filter, or when the edition is
        // neither Community nor Express, compared case-insensitively. Example: edition "community"
        // with that filter present gives false, while "Enterprise" with the filter gives true.
        return (!config.getFilterData("validated-vulns-only").hasNext()) || !(edition.equalsIgnoreCase("Community") || edition.equalsIgnoreCase("Express"));
    }
    
    public boolean checkDistribution(ReportConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("ReportConfig was null");
        }
        
        // Distribution support matters only for configs that actually distribute the report.
        // Configs that don't distribute always pass.
        if (config.distributeReport()) {
            return m_featureSet.isReportDistributionSupported();
        }
        
        return true;
    }
    
    public boolean checkSMTPRelay(ReportConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("ReportConfig was null");
        }
        
        // A null or empty SMTP server means no relay is requested, so the config passes regardless
        // of license.
        if (config.getSMTPServer() != null && (!config.getSMTPServer().isEmpty())) {
            return m_featureSet.isSmtpRelayServerSupported();
        }
        
        return true;
    }

    /**
     * Ensures the report config passed in is eligible to be generated/scheduled,
     * based on the selected format, the selected template and the license agreement.
     * 
     * @return False if this report config cannot be generated/scheduled under
     *         current license. True, otherwise.
     */
    @SuppressWarnings("unchecked")
    public boolean isReportLicensed(ReportConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("ReportConfig was null");
        }

        // check if the report format is licensed
        ReportFormat selectedFormat = config.getExporterConfig().getFormat();
        ReportTemplate selectedTemplate = config.getTemplate();
        // check cyberscope format
        if (ReportFormat.CYBERSCOPE.equals(selectedFormat)) {
            // CYBERSCOPE is allowed if either of the two feature checks is true, whatever template
            // is selected.
            return m_featureSet.isFDCCSupported() || m_featureSet.isUSGCBSupported();
        }
        // check csv format
        if (ReportFormat.CSV.equals(selectedFormat)) {
            // For CSV, the rich data export option allows any template. Without it, a non-null
            // template listed in the license is required, so a null template gives false.
            if (m_featureSet.isLicensedOption(LicensedOption.RICHDATAEXPORT)) {
                return true;
            }

            return selectedTemplate != null
                    && m_featureSet.licenseContainsTemplate(selectedTemplate.getID());
        }
        // check sql format
        if (ReportFormat.SQL.equals(selectedFormat)
                && m_featureSet.isLicensedOption(LicensedOption.RICHDATAEXPORT)) {
            return true;
        }

        // check report template if policy related
        if (selectedTemplate != null) {
            // These five policy templates require the policy engine option for any format that
            // reaches this point. That makes this rule stricter than the export-support check
            // further down.
            if (BuiltinReportTemplates.POLICY_SUMMARY_ID.equals(selectedTemplate.getID())
                    || BuiltinReportTemplates.RULE_BREAKDOWN_SUMMARY_ID.equals(selectedTemplate.getID())
                    || BuiltinReportTemplates.POLICY_DETAILS_ID.equals(selectedTemplate.getID())
                    || BuiltinReportTemplates.TOP_POLICY_REMEDIATIONS_ID.equals(selectedTemplate.getID())
                    || BuiltinReportTemplates.TOP_POLICY_REMEDIATIONS_WITH_DETAILS_ID
                            .equals(selectedTemplate.getID())) {
                return m_featureSet.isLicensedOption(LicensedOption.POLICYENGINEV2);
            }

            // The risk scorecard needs the custom reporting option, and this also takes precedence
            // over export support.
            if (BuiltinReportTemplates.RISK_SCORECARD_ID.equals(selectedTemplate.getID()))
                return m_featureSet.isLicensedOption(LicensedOption.CUSTOMREPORTING);
        }

        // Both XCCDF formats depend on the policy engine option, even when the template is null.
        if (ReportFormat.XCCDF_CSV.equals(selectedFormat)
                || ReportFormat.XCCDF_XML.equals(selectedFormat)) {
            return m_featureSet.isLicensedOption(LicensedOption.POLICYENGINEV2);
        }

        // With export support, every format still undecided at this point is allowed, including
        // formats such as RTF or TEXT under any edition.
        if (m_featureSet.isExportingSupported()) {
            return true;
        }

        // check report format if simplexml
        if (ReportFormat.SIMPLE_XML.equals(selectedFormat) || ReportFormat.RAW_XML.equals(selectedFormat)
                || ReportFormat.RAW_XML2.equals(selectedFormat)) {
            return true;
        }

        // If Community edition,
        if ("Community".equals(m_featureSet.getEdition())) {

            // A Community report needs a concrete template, because only listed templates are
            // available in that edition.
            if (selectedTemplate == null) {
                return false;
            }

            // Example: Community with PDF and a template not listed in the license gives false.
            // Community with RTF gives false without looking at the template at all.
            if (ReportFormat.PDF.equals(selectedFormat) || ReportFormat.HTML.equals(selectedFormat)) {
                // just check if license contains template
                return m_featureSet.licenseContainsTemplate(selectedTemplate.getID());
            }

            return false;
        }

        // Other editions without export support are limited to document formats.
        if (ReportFormat.HTML.equals(selectedFormat) || ReportFormat.PDF.equals(selectedFormat)
                || ReportFormat.RTF.equals(selectedFormat) || ReportFormat.TEXT.equals(selectedFormat)) {
            return true;
        }

        return false;
    }

    /**
     * Checks if the report format is available for current edition.
     * 
     * @return True if format is available, false otherwise
     */
    public boolean isReportFormatAllowed(ReportFormat format) {
        // Decides from the format alone, with no template involved, so its answers can differ from
        // isReportLicensed. For example, CSV is always true here outside Community.
        if (format == null) {
            throw new IllegalArgumentException("ReportFormat was null.");
        }

        // Check if Community Edition
        if ("Community".equals(m_featureSet.getEdition())) {
            // Community editions get only PDF, HTML and the three XML formats, and license options
            // are never consulted on this path.
            if (ReportFormat.PDF.equals(format) || ReportFormat.HTML.equals(format)
                    || ReportFormat.SIMPLE_XML.equals(format) || ReportFormat.RAW_XML.equals(format)
                    || ReportFormat.RAW_XML2.equals(format)) {
                return true;
            }

            return false;
        }

        if (ReportFormat.XCCDF_CSV.equals(format) || ReportFormat.XCCDF_XML.equals(format)) {
            return m_featureSet.isLicensedOption(LicensedOption.POLICYENGINEV2);
        }

        if (ReportFormat.SQL.equals(format)) {
            return m_featureSet.isLicensedOption(LicensedOption.RICHDATAEXPORT);
        }

        if (ReportFormat.CYBERSCOPE.equals(format)) {
            return m_featureSet.isFDCCSupported() || m_featureSet.isUSGCBSupported();
        }

        // Any format not caught above, including CSV, HTML and PDF, is allowed for non-Community
        // editions.
        return true;
    }

    public boolean isReportTemplateLicensed(ReportTemplate template) {
        if (template == null) {
            throw new IllegalArgumentException("Template parameter was null");
        }

        // For DATA templates, rich data export allows every template, and otherwise the template
        // must be listed in the license.
        if (ReportTemplateType.DATA.equals(template.getType())) {
            // Check sql export license
            if (m_featureSet.isLicensedOption(LicensedOption.RICHDATAEXPORT)) {
                return true;
            }
            // Check csv export license
            return m_featureSet.licenseContainsTemplate(template.getID());
        } else if (ReportTemplateType.JASPER.equals(template.getType())) {
            // JASPER templates follow the same policy and risk-scorecard rules as
            // isReportLicensed. Other JASPER templates are allowed when template upload is
            // supported, or when the template is listed in the license.
            if (BuiltinReportTemplates.POLICY_SUMMARY_ID.equals(template.getID())
                    || BuiltinReportTemplates.RULE_BREAKDOWN_SUMMARY_ID.equals(template.getID())
                    || BuiltinReportTemplates.POLICY_DETAILS_ID.equals(template.getID())
                    || BuiltinReportTemplates.TOP_POLICY_REMEDIATIONS_ID.equals(template.getID())
                    || BuiltinReportTemplates.TOP_POLICY_REMEDIATIONS_WITH_DETAILS_ID.equals(template.getID())) {
                // Check for Policy Engine license
                return m_featureSet.isLicensedOption(LicensedOption.POLICYENGINEV2);
            }

            if (BuiltinReportTemplates.RISK_SCORECARD_ID.equals(template.getID())) {
                // Check for custom reporting license
                return m_featureSet.isLicensedOption(LicensedOption.CUSTOMREPORTING);
            }

            if (m_featureSet.isUploadReportTemplatesSupported()) {
                return true;
            }

            return m_featureSet.licenseContainsTemplate(template.getID());
        } else {
            // Templates that are neither DATA nor JASPER are checked against the license list in
            // Community. In other editions they are checked section by section.
            if ("Community".equals(m_featureSet.getEdition())) {
                return m_featureSet.licenseContainsTemplate(template.getID());
            } else {
                return allSectionsLicensed(template);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private boolean allSectionsLicensed(ReportTemplate template) {
        // check if all section are unlocked
        List<LicensedOption> licensedOptions = m_featureSet.getLicensedOptions();
        ReportSectionConfig reportSectionConfig;
        ReportSection section;
        // for each section, check if licensed
        for (Iterator<ReportSectionConfig> i = template.getReportSections(); i.hasNext();) {
            // get the config
            reportSectionConfig = i.next();

            try {
                // Each section config is instantiated to learn its required option. An
                // instantiation failure becomes an unchecked exception that names the section.
                section = reportSectionConfig.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException("Failed to instantiate Report Section "
                        + reportSectionConfig.getName(), e);
            }

            // A null option name means the section needs no license.
            String requiredLicense = section.getLicenseOption();

            // check if premium
            if (requiredLicense != null) {
                // check if unlocked
                if (!licensedOptions.contains(LicensedOption.valueOf(requiredLicense))) {
                    // The first section whose required option is missing makes the whole template
                    // unlicensed. A template with no sections returns true.
                    return false;
                }
            }

        }

        return true;
    }
}
