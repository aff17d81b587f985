/*
 * Builds a read-only view of one report type for the controller layer, either from a report
 * template plus the formats it supports or from a single non-templated export format. Each
 * constructor checks its inputs, then fills the fields through setters. The name and description
 * come from the template's descriptor or from i18n messages, the icon and preview URIs come from
 * listing an image directory, and the format map is filled from the message source. In the
 * template constructor, a loop over section configs decides which extra settings the type needs
 * and can narrow its formats to RTF alone. After construction the getters and is... checks read
 * that state, and the public flag setters can still change it.
 */
package com.belbeno.nexpose.nsc.controller.dto;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.nexpose.report.BuiltinReportTemplates;
import com.belbeno.nexpose.report.ReportFormat;
import com.belbeno.nexpose.report.ReportFormat.ReportFormatTemplateType;
import com.belbeno.nexpose.report.ReportSectionConfig;
import com.belbeno.nexpose.report.ReportTemplate;
import com.belbeno.nexpose.report.ReportTemplateDescriptor;
import com.belbeno.nexpose.report.ReportTemplateType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.context.MessageSource;

/**
 * This class represents a report template type.
 *
 */

public class ReportTypeDTO
{
    //Keys for i18n strings
    private final static String REPORT_FORMAT_KEY = "report.type.format.";
    /**
     * Combined with REPORT_FORMAT_KEY around a format ID: ID csv gives report.type.format.csv.name
     * and report.type.format.csv.description.
     */
    private final static String REPORT_FORMAT_NAME_KEY = ".name";
    private final static String REPORT_FORMAT_DESCRIPTION_KEY = ".description";

    /**
     * The supported report output types
     *
     */
    public enum OutputType
    {
        /**
         * The type's used to generate documents (such as a pdf)
         */
        DOCUMENT,
        /**
         * A non-templated report format used to export data to other systems
         */
        EXPORT;
    }

    /**
     * Set by both constructors; for export types it always holds the audit report template ID,
     * which getID then ignores.
     */
    private ReportTemplateID m_templateID;
    private String m_name;
    private String m_description;
    private String m_imageURI;
    /**
     * Filled in sorted file-name order by setImageURIs, which clears it first; exposed only as an
     * unmodifiable view.
     */
    private List<String> m_previewImageURIs = new ArrayList<String>();
    private OutputType m_outputType;
    private boolean m_isTemplateDeprecated;
    private boolean m_isJasperTemplate;
    private boolean m_isBaselineSettingsRequired;
    private boolean m_isRiskTrendSettingsRequired;
    private boolean m_isVulnerabiltySectionRequired;
    private boolean m_isPolicySectionRequired;
    // <Format ID, Format Name>
    private Map<String, String> m_supportedFormats = new HashMap<String, String>();

    /**
     * Used as the icon when the image directory cannot be listed or has no file whose name
     * contains ICON_IDENTIFIER.
     */
    private static final String DEFAULT_ICON_NAME = "default-icon.gif";
    private final static String ICON_IDENTIFIER = "icon.";
    /**
     * Appended by getID so a template type and a format type with the same base ID still get
     * different IDs.
     */
    private final static String TEMPLATE_SUFFIX = "-TEMPLATE";
    private final static String FORMAT_SUFFIX = "-FORMAT";

