package com.belbeno.nexpose.scan;

import com.belbeno.auth.KeyCredentialsConverter;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.scan.ScanConfigID;
import com.belbeno.nexpose.credentials.legacy.LegacyCredentialImporter;
import com.belbeno.nexpose.scan.service.IScanTemplateService;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A class for importing XML files as scan config objects.
 */

public class ScannableScanConfigImporter
        extends RunnableScanConfigImporter {

    /**
     * Scan configuration to use when parsing scan configurations.
     */
    protected ScannableScanConfig m_scannableCfg;

    /**
     * Silo ID by which to associate scan configurations with the given silo
     */
    private SiloID m_siloID;

    protected LegacyCredentialImporter<?, ?> m_credImporter;

    /**
     * Creates a scan configuration importer with the given encryptor.
     * @param encryptor Encryptor to use to encrypt credentials.
     */
    public ScannableScanConfigImporter(ScanEncryptor encryptor, ScanDecryptor decryptor,
                                IScanTemplateService scanTemplateService, SiloID siloID) {
        super(new EngineCredentialImporter(encryptor, decryptor, new KeyCredentialsConverter()),
                null,
                scanTemplateService);
        m_siloID = siloID;
    }

    /* (non-Javadoc)
     * @see com.belbeno.nexpose.scan.RunnableScanConfigImporter#reset()
     */
    @Override
    public void reset() {
        super.reset();
        // UNKNOWN is only a placeholder, allowed because the constructor rejects nothing but null.
        // The start handlers replace it. m_config points to the same object, so the base-class
        // handlers fill this config.
        m_scannableCfg = new ScannableScanConfig(ScanType.SCAN_TYPE_UNKNOWN, m_siloID);
        m_config = m_scannableCfg;
    }

    /**
     * @return The imported scan configuration. If the reset() method has not
     * been called, this method will return null.
     */
    public ScannableScanConfig getScannableScanConfig() {
        // Returns null until reset() has been called at least once.
        return m_scannableCfg;
    }

    /**
     * Start AdhocScanConfig, the former element for selected scans
     *
     * @param attrs The attributes.
     * @throws org.xml.sax.SAXException On any parsing error.
     */
    @Deprecated
    public void start_AdhocScanConfig(Attributes attrs) throws SAXException {
        // Ignore the ID if it is missing or empty
        final String scnConfigID = attrs.getValue("id");
        if (scnConfigID != null && scnConfigID.length() != 0) {
            // A non-numeric id makes parseInt throw NumberFormatException, which is not wrapped in
            // a SAXParseException.
            m_scannableCfg.setID(new ScanConfigID(m_siloID, Integer.parseInt(scnConfigID)));
        }

        final String name = attrs.getValue("name");
        if (name != null && name.length() != 0) {
            m_scannableCfg.setName(name);
        }

        final String type = attrs.getValue("type");
        if (type != null && !type.isEmpty()) {
            try {
                // The attribute holds an enum constant name. valueOf rejects unknown names, and
                // setScanType rejects ALL, NONE and UNKNOWN. Both throw IllegalArgumentException,
                // which is reported with the parser's location.
                m_scannableCfg.setScanType(ScanType.valueOf(type));
            } catch (IllegalArgumentException ex) {
                throw new SAXParseException("Invalid scan type: " + type, m_locator);
            }
        }
        else {
            // A missing or empty type defaults to ADHOC.
            m_scannableCfg.setScanType(ScanType.SCAN_TYPE_ADHOC);
        }
    }

    /**
     * Handled exactly as start_AdhocScanConfig, so both element names produce the same config.
     */
    public void start_ScannableScanConfig(Attributes attrs) throws SAXException {
        // Ignore the ID if it is missing or empty
        final String scnConfigID = attrs.getValue("id");
        if (scnConfigID != null && scnConfigID.length() != 0) {
            m_scannableCfg.setID(new ScanConfigID(m_siloID, Integer.parseInt(scnConfigID)));
        }

        final String name = attrs.getValue("name");
        if (name != null && name.length() != 0) {
            m_scannableCfg.setName(name);
        }

        final String type = attrs.getValue("type");
        if (type != null && !type.isEmpty()) {
            try {
                m_scannableCfg.setScanType(ScanType.valueOf(type));
            } catch (IllegalArgumentException ex) {
                throw new SAXParseException("Invalid scan type: " + type, m_locator);
            }
        }
        else {
            m_scannableCfg.setScanType(ScanType.SCAN_TYPE_ADHOC);
        }
    }
}
