/*
 * Builds an ad hoc ReportConfig from the XML elements of an ad hoc report request. The config
 * starts from the audit-report template with the default owner. The root element's attributes then
 * set the format, template, owner, timezone and language. Later filter, baseline and
 * exporter-property elements add to the same config. The handler methods are named after the
 * element they handle and are not called from within this class. start_AdhocReportConfig must run
 * before any exporter property, because it creates the exporter config those properties are
 * written into. reset replaces the config so the importer can be reused.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.locale.ILocaleProvider;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.localization.LocalizationUtils;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.report.IReportTemplateService;
import com.belbeno.nexpose.report.ReportConfig;
import com.belbeno.nexpose.report.ReportExporterConfig;
import com.belbeno.nexpose.report.ReportFormat;
import com.belbeno.nexpose.report.ReportTemplate;
import com.belbeno.nexpose.report.VulnCategoryFilter;
import com.belbeno.nexpose.report.VulnerabilityStatusFilter;
import com.belbeno.nexpose.report.service.ReportServiceException;
import com.belbeno.nexpose.report.service.ReportTemplateServiceException;
import com.belbeno.util.DateFormatISO8601;
import com.belbeno.util.TimeUtils;
import com.belbeno.xml.SAXReflectImporter;

import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XML import handler for an Adhoc Report Config document.
 */
public class AdhocReportConfigImporter extends SAXReflectImporter {

    /**
     * Owner id given to every fresh config; newReportConfig reads it in both the constructor and
     * reset.
     */
    private final int m_defaultOwner;

    /**
     * Config under construction; getReportConfig hands out this same object.
     */
    private ReportConfig m_config;
    /**
     * Null until start_AdhocReportConfig attaches an exporter for the requested format;
     * data_ReportExporterProperty writes into it.
     */
    private ReportExporterConfig m_exportCfg;
    /**
     * Carries a property name from start_ReportExporterProperty to the matching
     * data_ReportExporterProperty call.
     */
    private String m_propName;

    public AdhocReportConfigImporter(int defaultOwner) throws ReportTemplateServiceException {
        m_defaultOwner = defaultOwner;
        // Must follow the owner assignment: newReportConfig reads m_defaultOwner, which would
        // still be 0 if this call came first.
        m_config = newReportConfig();
        m_exportCfg = null;
        m_propName = null;
    }

    /**
     * Returns the live config, not a copy, so later elements still change it until reset swaps in
     * a new one.
     */
    public ReportConfig getReportConfig() {
        return m_config;
    }

    @SuppressWarnings("unused")
    public final void start_AdhocReportConfig(Attributes attrs) throws SAXException, ReportServiceException, ReportTemplateServiceException {
        // Fetched up front, but used only when the format is templated.
        IReportTemplateService reportTemplateService = NexsharedAvoidUsingMeBeanProvider.getReportTemplateService();

        // Determine the report format
        String format = attrs.getValue("format");
        // An empty format attribute is rejected just like a missing one.
        if (format == null || format.length() == 0)
            throw new SAXParseException("ReportFormat must be specified", m_locator);

        // The DB format is rejected only after its exporter config has already been attached
        // below.
        ReportFormat rf = ReportFormat.fromID(format);

        // Create exporter configuration
        try {
            // Any exception while building or attaching the exporter is reported as an invalid
            // format, so callers see one message for all such failures.
            m_exportCfg = new ReportExporterConfig(rf);
            m_config.setExporterConfig(m_exportCfg);
        } catch (Exception e) {
            throw new SAXParseException("Invalid ReportFormat: " + format, m_locator);
        }

        // Validate the format type
        if (rf == ReportFormat.DB)
            throw new SAXParseException("DBExport is not a supported format for ReportAdhocGenerateRequest.", m_locator);

        // Obtain and set the template type, if applicable
        if (rf.getTemplateType() != ReportFormat.ReportFormatTemplateType.NOT_TEMPLATED) {
            // Templated formats must name a template the service reports as available; a null
            // lookup is an error. Untemplated formats keep the audit-report default from
            // newReportConfig.
            String templateStr = attrs.getValue("template-id");
            if (templateStr == null || templateStr.length() == 0)
                throw new SAXParseException("ReportConfig template-id must be specified", m_locator);
            ReportTemplateID templateID = new ReportTemplateID(templateStr);
            ReportTemplate template = reportTemplateService.getAvailableReportTemplate(templateID);
            if (template == null) {
                throw new SAXParseException("Invalid Report template-id: " + templateStr, m_locator);
            }
            m_config.setTemplate(template);
        }

		String sOwner = attrs.getValue("owner");

        // Optional: an absent or empty owner keeps m_defaultOwner. For example, "7" sets owner 7,
        // while "x" fails Integer.parseInt and becomes a parse error.
        if (sOwner != null && sOwner.length() != 0) {
            try {
                m_config.setOwner(Integer.parseInt(sOwner));
            } catch (NumberFormatException nfe) {
                throw new SAXParseException("Invalid report owner id: " + sOwner, m_locator);
            }
        }

	    String sTimezone = attrs.getValue("timezone");

        // A whitespace-only value is ignored. Any other value is checked and stored exactly as
        // given, untrimmed.
        if (sTimezone != null && sTimezone.trim().length() > 0) {
            if (!TimeUtils.isValidTimeZoneID(sTimezone)) {
                throw new SAXParseException("Invalid timezone: " + sTimezone, m_locator);
            }
            m_config.setTimezone(sTimezone);
        }

		String sLanguage = attrs.getValue("language");
		// Unlike owner and timezone, an empty language is an error, not "unset". An absent
		// language falls back to the default locale.
		if (sLanguage != null)
		{
			if (sLanguage.isEmpty())
				throw new SAXParseException("Language must not be empty if supplied", m_locator);
			
			Locale lang = LocalizationUtils.toLocale(sLanguage);
			m_config.setLanguage(lang);
		}
		else
		{
			m_config.setLanguage(ILocaleProvider.DEFAULT_LOCALE);
		}
    }