    /**
     * This constructor creates a template report type
     * 
     * @param template The template to be represented
     * @param supportedFormats A list of the formats that are supported by this template
     * @param imageURIPrefix The web prefix of the image's location
     * @param reportImageDirectoryFile Where the report images are located on the local filesystem
     * @param messageSource the message source to use to get the format i18n strings
     */
    public ReportTypeDTO(ReportTemplate template, Collection<ReportFormat> supportedFormats, String imageURIPrefix, File reportImageDirectoryFile, MessageSource messageSource, Locale locale)
    {
        // Every argument except imageURIPrefix is checked here; the prefix is only concatenated
        // into URIs.
        if (template == null)
        {
            throw new IllegalArgumentException("The report template cannot be null");
        }
        if (supportedFormats == null)
        {
            throw new IllegalArgumentException("The supported formats cannot be null");
        }
        if (reportImageDirectoryFile == null)
        {
            throw new IllegalArgumentException("The report image directory cannot be null");
        }
        if (messageSource == null)
        {
            throw new IllegalArgumentException("The message source cannot be null");
        }
        if (locale == null)
        {
            throw new IllegalArgumentException("The locale cannot be null");
        }
        ReportTemplateType templateType = template.getType();
        // Data templates count as exports; every other template produces a document.
        setOutputType(template.isDataType() ? OutputType.EXPORT : OutputType.DOCUMENT);
        setDeprecated(template.isDeprecated());
        setJasperTemplate(ReportTemplateType.JASPER == templateType);
        setTemplateID((String) template.getID().getID());
        // Prefers the locale-specific descriptor and falls back to the default one.
        ReportTemplateDescriptor reportTemplateDescriptor = template.getDescriptor(locale) != null ? template.getDescriptor(locale) : template.getDescriptor();
        // With no descriptor at all, the template ID serves as both name and description; a
        // descriptor with a null name or description makes setName or setDescription throw
        // IllegalArgumentException.
        setName(reportTemplateDescriptor == null ? (String)template.getID().getID() : reportTemplateDescriptor.getName());
        setDescription(reportTemplateDescriptor == null ? (String)template.getID().getID() : reportTemplateDescriptor.getDescription());
        // Template images are looked up in a subdirectory named after the template ID.
        setImageURIs((String) m_templateID.getID(), imageURIPrefix, reportImageDirectoryFile);
        // Both start false and only the section loop below can raise them, so Jasper and data
        // templates never require these settings.
        setBaselineSettingsRequired(false);
        setRiskTrendSettingsRequired(false);

        // Only templates that are neither Jasper nor data have their section configs inspected
        // here.
        if (ReportTemplateType.JASPER != templateType && ReportTemplateType.DATA != templateType)
        {
            setVulnerabiltySectionRequired(false);
            setPolicySectionRequired(false);
            //Loop over the sections to determine if we should ask the user for additional information.
            Iterator<ReportSectionConfig> sectionIterator = template.getReportSections();

            // Flags are only ever raised, never cleared, so one section needing a setting is
            // enough to make the whole type need it.
            while (sectionIterator.hasNext())
            {
                ReportSectionConfig currentConfig = sectionIterator.next();
                if (currentConfig.isBaselineRequired())
                {
                    setBaselineSettingsRequired(true);
                }
                if (currentConfig.isRiskTrendRequired())
                {
                    setRiskTrendSettingsRequired(true);
                }
                if (currentConfig.isVulnerabilityFilterSupported())
                {
                    setVulnerabiltySectionRequired(true);
                }
                if (currentConfig.isRTFRestricted())
                {
                    // Replaces the caller's format list for this object only: any RTF-restricted
                    // section limits the type to RTF whatever formats were passed in, and later
                    // sections cannot widen it again.
                    supportedFormats = Collections.singletonList(ReportFormat.RTF);
                    
                }
            }
        }
        else
        {
            // Jasper and data templates always ask for the vulnerability section; the policy
            // section is required only for the four built-in policy templates compared below.
            setVulnerabiltySectionRequired(true);
            setPolicySectionRequired(BuiltinReportTemplates.POLICY_DETAILS_ID.equals(template.getID()) ||
                                    BuiltinReportTemplates.RULE_BREAKDOWN_SUMMARY_ID.equals(template.getID()) ||
                                    BuiltinReportTemplates.TOP_POLICY_REMEDIATIONS_ID.equals(template.getID()) ||
                                    BuiltinReportTemplates.TOP_POLICY_REMEDIATIONS_WITH_DETAILS_ID.equals(template.getID()));
        }

        // Runs after the loop so that an RTF restriction found there is what gets stored.
        setSupportedFormats(supportedFormats, messageSource, locale);
    }

