package com.belbeno.nexpose.nsc.license;

import com.belbeno.license.LicenseException;
import com.belbeno.nexpose.license.IScanLicense;
import com.belbeno.nexpose.license.NexposeLicense;
import com.belbeno.nexpose.scan.RunnableScanConfig;
import com.belbeno.xml.XmlTreeWalker;

import java.io.File;

import org.w3c.dom.Document;

/**
 * Places no limit on scans: the constructor reads nothing beyond the base license and every scan
 * start is permitted.
 */
public final class ScanLicense extends NexposeLicense implements IScanLicense
{
	/**
	 * Creates a scan license instance from the given xml file.
	 * 
	 * @param licenseDoc
	 *            The xml document containing the license.
	 * @throws LicenseException
	 *             Thrown when there is a problem with the license file.
	 */
	public ScanLicense(Document licenseDoc, File file) throws LicenseException
	{
        super(licenseDoc, file);
		XmlTreeWalker xmlTreeWalker = new XmlTreeWalker(licenseDoc);
		// don't need to do anything here...
	}

	/**
	 * @see com.belbeno.nexpose.license.IScanLicense#permitScanStart(com.belbeno.nexpose.scan.RunnableScanConfig)
	 */
	@Override
	public boolean permitScanStart(RunnableScanConfig<?> scanConfig)
	{
		// Allowed regardless of the configuration.
		return true;
	}
}