    /**
     * Does nothing; each filter is handled separately by start_filter.
     */
    @SuppressWarnings("unused")
    public final void start_Filters(Attributes attrs) throws SAXException { }

    @SuppressWarnings("unused")
    public final void start_filter(Attributes attrs) throws SAXException {

        String type = attrs.getValue("type");

        if (type == null || type.isEmpty())
            throw new SAXParseException("Filter type must be specified.", m_locator);

        // Lowercasing lets "SITE" or "Site" match the "site" branch below.
        type = type.toLowerCase();

        String id = attrs.getValue("id");

        // Every filter type needs an id; the final else rejects a missing or empty one.
        if (id != null && !id.isEmpty()) {
            // Site filter
            if ("site".equals(type)) {
                try {
                    // For example, id "12" adds site 12, while "12a" fails parsing and becomes a
                    // parse error.
                    m_config.addSite(new SiteID(Integer.parseInt(id)));
                } catch (NumberFormatException nfe) {
                    throw new SAXParseException("Invalid Site ID in filter", m_locator);
                }
            }
            // Tag filter
            else if ("tag".equalsIgnoreCase(type)) {
                try {
                    m_config.addTag(new TagID(Integer.parseInt(id)));
                } catch (NumberFormatException nfe) {
                    throw new SAXParseException("Invalid Tag ID in filter", m_locator);
                }
            }
            // Asset group filter
            else if ("group".equals(type)) {
                try {
                    m_config.addAssetGroup(new AssetGroupID(Integer.parseInt(id)));
                } catch (NumberFormatException nfe) {
                    throw new SAXParseException("Invalid Asset Group ID in filter", m_locator);
                }
            }
            // Device filter
            else if ("device".equals(type)) {
                try {
                    m_config.addAsset(new AssetID(Long.valueOf(Long.parseLong(id))));
                } catch (NumberFormatException nfe) {
                    throw new SAXParseException("Invalid DeviceFilter id", m_locator);
                }
            }
            // Scan filter
            else if ("scan".equals(type)) {
                // Use most recent scan data
                if ("last".equals(id)) {
                    // "last" stores the same useOnlyMostRecentScan=1 filter that start_Baseline
                    // checks for. Any other id must parse as a long scan id.
                    m_config.addFilter("useOnlyMostRecentScan", "1");
                }
                // Individual scan ID filter
                else {
                    try {
                        long lId = Long.parseLong(id);
                        m_config.addScan(new ScanID(lId));
                    } catch (NumberFormatException nfe) {
                        throw new SAXParseException("Invalid ScanFilter id", m_locator);
                    }
                }
            }
            // Vulnerability severity filter
            else if ("vuln-severity".equals(type)) {
                try {
                    int severity = Integer.parseInt(id);
                    // The accepted range is 0 to 10 inclusive, so "11" is rejected and "7" is
                    // stored as the string "7". This exception is not a NumberFormatException, so
                    // it passes through the catch below.
                    if (severity < 0 || severity > 10) {
                        throw new SAXParseException("Invalid vuln severity filter.", m_locator);
                    }
                } catch (NumberFormatException nfe) {
                    throw new SAXParseException("Invalid vuln severity filter", m_locator);
                }

                m_config.addFilter("vuln-severity", id);
            }
            // Vulnerability status filter
            else if ("vuln-status".equals(type)) {
                // Ensure status exists
                if (VulnerabilityStatusFilter.getFilter(id) == null) {
                    throw new SAXParseException("Invalid vuln-status filter status:" + id, m_locator);
                }
                // The status must be known to VulnerabilityStatusFilter, and the raw id is stored.
                m_config.addFilter("vuln-status", id);
            }
            // CyberScope Component filter
            else if ("cyberscope-component".equals(type)) {
                // The three cyberscope filters store the id without any validation.
                m_config.addFilter("cyberscope-component", id);
            }
            // CyberScope Bureau filter
            else if ("cyberscope-bureau".equals(type)) {
                m_config.addFilter("cyberscope-bureau", id);
            }
            // CyberScope Enclave filter
            else if ("cyberscope-enclave".equals(type)) {
                m_config.addFilter("cyberscope-enclave", id);
            }
            // Vuln category filter
            else if ("vuln-categories".equals(type)) {
                // The lowercased type equals the filter key, so a second vuln-categories element
                // is rejected. The id is stored in its VulnCategoryFilter string form.
                if (m_config.hasFilter(type))
                    throw new SAXParseException("Only one vulnerability category filter is allowed", m_locator);
                m_config.addFilter("vuln-categories", new VulnCategoryFilter(id).toString());
            }
            // Query filter
            else if ("query".equals(type)) {
                // Like vuln-categories and version, a query filter may appear only once.
                if (m_config.hasFilter(type))
                    throw new SAXParseException("Only one query filter is allowed.", m_locator);
                m_config.addFilter("query", id);
            }
            // Version filter
            else if ("version".equals(type)) {
                if (m_config.hasFilter(type))
                    throw new SAXParseException("Only one version filter is allowed.", m_locator);
                m_config.addFilter("version", id);
            } else {
                // Unknown types are logged and skipped rather than rejected, so parsing goes on.
                LoggerConstants.DEFAULT_LOGGER.warn("Encountered an unsupported report configuration filter: type={}, id={}.", type, id);
            }
        } else {
            throw new SAXParseException("Filter id must be specified.", m_locator);
        }
    }

