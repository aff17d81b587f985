package com.belbeno.nexpose.nsc;

import com.belbeno.credential.cert.KeyStoreManager;
import com.belbeno.nexpose.alert.AdminAlert;
import com.belbeno.nexpose.alert.AlertFactory;
import com.belbeno.nexpose.alert.IAdminAlertFactory;
import com.belbeno.nexpose.alert.IAdminAlertFilter;
import com.belbeno.nexpose.alert.IAlertFilter;
import com.belbeno.nexpose.alert.IAlerter;
import com.belbeno.updater.UpdateDescriptor;
import com.belbeno.updater.UpdateEvent;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * Creates system admin alerts based on events.
 */
public class AdminAlertFactory extends AlertFactory implements IAdminAlertFactory
	{
	/** The name of the NSC */
	protected String m_nscName;
	/** The name of the product (always in uppercase) */
	protected String m_productName;
	/** The acronym for the console */
	protected final String m_consoleAcronym;
	
	/**
	 * Constructor
	 * @param nscName The name of the NSC, cannot be null
	 * @param productName The name of the product, cannot be null
	 * @param consoleAcronym The acronym for the console, cannot be null
	 */
	public AdminAlertFactory(String nscName, String productName, String consoleAcronym)
		{
		// Nulls are rejected here because alert names and bodies are built from these fields, and
		// the startup, shutdown and restart alerts call m_nscName.length() to size their builders.
		if (nscName == null)
			throw new IllegalArgumentException("Security console name cannot be null");
		if (productName == null)
			throw new IllegalArgumentException("Product name cannot be null");
		if (consoleAcronym == null)
			throw new IllegalArgumentException("Console acronym cannot be null");
		m_nscName = nscName;
		// The product name is stored upper-cased once, so every alert body starts with it in
		// capitals.
		m_productName = productName.toUpperCase();
		m_consoleAcronym = consoleAcronym;
		}
	
	/**
	 * Issue alerts related to any applicable updates
	 * @param event The update event to process
	 */
	public void processUpdate(UpdateEvent event)
		{
		// Each alerter is handled on its own. One without an admin filter is skipped, and a
		// failure in one is logged so the rest still get their alert.
		for (IAlerter alerter : m_alerters.values())
			{
			IAlertFilter filter = alerter.getFilter();
			if (filter == null || !(filter instanceof IAdminAlertFilter))
				continue;
			
			IAdminAlertFilter adminFilter = (IAdminAlertFilter)filter;
			try
                {
                if (adminFilter.acceptUpdate(event))
                	{
                	// Issue or update the alert
                	String name = "AUTO-UPDATE ALERT: " + m_nscName;
                	String desc = getUpdateDescription(event);
                	// The timestamp is taken inside the loop, so alerters in the same pass can get
                	// slightly different times.
                	AdminAlert alert = new AdminAlert(new Date().getTime(), name, 0, desc, null);
                	alerter.issueAlert(alert);
                	}
                }
            catch (Exception Ex) 
                {
                // Some exceptions carry no message, so toString() is used to keep at least the
                // exception class in the log.
                String message = Ex.getMessage();
                if (message == null || message.length() == 0)
                    message = Ex.toString();
                log("Failed to send update alert: " + message);                
                }
			} 
		}
	
	/**
	 * Gets the status of the given update
	 * @param event The update event
	 * @return The status. Never null.
	 */
	protected String getUpdateStatus(UpdateEvent event)
		{
		// Bits are tested in a fixed order and the first match wins. For example, flags 0x102
		// report "Completed (success)", not "Applying update package".
		int flags = event.getFlags();
		if ((flags & 1) != 0)
			return "Started";
		
		if ((flags & 2) != 0)
			return "Completed (success)";
		
		if ((flags & 4) != 0)
			return "Failed";

		if ((flags & 0x100) != 0)
			return "Applying update package";
		
		if ((flags & 0x200) != 0)
			return "Update package applied";
		
		if ((flags & 0x400) != 0)
			return "Update package failed";
		
		// Flags of 0, or with only unlisted bits set, end here, so the result is never null.
		return "Unknown";
		}
	
	/**
	 * Build a runtime descriptor for the given event
	 * @param event The event
	 * @return The descriptor string. Never null.
	 */
	protected String getUpdateDescription(UpdateEvent event)
		{
		// 250 is only the starting capacity. The builder grows for long messages or signing
		// chains.
		StringBuilder builder = new StringBuilder(250);
		
		builder.append(m_productName);
		builder.append(" AUTO-UPDATE ALERT\n");
		builder.append("\nSecurity console: ");
		builder.append(m_nscName);
		builder.append("\nStatus: ");
		builder.append(getUpdateStatus(event));
		
		String message = event.getMessage();
		// A non-null message is put after the status on the same line, as in "Status: Failed
		// [message]".
		if (message != null)
			{
			builder.append(" [");
			builder.append(message);
			builder.append("]");
			}
		
		// The processed count is only reported once an update has finished, whether it succeeded
		// or failed. Started and package-stage events omit it.
		int flags = event.getFlags();
		// Completed or failed
		if ((flags & 2) != 0 ||
			(flags & 4) != 0)
			{
			builder.append("\nUpdates Applied: ");
			builder.append(event.getProcessedCount());
			}
		
		// descriptor data
		UpdateDescriptor udesc = event.getDescriptor(); 
		if (udesc != null)
			{
			builder.append("\nUpdate ID: ");
			builder.append(udesc.getID());
			
			String desc = udesc.getDescription();
			// A missing description still gives a "Description: N/A" line, so the layout is the
			// same whenever a descriptor is present.
			if (desc == null)
				desc = "N/A";
			builder.append("\nDescription: ");
			builder.append(desc);
			}
		// This newline ends the descriptor block and is written even when there is no descriptor.
		builder.append("\n");
		
		// update processing info
		Certificate[] certs = event.getSignerCertificateChain();
		// The header has no trailing newline, so the first subject name follows it on the same
		// line. Entries that are not X.509 are skipped, so fewer names than certificates may be
		// listed.
		if (certs != null && certs.length > 0)
			{
			builder.append("\nPackage signing chain: ");
			for (int n = 0; n < certs.length; ++n)
				{
				Certificate c = certs[n];
				if (c instanceof X509Certificate)
					{
					X509Certificate xcert = (X509Certificate)c;
					builder.append("  ");
					builder.append(KeyStoreManager.getFixedUpCertName(xcert.getSubjectDN()));
					builder.append("\n");
					}
				} // end for
			}
		
		return builder.toString();
		}
	
	/**
	 * Issue alerts applicable to console startup
	 */
	public void processStartup()
		{
		// Startup alerts are named with the console acronym, while the body still uses the
		// upper-cased product name.
		for (IAlerter alerter : m_alerters.values())
			{
			IAlertFilter filter = alerter.getFilter();
			if (filter == null || !(filter instanceof IAdminAlertFilter))
				continue;
			
			IAdminAlertFilter adminFilter = (IAdminAlertFilter)filter;
			try
                {
                if (adminFilter.acceptStartup())
                	{
                    // Build the alert message
                    String name = m_consoleAcronym + " STARTED: " + m_nscName;
                    StringBuilder builder = new StringBuilder(50 + m_nscName.length());
                    builder.append(m_productName);
                    builder.append(" SECURITY CONSOLE STARTUP ALERT\n");
                    builder.append("\nSecurity console: ");
                    builder.append(m_nscName);
                    builder.append("\n");
                    String desc = builder.toString();
                    
                    // Issue or update the alert
                    AdminAlert alert = new AdminAlert(new Date().getTime(), name, 0, desc, null);
                    alerter.issueAlert(alert);
                	}
                }
            catch (Exception Ex)
                {
                String message = Ex.getMessage();
                if (message == null || message.length() == 0)
                    message = Ex.toString();
                log("Failed to send server startup alert: " + message);                
                }
			} 		
		}

	/** 
	 * Issue alerts applicable to console shutdown
	 * @param reason Reason for shutdown with further details
	 * @param source The source for the shutdown request
	 */
	public void processShutdown(String source, String reason)
		{
		// Null source and reason become "N/A" before the loop, so the capacity sum and the body
		// lines never see null.
		if (source == null)
			source = "N/A";
		if (reason == null)
			reason = "N/A";
		for (IAlerter alerter : m_alerters.values())
			{
			IAlertFilter filter = alerter.getFilter();
			if (filter == null || !(filter instanceof IAdminAlertFilter))
				continue;
			
			IAdminAlertFilter adminFilter = (IAdminAlertFilter)filter;
			try
                {
                if (adminFilter.acceptShutdown())
                	{
                    
                    // Build the alert message
                    String name = m_consoleAcronym + " SHUTDOWN: " + m_nscName;
                    StringBuilder builder = new StringBuilder(100 + source.length() + reason.length() + m_nscName.length());
                    builder.append(m_productName);
                    builder.append(" SECURITY CONSOLE SHUTDOWN ALERT\n");
                    builder.append("\nSecurity console: ");
                    builder.append(m_nscName);
                    builder.append("\nSource: ");
                    builder.append(source);
                    builder.append("\nReason: ");
                    builder.append(reason);
                    builder.append("\n");
                    String desc = builder.toString();
                    
                    // Issue or update the alert
                    AdminAlert alert = new AdminAlert(new Date().getTime(), name, 0, desc, null);
                    alerter.issueAlert(alert);
                	}
                }
            catch (Exception Ex)
                {
                String message = Ex.getMessage();
                if (message == null || message.length() == 0)
                    message = Ex.toString();
                log("Failed to send server shutdown alert: " + message);                
                }
			} 		
		}

	/** 
	 * Issue alerts applicable to console restart requirement
	 * @param reason Reason for restart with further details
	 * @param source The source for the restart request
	 */
	public void processRequiresRestart(String source, String reason)
		{
		// These defaults are the same as for shutdown. Null source and reason become "N/A".
		if (source == null)
			source = "N/A";
		if (reason == null)
			reason = "N/A";
		for (IAlerter alerter : m_alerters.values())
			{
			IAlertFilter filter = alerter.getFilter();
			if (filter == null || !(filter instanceof IAdminAlertFilter))
				continue;
			
			IAdminAlertFilter adminFilter = (IAdminAlertFilter)filter;
			try
                {
                if (adminFilter.acceptRequiresRestart())
                	{
                    // Build the alert message
                    String name = m_consoleAcronym + " REQUIRES RESTART: " + m_nscName;
                    StringBuilder builder = new StringBuilder(100 + source.length() + reason.length() + m_nscName.length());
                    builder.append(m_productName);
                    builder.append(" SECURITY CONSOLE REQUIRES RESTART ALERT\n");
                    builder.append("\nSecurity console: ");
                    builder.append(m_nscName);
                    builder.append("\nSource: ");
                    builder.append(source);
                    builder.append("\nReason: ");
                    builder.append(reason);
                    builder.append("\n");
                    String desc = builder.toString();
                    
                    // Issue or update the alert
                    AdminAlert alert = new AdminAlert(new Date().getTime(), name, 0, desc, null);
                    alerter.issueAlert(alert);
                	}
                }
            catch (Exception Ex)
                {
                String message = Ex.getMessage();
                if (message == null || message.length() == 0)
                    message = Ex.toString();
                log("Failed to send server requires restart alert: " + message);                
                }
			} 		
		}
	}