    /**
     * This constructor is used to construct non-templated report types
     * 
     * @param onlySupportedFormat The non-templated format to be represented
     * @param imageURIPrefix The web prefix of the image's location
     * @param reportImageDirectoryFile Where the report images are located on the local filesystem
     * @param messageSource the message source to use to get the format i18n strings
     */
    public ReportTypeDTO(ReportFormat onlySupportedFormat, String imageURIPrefix, File reportImageDirectoryFile, MessageSource messageSource, Locale locale)
    {
        // Only non-templated formats are accepted; templated formats go through the template
        // constructor.
        if (onlySupportedFormat.getTemplateType() != ReportFormatTemplateType.NOT_TEMPLATED)
        {
            throw new IllegalArgumentException("The report format must be non-templated");
        }

        if (reportImageDirectoryFile == null)
        {
            throw new IllegalArgumentException("The report image directory cannot be null");
        }
        if (messageSource == null)
        {
            throw new IllegalArgumentException("The message source cannot be null");
        }
        if (locale == null)
        {
            throw new IllegalArgumentException("The locale cannot be null");
        }


        setOutputType(OutputType.EXPORT);
        setJasperTemplate(false);
        setBaselineSettingsRequired(false);
        setRiskTrendSettingsRequired(false);
        setPolicySectionRequired(false);
        // Every non-templated format except ARF, database, the two OVAL formats, CyberScope and
        // XCCDF CSV asks for the vulnerability section.
        setVulnerabiltySectionRequired(onlySupportedFormat != ReportFormat.ARF &&
                                        onlySupportedFormat != ReportFormat.DB &&
                                        onlySupportedFormat != ReportFormat.OVAL_XML &&
                                        onlySupportedFormat != ReportFormat.OVAL_EXCEL &&
                                        onlySupportedFormat != ReportFormat.CYBERSCOPE &&
                                        onlySupportedFormat != ReportFormat.XCCDF_CSV);
        // Export types reuse the audit report template ID; getID builds their ID from the format
        // instead when isTemplate is false.
        setTemplateID((String) BuiltinReportTemplates.AUDIT_REPORT_TEMPLATE_ID.getID());
        // Name and description come from the message source, falling back to the format's own
        // description text.
        setName(onlySupportedFormat, messageSource, locale);
        setDescription(onlySupportedFormat, messageSource, locale);

        // Images for an export type are looked up under the format ID rather than the template ID.
        setImageURIs((String) onlySupportedFormat.getID(), imageURIPrefix, reportImageDirectoryFile);
        setSupportedFormats(Collections.singletonList(onlySupportedFormat), messageSource, locale);
    }

    public String getTemplateID()
    {
        return (String)m_templateID.getID();
    }

    public String getName()
    {
        return m_name;
    }

    public String getDescription()
    {
        return m_description;
    }

    public String getImageURI()
    {
        return m_imageURI;
    }

    /**
     * Returns a read-only view: callers see later changes to the list but cannot add or remove
     * URIs.
     */
    public List<String> getPreviewImageURIs()
    {
        return Collections.unmodifiableList(m_previewImageURIs);
    }
    
    public OutputType getOutputType()
    {
        return m_outputType;
    }
    
    public Map<String, String> getFormats()
    {
        return Collections.unmodifiableMap(m_supportedFormats);
    }

    /**
     * A template type with ID summary yields summary-TEMPLATE; a format type with first format csv
     * yields csv-FORMAT.
     */
    public String getID()
    {
        return isTemplate() ? getTemplateID() + TEMPLATE_SUFFIX : firstFormat() + FORMAT_SUFFIX;
    }
    
    /**
     * Takes whichever key the HashMap iterates first, so with several formats the choice follows
     * hash order, not insertion order; returns null when no formats are held.
     */
    public String firstFormat()
    {
        String format = null;
        for (String key : m_supportedFormats.keySet())
        {
            format = key;
            break;
        }
        return format;
    }

    /**
     * Returns false only when exactly one format is held, ReportFormat.fromID resolves it, and it
     * is NOT_TEMPLATED. Every other case returns true, including an empty map or several formats,
     * because foundFormat is never changed.
     */
    public boolean isTemplate()
    {
        boolean foundFormat = false;
        if (m_supportedFormats.size() == 1)
        {
	        ReportFormat format = ReportFormat.fromID(firstFormat());
	        if (format != null)
	        {
	            return !format.getTemplateType().equals(ReportFormatTemplateType.NOT_TEMPLATED);
	        }
        }
        return !foundFormat;
        
    }

    /**
     * Each format check below looks up that format's ID in the supported-format map, so after an
     * RTF restriction only RTF is found.
     */
    public boolean isCyberScope()
    {
        return m_supportedFormats.containsKey(ReportFormat.CYBERSCOPE.getID());
    }