    @SuppressWarnings("unused")
    public final void start_Baseline(Attributes attrs) throws SAXException {
        // "first" and "previous" select scan-based baselines; any other non-empty value is parsed
        // as an ISO 8601 date in GMT.
        String val = attrs.getValue("compareTo");
        if (val != null && val.length() != 0) {
            if ("first".equals(val)) {
                m_config.baselineCompareFirstScan();
            } else if ("previous".equals(val)) {
                m_config.baselineComparePreviousScan();
            } else {
                DateFormatISO8601 iso8601 = new DateFormatISO8601();
                iso8601.setTimeZone(TimeUtils.GMT);
                try {
                    Date date = iso8601.parse(val);
                    m_config.baselineCompareDate(date.getTime());
                } catch (Throwable e) {
                    // Any failure while parsing the date, including a runtime one, is reported as
                    // an invalid baseline date.
                    throw new SAXParseException("Invalid baseline comparison date.", m_locator);
                }
            }
        }

        // Check that the baseline report is configured to use only the most recent scan data
        Iterator useOnlyMostRecentScanDataFilter = m_config.getFilterData("useOnlyMostRecentScan");

        // If the filter is set, verify that it is set to true
        if (useOnlyMostRecentScanDataFilter != null && useOnlyMostRecentScanDataFilter.hasNext()) {
            // Only the first stored value is checked. The "1" written by a scan "last" filter
            // passes.
            if (!"1".equals((String) useOnlyMostRecentScanDataFilter.next())) {
                throw new SAXParseException("Baseline reports can only be generated with the most recent scan data option set", m_locator);
            }
        }
        // If the filter is not set, add it set to true
        else {
            // A baseline implies most-recent-scan data, so the filter is added when absent. This
            // also happens when compareTo is missing.
            m_config.addFilter("useOnlyMostRecentScan", "1");
        }
    }

    public final void start_ReportExporterProperty(Attributes attrs) throws SAXException {
        // Required; the name is held until the element's text arrives.
        m_propName = attrs.getValue("name");
        if (m_propName == null || m_propName.length() == 0)
            throw new SAXParseException("ReportExporterProperty name must be specified", m_locator);
    }

    public final void data_ReportExporterProperty(String val) throws SAXException {
        // An empty value is rejected, and the message names the pending property.
        if (val == null || val.length() == 0)
            throw new SAXParseException("Invalid ReportExporterProperty value for name " + m_propName, m_locator);
        m_exportCfg.setProperty(m_propName, val);
        // Clearing the name stops a later value from being stored under a stale name.
        m_propName = null;
    }

    @Override
    public void reset() {
        // The base state is reset first, then a fresh config is built. The exporter is cleared
        // until the next root element sets it.
        super.reset();

        try {
            m_config = newReportConfig();
        } catch (Throwable e) {
            // reset declares no checked exceptions, so a template-service failure is wrapped
            // unchecked.
            throw new RuntimeException("Failed to create empty report config", e);
        }
        m_exportCfg = null;
    }

    private ReportConfig newReportConfig() throws ReportTemplateServiceException {
        IReportTemplateService reportTemplateService = NexsharedAvoidUsingMeBeanProvider.getReportTemplateService();

        // Start from the audit report template by default
        ReportTemplateID reportTemplateId = new ReportTemplateID("audit-report");
        // Uses getReportTemplate rather than getAvailableReportTemplate, so the default does not
        // depend on the availability check applied to requested templates.
        ReportTemplate template = reportTemplateService.getReportTemplate(reportTemplateId);
        // The nanoTime suffix gives each ad hoc config its own name, for example "ad_hoc_123456".
        ReportConfig cfg = new ReportConfig(ReportConfig.NEW_CONFIG_ID, "ad_hoc_" + System.nanoTime(), 1, template);
        cfg.setOwner(m_defaultOwner);
        cfg.setAdHoc(true);
        return cfg;
    }

}
