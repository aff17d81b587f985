/*
 * Checked exception signalling that a scan template needs a license option that is not held; it
 * carries the template's ID, descriptor and required option, and getScanTemplate turns them back
 * into a template object.
 */
package com.belbeno.nexpose.scan;

import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.scan.config.ScanTemplateDescriptor;

/**
 * Thrown when a scan template is used that is not currently licensed for use.
 */
public class UnlicensedScanTemplateException extends Exception {

    /**
     * Template identifier
     */
    public final String m_stID;

    /**
     * Description of the template
     */
    public final ScanTemplateDescriptor m_desc;

    /**
     * License option required to use the template
     */
    public final String m_licenseOption;

    public UnlicensedScanTemplateException(String stID, String licenseOption,
                                           ScanTemplateDescriptor desc) {
        super("Not licensed for scan template");

        // ID and license option are required, while the descriptor may be null; a failed check
        // throws IllegalArgumentException instead of creating this exception.
        if (stID == null) {
            throw new IllegalArgumentException("Scan template ID cannot be null");
        }
        if (licenseOption == null) {
            throw new IllegalArgumentException("License option cannot be null");
        }

        m_stID = stID;
        m_desc = desc;
        m_licenseOption = licenseOption;
    }

    public String getID() {
        return m_stID;
    }

    public ScanTemplateDescriptor getDescriptor() {
        return m_desc;
    }

    public String getLicenseOption() {
        return m_licenseOption;
    }

    public BaseScanTemplate getScanTemplate() {
        // Builds a new template on each call, filled only with the ID, descriptor and license
        // option held here.
        BaseScanTemplate template = new ScanTemplate();
        template.setID(m_stID);
        template.addDescriptor(getDescriptor());
        template.licenseOption(getLicenseOption());
        return template;
    }

}