    public boolean isSQLExport()
    {
        return m_supportedFormats.containsKey(ReportFormat.SQL.getID());
    }
    
    public boolean isDatabaseExport()
    {
        return m_supportedFormats.containsKey(ReportFormat.DB.getID());
    }

    public boolean isPolicyXMLReport()
    {
        return m_supportedFormats.containsKey(ReportFormat.XCCDF_XML.getID());
    }

    public boolean isPolicyCSVReport()
    {
        return m_supportedFormats.containsKey(ReportFormat.XCCDF_CSV.getID());
    }

    public boolean isPolicyARFReport()
    {
        return m_supportedFormats.containsKey(ReportFormat.ARF.getID());
    }

    public boolean isPolicyOVALReport()
    {
        return m_supportedFormats.containsKey(ReportFormat.OVAL_XML.getID());
    }

    public boolean isPolicyOVALExcelReport()
    {
        return m_supportedFormats.containsKey(ReportFormat.OVAL_EXCEL.getID());
    }
    
    public boolean isVulnerabiltySectionRequired()
    {
        return m_isVulnerabiltySectionRequired;
    }

    public boolean isPolicySectionRequired()
    {
        return m_isPolicySectionRequired;
    }

    /**
     * Unlike isVulnerabiltySectionRequired, this is worked out from the format map rather than
     * read from a stored flag.
     */
    public boolean isVulnerabiltyResultsSectionRequired()
    {
        return m_supportedFormats.containsKey(ReportFormat.CSV.getID()) ||
                m_supportedFormats.containsKey(ReportFormat.RAW_XML.getID()) ||
                m_supportedFormats.containsKey(ReportFormat.RAW_XML2.getID());
    }
    
    public boolean isJasperTemplate()
    {
        return m_isJasperTemplate;
    }

    public boolean isDeprecated()
    {
        return m_isTemplateDeprecated;
    }

    public boolean isRiskTrendSettingsRequired()
    {
        return m_isRiskTrendSettingsRequired;
    }

    public boolean isBaselineSettingsRequired()
    {
        return m_isBaselineSettingsRequired;
    }

    /**
     * These built-in ID checks all require the Jasper flag first, so export and section-based
     * types always answer false.
     */
    public boolean isRemediationReport()
    {
        return isJasperTemplate() && (m_templateID.equals(BuiltinReportTemplates.PRIORITIZED_REMEDIATIONS_ID) ||
                m_templateID.equals(BuiltinReportTemplates.PRIORITIZED_REMEDIATIONS_WITH_DETAILS_ID) ||
                m_templateID.equals(BuiltinReportTemplates.TOP_POLICY_REMEDIATIONS_ID) ||
                m_templateID.equals(BuiltinReportTemplates.TOP_POLICY_REMEDIATIONS_WITH_DETAILS_ID));
    }

    /**
     * Covers only the two prioritized remediation templates from isRemediationReport, not the
     * policy ones.
     */
    public boolean isRemediationReportSortingRequired()
    {
        return isJasperTemplate() && (m_templateID.equals(BuiltinReportTemplates.PRIORITIZED_REMEDIATIONS_ID) ||
                m_templateID.equals(BuiltinReportTemplates.PRIORITIZED_REMEDIATIONS_WITH_DETAILS_ID));
    }

    public boolean isTrendReport()
    {
        return isJasperTemplate() && m_templateID.equals(BuiltinReportTemplates.VULNERABILITY_TRENDS_ID);
    }
    
    public boolean isDateRangeReport()
    {
    	return isJasperTemplate() && (m_templateID.equals(BuiltinReportTemplates.DISCOVERED_ASSETS_ID) || 
    			m_templateID.equals(BuiltinReportTemplates.VULNERABILITY_EXCEPTIONS_ID));
    }

    /**
     * Used by the template constructor; rejects null so that a template type always gets a name.
     */
    private void setName(String name)
    {
        if (name == null)
        {
            throw new IllegalArgumentException("The name cannot be null");
        }

        m_name = name;
    }

    private void setDescription(String description)
    {
        if (description == null)
        {
            throw new IllegalArgumentException("The description cannot be null");
        }

        m_description = description;
    }
    
