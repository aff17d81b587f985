package com.belbeno.nexpose.admin;

import com.belbeno.nex.system.silo.SiloSetting;
import com.belbeno.nexpose.risk.RiskConfig;
import com.belbeno.nexpose.scan.ScanTargetsImporter;
import com.belbeno.xml.SAXReflectImporter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XML importer for the {@link GlobalSettings} data type.
 */
public class GlobalSettingsImporter extends SAXReflectImporter
{
    /**
     * Body of the current <RiskConfig> element parsed by this importer.
     */
    protected RiskConfig m_riskConfig;
    /**
     * Body of the current <GlobalSettings> element parsed by this importer.
     */
    protected GlobalSettings m_config;
    /**
     * Proxy for processing the excluded scan targets.
     */
    protected ScanTargetsImporter m_scanTargetsImp;

    public GlobalSettingsImporter()
    {
        super();
        m_scanTargetsImp = new ScanTargetsImporter();
    }

    @Override
    public void reset()
    {
        super.reset();

        m_scanTargetsImp.reset();
        m_config = new GlobalSettings();
    }

    /**
     * Returns constructed {@link GlobalSettings}, {@code null} if not yet
     * available.
     */
    public GlobalSettings getGlobalSettings()
    {
        return m_config;
    }

    /**
     * Init effectively empty {@link GlobalSettings} element.
     */
    public final void start_GlobalSettings(Attributes attribs) throws SAXException
    {
    }

    /**
     * Sets the unique risk model ID to {@link GlobalSettings}.
     */
    public final void start_riskModel(Attributes attribs) throws SAXException
    {
        // Both attributes are required. The id is stored before the duration is checked, so a
        // missing duration throws with the new id already set on m_config.
        String id = attribs.getValue("id");

        if(id == null || id.isEmpty())
            throw new SAXParseException("Risk model must have an id", m_locator);

        m_config.setRiskModelID(id);

        String duration = attribs.getValue("recalculation_duration");

        if (duration == null || duration.isEmpty())
            throw new SAXParseException("The recalculation duration must be specified", m_locator);

        m_config.setRecalculationDuration(duration);
    }

    /**
     * Registers whether the Controls Scan setting is enabled or disabled.
     */
    public final void start_enableControlsScan(Attributes attribs)
    {
        String enabled = attribs.getValue("enabled");
        boolean setting = false;

        // Only the exact value "1" enables the setting. "0", "true", a missing attribute or any
        // other value stores "false".
        if (enabled!= null && enabled.equals("1"))
            setting = true;

        m_config.setSiloSetting(SiloSetting.CONTROL_SCAN_ENABLED, String.valueOf(setting));
    }

    /**
     * Registers whether the Cross Site Asset Correlation setting is enabled or disabled.
     */
    public final void start_AssetCorrelation(Attributes attribs)
    {
        String enabled = attribs.getValue("enabled");
        boolean setting = false;

        // As with controls scan, only "1" enables, and anything else stores "false".
        if (enabled!= null && enabled.equals("1"))
            setting = true;

        m_config.setSiloSetting(SiloSetting.CROSS_SITE_CORRELATION_ENABLED, String.valueOf(setting));
    }

    /**
     * Parses and sets the includeRiskModifiers and modifyRiskScoresOnScan attributes.
     */
    public final void start_RiskConfig(Attributes attribs) throws SAXException
    {
        // Both attributes must be present and non-empty. Boolean.valueOf then gives true only for
        // "true" in any case, and any other value gives false.
        Boolean includeRiskModifier = Boolean.valueOf(readRequiredAttribute(attribs, "<RiskConfig>", "includeRiskModifiers"));
        Boolean modifyRiskScoresOnScan = Boolean.valueOf(readRequiredAttribute(attribs, "<RiskConfig>", "modifyRiskScoresOnScan"));

        // A fresh RiskConfig is built for each element and reaches m_config only at the closing
        // </RiskConfig>.
        m_riskConfig = new RiskConfig();
        m_riskConfig.setIncludeRiskModifier(includeRiskModifier);
        m_riskConfig.setModifyRiskScoresOnScan(modifyRiskScoresOnScan);
    }

    /**
     * Parses and sets risk modifier attributes.
     */
    public final void start_RiskModifiers(Attributes attribs) throws SAXException
    {
        // <RiskModifiers> must be nested in <RiskConfig>, because m_riskConfig is created there. A
        // non-numeric value throws NumberFormatException rather than SAXParseException.
        Double veryHigh = Double.parseDouble(readRequiredAttribute(attribs, "<RiskModifiers>", "veryHigh"));
        m_riskConfig.setVeryHighRiskModifier(veryHigh);

        Double high = Double.parseDouble(readRequiredAttribute(attribs, "<RiskModifiers>", "high"));
        m_riskConfig.setHighRiskModifier(high);

        Double medium = Double.parseDouble(readRequiredAttribute(attribs, "<RiskModifiers>", "medium"));
        m_riskConfig.setMediumRiskModifier(medium);

        Double low = Double.parseDouble(readRequiredAttribute(attribs, "<RiskModifiers>", "low"));
        m_riskConfig.setLowRiskModifier(low);

        Double veryLow = Double.parseDouble(readRequiredAttribute(attribs, "<RiskModifiers>", "veryLow"));
        m_riskConfig.setVeryLowRiskModifier(veryLow);
    }

    /**
     * Update proxy handler to delegate to scan targets importer.
     */
    public final void start_ExcludedHosts(Attributes attribs) throws SAXException
    {
        // Child elements go to the scan targets importer until </ExcludedHosts>.
        m_proxyImp = m_scanTargetsImp;
    }

    @Override
    public void endElement(String uri, String local, String qname) throws SAXException
    {
        // Stop delegating to proxy importer.
        if("ExcludedHosts".equals(qname) && m_proxyImp != null)
        {
            // The proxy is cleared first so that elements after the closing tag are handled here
            // again. Targets are collected only when delegation was active.
            m_proxyImp = null;
            m_config.setExcludedScanTargets(m_scanTargetsImp.getScanTargets());
        }
        else if("RiskConfig".equals(qname))
        {
            // If <RiskModifiers> was absent, the stored config keeps the modifier values of a new
            // RiskConfig.
            m_config.setRiskConfig(m_riskConfig);
        }

        super.endElement(uri, local, qname);
    }

    /**
     * Rejects both a missing and an empty attribute, for example "<RiskModifiers> must have
     * required attribute high".
     */
    private String readRequiredAttribute(Attributes attribs, String tag, String attributeName) throws SAXParseException
    {
        String attribute = attribs.getValue(attributeName);

        if(attribute == null || attribute.isEmpty())
            throw new SAXParseException(tag + " must have required attribute " + attributeName, m_locator);

        return attribute;
    }
}
