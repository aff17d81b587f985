/*
 * Console command that answers a typed request to list licenses by walking the manager's licenses
 * and building one text report, where each license's summary is followed by its options, customer
 * ID, product serial number, license ID and description.
 */
package com.belbeno.nexpose.license;

import com.belbeno.contracts.Contracts;
import com.belbeno.nex.cmd.ConsoleCommand;

import java.util.Iterator;
import java.util.Map;

/**
 * Console command for displaying all licenses.
 */
public class ShowLicensesCommand extends ConsoleCommand
{	
	private NexposeLicenseManager m_licMgr;  
	
	public ShowLicensesCommand(NexposeLicenseManager licenseManager)
	{
		// The pattern accepts an optional leading "show", either the "licenses" or the "licences"
		// spelling, and surrounding whitespace.
		super("^\\s*(?:show)?\\s*licen[cs]es\\s*$", 
				"show licenses",
				"Display information about all licenses currently in use.");
		
		m_licMgr = (NexposeLicenseManager) Contracts.nonNullValue(licenseManager,"license manager");
	}

	@Override
	public String execute(Map<String, String> arguments)
	{
		Iterator<ILicense> licenses = m_licMgr.getLicenses();
		// With no licenses, a fixed message is returned instead of an empty report.
		if(!licenses.hasNext()) {
			return "No valid licenses found.";
		}
		
		StringBuilder result = new StringBuilder();
		while(licenses.hasNext()) {
			ILicense license = licenses.next();
			result.append(LicenseManager.toString(license));
			
			result.append("\n  Options:");
			
			Iterator<String> options = license.getLicensedOptions();
			// A null options iterator is treated the same as an empty one.
			while(options != null && options.hasNext()) {
				result.append("\n    + ").append(options.next());
			}
			
			result
				.append("\n  Customer ID: ").append(license.getCustomerID())
				.append("\n  Product SN: ").append(license.getProductSN())
				.append("\n  License ID: ").append(license.getLicenseID())
				.append("\n  License Description: ").append(license.getLicenseDescription());
		}
		
		return result.toString();
	}	
}