    /**
     * Unlike setName(String), this stores the message source's result without a null check.
     */
    private void setName(ReportFormat format, MessageSource messageSource, Locale locale)
    {
        m_name = getReportFormatName(format, messageSource, locale);
    }

    private void setDescription(ReportFormat format, MessageSource messageSource, Locale locale)
    {
        m_description = messageSource.getMessage(REPORT_FORMAT_KEY + format.getID() + REPORT_FORMAT_DESCRIPTION_KEY, null, format.getDescription(), locale);
    }

    private void setOutputType(OutputType outputType)
    {
        m_outputType = outputType;
    }

    /**
     * Wraps the string in a new ReportTemplateID, which getTemplateID unwraps again.
     */
    private void setTemplateID(String templateID)
    {
        m_templateID = new ReportTemplateID(templateID);
    }

    /**
     * Entries are keyed by format ID, so a repeated ID overwrites the earlier name; an empty
     * collection leaves the map empty and firstFormat returns null.
     */
    private void setSupportedFormats(Collection<ReportFormat> supportedFormats, MessageSource messageSource, Locale locale)
    {
        for (ReportFormat format : supportedFormats)
        {
            m_supportedFormats.put(format.getID(), getReportFormatName(format, messageSource, locale));
        }
    }

    /**
     * Resets the icon to the default and empties the previews first, so calling this again does
     * not pile up URIs.
     */
    private void setImageURIs(String imageIdentifier, String imageURIPrefix, File reportImageDirectoryFile)
    {
        // Specifies the icon name if one is not found in the list of images
        m_imageURI = imageURIPrefix + DEFAULT_ICON_NAME;
        m_previewImageURIs.clear();

        String[] imageFileNames = null;
        try
        {
            // File.list returns null when the path is not a readable directory; a thrown exception
            // is logged and ends up the same way, with the default icon and no previews.
            imageFileNames = new File(reportImageDirectoryFile, imageIdentifier).list();
        }
        catch (Exception e)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Error looking up report image directory", e);
        }

        if (imageFileNames == null)
        {
            return;
        }

        // Sorting fixes the preview order and decides which icon wins. With files b.png, icon.gif
        // and a.png, the icon becomes prefix + id + /icon.gif and the previews are a.png then
        // b.png.
        Arrays.sort(imageFileNames);
        String imageDirectoryURI = imageURIPrefix + imageIdentifier + "/";
        String currentImageName = null;
        
        for (int i=0; i < imageFileNames.length; i++)
        {
            currentImageName = imageFileNames[i];

            // Any name containing icon. matches, not only a name starting with it; when several
            // match, the last one in sorted order wins.
            if (currentImageName.contains(ICON_IDENTIFIER))
            {
                m_imageURI = imageDirectoryURI + currentImageName;
            }
            else
            {
                m_previewImageURIs.add(imageDirectoryURI + currentImageName);
            }
        }
    }
    
    /**
     * These flag setters are public, so the flags can still be changed after construction.
     */
    public void setJasperTemplate(boolean isJasperTemplate)
    {
        m_isJasperTemplate = isJasperTemplate;
    }

    
    public void setDeprecated(boolean isDeprecated)
    {
        m_isTemplateDeprecated = isDeprecated;
    }

    public void setBaselineSettingsRequired(boolean isBaselineSettingsRequired)
    {
        m_isBaselineSettingsRequired = isBaselineSettingsRequired;
    }
    
    public void setRiskTrendSettingsRequired(boolean isRiskTrendSettingsRequired)
    {
        m_isRiskTrendSettingsRequired = isRiskTrendSettingsRequired;
    }
    
    public void setVulnerabiltySectionRequired(boolean isVulnerabiltySectionRequired)
    {
        m_isVulnerabiltySectionRequired = isVulnerabiltySectionRequired;
    }
    
    public void setPolicySectionRequired(boolean isPolicySectionRequired)
    {
        m_isPolicySectionRequired = isPolicySectionRequired;
    }

    /**
     * Looks up report.type.format.<id>.name and returns the format's description when the message
     * source has no such key.
     */
    private String getReportFormatName(ReportFormat format, MessageSource messageSource, Locale locale)
    {
        return messageSource.getMessage(REPORT_FORMAT_KEY + format.getID() + REPORT_FORMAT_NAME_KEY, null, format.getDescription(), locale);
    }
}
