package com.belbeno.nexpose.nsc.license;

import com.belbeno.license.LicenseException;
import com.belbeno.nexpose.license.NexposeLicense;
import com.belbeno.xml.XmlTreeWalker;

import java.io.File;

import org.w3c.dom.Document;

/**
 * Base class for NSC specific licenses.
 */
public abstract class NSCLicense
extends NexposeLicense {

    /** The limit on the number of scan engines that can be used on this installation. */
    protected int m_nseLimit;

    /**
     * Minimal constructor - initializes the m_nseLimit variable
     */
    protected NSCLicense(Document licenseDoc, File keyFile) throws LicenseException {
        // The parent constructor handles the descriptor first. This class then adds the mandatory
        // scanEngines element.
        super(licenseDoc, keyFile);

        XmlTreeWalker walker      = new XmlTreeWalker(licenseDoc);
        String        strNSELimit = walker.getElementData("scanEngines");

        // null or zero length scan engine limit value is invalid.
        if (strNSELimit == null || strNSELimit.length() == 0) {
            throw new LicenseException("invalid license file.");
        }
        try {
            // Negative values parse and are kept. Unlike the node limit in the hosted subclass,
            // the parse failure is not attached as the cause.
            m_nseLimit = Integer.parseInt(strNSELimit);
        } catch (NumberFormatException e) {
            throw new LicenseException("invalid license file.");
        }
    }

    /** @return The limit on the number of scan engines. */
    public int getScanEngineLimit() {
        // This is a per-license value. NSCLicenseManager.getScanEngineLimit takes the maximum
        // across active licenses, not the sum.
        return m_nseLimit;
    }
}
