package com.belbeno.nexpose.oem;

import com.belbeno.log.LoggerConstants;
import com.belbeno.mail.RFC822Recipient;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.net.MalformedURLException;
import com.belbeno.net.NetUtils;
import com.belbeno.net.ParsedURL;
import com.belbeno.util.SortedList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

public class OEMConfig
{
	public static final String DEFAULT_VENDOR_ID = "Rapid7";
	public static final String NEXPOSE_PRODUCT_NAME = "Nexpose";
	public static final String UNLICENSED_PRODUCT_NAME = "VM";
	public static final String INSIGHT_VM_PRODUCT_NAME = "InsightVM";
	
	// If you add a new product name, add it here.
	public static final Set<String> RAPID7_PRODUCT_NAMES = new HashSet<>();
	
	/**
	 * Each entry is a product name plus " Security Console", for example "InsightVM Security
	 * Console".
	 */
	static
	{
		RAPID7_PRODUCT_NAMES.add(INSIGHT_VM_PRODUCT_NAME + " Security Console");
		RAPID7_PRODUCT_NAMES.add(NEXPOSE_PRODUCT_NAME + " Security Console");
		RAPID7_PRODUCT_NAMES.add(UNLICENSED_PRODUCT_NAME + " Security Console");
	}
	
	protected static final String REGISTRATION_MESSAGE;
	protected static final String SALES_MESSAGE;
	protected static final String REPORTS_PREVIEW_PATH;

	private static ResourceBundle ms_rsrc;
	
	/**
	 * The bundle is looked up under this class's name. If it or any key is missing,
	 * MissingResourceException aborts class initialization, and no OEMConfig can be created.
	 */
	static 
	{
		ms_rsrc = ResourceBundle.getBundle(OEMConfig.class.getName());
		REGISTRATION_MESSAGE = ms_rsrc.getString("registrationMessage");
		SALES_MESSAGE = ms_rsrc.getString("salesMessage");
		REPORTS_PREVIEW_PATH = ms_rsrc.getString("reportsPreviewPath");
	}
	
	//A string used to identify the OEM vendor.
	private String m_vendorID;
	//The contact for sending license requests
	private LicenseRequestContact m_licenseRequestContact;
	//The contact info for the company - escalate OEM support issues to this company
	private String m_vendorAddress;
	private ParsedURL m_vendorSite;
	private String m_vendorPhoneNum;
	//The name of the vendor.
	private String m_vendorName;
	//This String contains the abbreviation of the product name,
	//i.e. VM "Vulnerability Management"
	//The vendor can define any product id they wish here.
	private String m_productID;
	private boolean m_enableContextHelp;
	private String m_consoleAcronym;

	public String getEngineAcronym()
	{
		return m_engineAcronym;
	}


	public void setEngineAcronym(String m_engineAcronym)
	{
		// Uses trim, so a whitespace-only acronym is rejected too. Setters that only call isEmpty
		// accept a string of spaces.
		if(m_engineAcronym == null || m_engineAcronym.trim().isEmpty())
			throw new IllegalArgumentException("Engine's acronym cannot be empty or null.");
		this.m_engineAcronym = m_engineAcronym;
	}

	private String m_engineAcronym;
	//This String is the name of the product, i.e. Nexpose, vm.
	//The vendor can define any product name they wish here.
	private String m_productName;
	
	//This String contains the version number and optional tag i.e. 1.0.23-vm1
	private String m_versionTag;
	
	//A flag indicating if the embedded news feature is enabled or disabled.
	private boolean m_isNewsEnabled;
	
	//This is a flag indicating whether links to the onboard news
	//should be redirected to a third-party site.
	private boolean m_isNewsRedirectEnabled;
	
	private boolean m_isTicketingEnabled;
	//The host and port NSC will connect to.
	private String  m_nscHostname;
	private int m_nscPort;
	
	//The URL or path to this product's help site
    private String m_helpURL;
    
    // The URL to the product release notes.
    private String m_releaseNotesURL;
    
    // The text to display for the release notes link on the login page.
    private String m_releaseNotesLinkText;


	//The email address of the sales contact for the OEM vendor.
	private String m_salesEmail;
	//The support email address of the OEM vendor.
	private String m_supportEmail;
	//The support website of the OEM vendor.
	private String m_supportWebsite;
	
	private String m_supportHelpURL;

	private ParsedURL m_supportLogURL;
	//Product can support email scheduled reports. These variables allow the 
	//emailed messages to be customized
	private String m_reportSenderEmailName;
	private String m_reportSubject;
	//These messages are for the different report modes.
	private final HashMap<String, String> m_reportMessages;
	
	//a list of public pgp keyIDs that the OEM vendor uses to sign vulnerable 
	//components list.
	private final SortedList<PGPKeyID> m_pubPGPKeyIDs;
	private String m_pciASVName;
	private String m_pciASVNumber;
	
	//Default setting for whether users can send logs or save them locally. Defaults to send
	private LogFileAction m_logFileAction;
	
	private String m_scanDisclaimer;
	private String m_registrationMessage;

	private String m_altReportURL;

	private String m_salesMessage;

	private String m_pciASVContact;

	private String m_pciASVCompany;

	private String m_pciASVTitle;

	private String m_pciASVPhone;

	private String m_pciASVEmail;

	private String m_pciASVAddress;

	private String m_pciASVCity;

	private String m_pciASVState;

	private String m_pciASVCountry;

	private String m_pciASVZip;

	private String m_pciASVUrl;

	private ISessionEndpoint m_defaultSMTPRelayServer;

	private String m_domain;
	//The path to a folder containing preview reports, if it exists.
	private String m_previewReportsPath;
	
	/**
	 * Creates the default configuration for the given product.
	 */
	public OEMConfig(String productId)
	{
		// Matching is exact and case-sensitive: only "InsightVM" and "unlicensed" pick other
		// branding. Any other id, including null, gets the Nexpose defaults.
		if(INSIGHT_VM_PRODUCT_NAME.equals(productId))
		{
			m_reportSenderEmailName = "insightvm@";
			m_productID = "insightvm";
			m_productName = INSIGHT_VM_PRODUCT_NAME;
			m_releaseNotesURL = "https://help.vendor.example/insightvm/en-us/release-notes/index.html";
			m_consoleAcronym = "ISC";
			m_engineAcronym = "ISE";
		}
		else if("unlicensed".equals(productId))
		{
			m_reportSenderEmailName = "vm@";
			m_productID = "vm";
			m_productName = UNLICENSED_PRODUCT_NAME;
			m_releaseNotesURL = "https://help.vendor.example/nexpose/en-us/release-notes/index.html";
			m_consoleAcronym = "VMSC";
			m_engineAcronym = "VMSE";
		}
	// the default OEM will have the default config/branding:
		else
	{			m_reportSenderEmailName = "nexpose@";
			m_productID = "nexpose";
			m_productName = NEXPOSE_PRODUCT_NAME;
			m_releaseNotesURL = "https://help.vendor.example/nexpose/en-us/release-notes/index.html";
			m_consoleAcronym = "NSC";
			m_engineAcronym = "NSE";
		}

		// These vendor defaults are the same for every product id.
		m_vendorID = DEFAULT_VENDOR_ID;
		m_vendorName = "Example Vendor LLC";
		m_vendorAddress = "Example City";
		m_vendorPhoneNum = "Sales: 555.0100";
		
		// If parsing fails, only a warning is logged and m_vendorSite stays null, so getVendorSite
		// can return null.
		try
		{
			m_vendorSite = new ParsedURL("http://www.vendor.example");
		}
		catch (MalformedURLException e)
		{
			LoggerConstants.DEFAULT_LOGGER.warn("Default vendor site URL is malformed: " + e.toString());
		}
		
		m_isNewsEnabled = true;
		m_isNewsRedirectEnabled = false;
		m_isTicketingEnabled = true;
		m_helpURL = "/help/html/index.htm";
		// Reads the bundle loaded in the static block; a missing key throws here.
		m_releaseNotesLinkText = ms_rsrc.getString("releaseNotesLinkText");
		m_supportHelpURL = "/help/html/index.htm#Files/3539.html";
		m_salesEmail = "licensing@vendor.example";
		m_supportEmail = "support@vendor.example";
		m_supportWebsite = "http://www.vendor.example/customercenter";
		// -1 lies outside the port range 0-65535, so it cannot be mistaken for a real port until
		// setNSCPort is called.
		m_nscPort = -1;
		// Fetched from the bundle again under the same key as REGISTRATION_MESSAGE, so both hold
		// the same text by default.
		m_registrationMessage = ms_rsrc.getString("registrationMessage");
		m_salesMessage = ms_rsrc.getString("salesMessage");
		// Starts from the bundle value; setPreviewReportsPath accepts null.
		m_previewReportsPath = REPORTS_PREVIEW_PATH;
		
		// As with the vendor site, a parse failure leaves m_supportLogURL null and is only logged.
		try
		{
			m_supportLogURL = new ParsedURL("https://support.vendor.example/nxlogsrv/upload");
		}
		catch (MalformedURLException e)
		{
			LoggerConstants.DEFAULT_LOGGER.warn("Default support log URL is malformed: " + e.toString());
		}
		
		// The subject and the three messages copy m_productName now. A later setProductName leaves
		// them unchanged. The ${...} placeholders are stored literally.
		m_reportSubject = m_productName + " Report: ${report-summary}";
		// Keys "link", "file" and "zip" are the report modes filled by default. getReportMessage
		// returns null for any other key.
		m_reportMessages = new HashMap<String, String>();
		m_reportMessages.put("link", "A " + m_productName + " report (${report-name}) was generated on ${report-date}:${report-url}");
		m_reportMessages.put("file", "A " + m_productName + " report (${report-name}) was generated on ${report-date}. See attached files.");
		m_reportMessages.put("zip", "A " + m_productName + " report (${report-name}) was generated on ${report-date}. See attached zip file.");
		m_pubPGPKeyIDs = new SortedList<PGPKeyID>();
		// SEND is the default until setLogFileAction is called, and null is never accepted.
		m_logFileAction = LogFileAction.SEND;
		m_enableContextHelp = true;
		// A parse failure becomes a RuntimeException, so construction never completes with a null
		// license contact.
		try
		{
			m_licenseRequestContact = new LicenseRequestContact(
					NetUtils.parseAddress("mail.vendor.example"), new RFC822Recipient(
							"licensing@vendor.example"));
		}
		catch (InvalidAddressException e)
		{
			// This should never happen.
			throw new RuntimeException("The default relay mail server is invalid.", e);
		}
	
		// Starts as an empty string rather than null; setScanDisclaimer stores null without a
		// check.
		m_scanDisclaimer = "";
	}
	
	public String getVendorID()
	{
		return m_vendorID;
	}
	
	public String getVendorName()
	{
		return m_vendorName;
	}

	public String getProductID()
	{
		return m_productID;
	}

	public String getProductName()
	{
		return m_productName;
	}

	public boolean isOEM()
	{
		return DEFAULT_VENDOR_ID.equalsIgnoreCase(m_vendorID);
	}

	public boolean isNewsEnabled()
	{
		return m_isNewsEnabled;
	}
	
	public boolean isNewsRedirectEnabled()
	{
	    return m_isNewsRedirectEnabled;
	}
	
	public boolean isTicketingEnabled()
	{
		return m_isTicketingEnabled;
	}

	public String getNSCHostname()
	{
		return m_nscHostname;
	}

	public int getNSCPort()
	{
		return m_nscPort;
	}

	public String getHelpURL()
	{
		return m_helpURL;
	}
	
	public String getReleaseNotesURL() 
	{
		return m_releaseNotesURL;
	}
	
	public String getReleaseNotesLinkText() 
	{
		return m_releaseNotesLinkText;
	}
	
	public String getSalesEmail() 
	{
		return m_salesEmail;
	}

	public String getSupportEmail()
	{
		return m_supportEmail;
	}

	public String getSupportWebsite()
	{
		return m_supportWebsite;
	}
	
	public String getSupportHelpURL()
	{
		return m_supportHelpURL;
	}
	
	public ParsedURL getSupportLogURL()
	{
		return m_supportLogURL;
	}

	public String getReportSenderEmailName()
	{
		return m_reportSenderEmailName;
	}
	
	public String getReportSubject()
	{
		return m_reportSubject;
	}

	/**
	 * Returns null for a type that has no stored message.
	 */
	public String getReportMessage(String msgType)
	{
		return m_reportMessages.get(msgType);
	}

	public String getVendorAddress()
	{
		return m_vendorAddress;
	}

	public String getVendorPhoneNum()
	{
		return m_vendorPhoneNum;
	}

	public ParsedURL getVendorSite()
	{
		return m_vendorSite;
	}

	/**
	 * Get the list of public pgp keyIDs that the OEM vendor uses to sign vulnerable 
	 * components list update .zip files.
	 * @return
	 */
	public SortedList<PGPKeyID> getPGPKeyIDs()
	{
		// Returns the internal list itself, so changes made by a caller alter this configuration.
		return m_pubPGPKeyIDs;
	}

	public String getPCIASVName()
	{
		return m_pciASVName;
	}

	public String getPCIASVNumber()
	{
		return m_pciASVNumber;
	}
	
	public String getScanDisclaimer()
	{
		return m_scanDisclaimer;
	}
	
	/**
	 * Sets the vendor ID for the OEM.
	 */
	public void setVendorID(String vendorID)
	{
		// Only null and "" are rejected; a string of spaces is stored.
		if (vendorID == null || vendorID.isEmpty())
		{
			throw new IllegalArgumentException("vendorID cannot be empty or null");
		}
		
		m_vendorID = vendorID;
	}
	
	/**
	 * Sets the logfile action.
	 */
	public void setLogFileAction(LogFileAction logFileAction)
	{
		if (logFileAction == null)
		{
			throw new IllegalArgumentException("The LogFileAction cannot be null.");
		}
		
		m_logFileAction = logFileAction;
	}
	
	/**
	 * Gets the log file action.
	 */
	public LogFileAction getLogFileAction()
	{
		return m_logFileAction;
	}

	/**
	 * Sets the vendor name for the OEM.
	 * @param vendorName
	 */
	public void setVendorName(String vendorName)
	{
		if (vendorName == null || vendorName.isEmpty())
		{
			throw new IllegalArgumentException("vendorName cannot be empty or null");
		}
		
		m_vendorName = vendorName;
	}
	
	/**
	 * Sets the Product ID.
	 * 
	 * @param productID
	 */
	public void setProductID(String productID)
	{
		if (productID == null || productID.isEmpty())
		{
			throw new IllegalArgumentException("productID cannot be empty or null");
		}
		
		m_productID = productID;
	}
	
	/**
	 * Sets the Product Name.
	 * 
	 * @param productName
	 */
	public void setProductName(String productName)
	{
		if (productName == null || productName.isEmpty())
		{
			throw new IllegalArgumentException("productName cannot be empty or null");
		}
		
		m_productName = productName;
	}
	
	/**
	 * Sets whether or not the embedded news feature is enabled.
	 * @param isNewsEnabled
	 */
	public void setNewsEnabled(boolean isNewsEnabled)
	{
		m_isNewsEnabled = isNewsEnabled;
	}
	
    /**
     * Sets whether or not links to the onboard news should be redirected to a third-party site.
     * @param isNewsRedirectEnabled
     */
    public void setNewsRedirectEnabled(boolean isNewsRedirectEnabled)
    {
        m_isNewsRedirectEnabled = isNewsRedirectEnabled;
    }

	/**
	 * Sets whether or not ticketing is enabled.
	 * @param isTicketingEnabled
	 */
	public void setTicketingEnabled(boolean isTicketingEnabled)
	{
		m_isTicketingEnabled = isTicketingEnabled;
	}
	
	/**
	 * Sets the NSC hostname.
	 * Example value: test.example.com
	 * Pre-requisite: not empty and a valid host name.
	 * @param hostname
	 */
	public void setNSCHostname(String hostname)
	{
	    // Only the empty string is caught here; null goes on to the hostname check.
	    if(hostname != null && hostname.length() == 0)
	    	throw new IllegalArgumentException("hostname cannot be empty");
	    if(!NetUtils.isValidHostName(hostname))
	    	throw new IllegalArgumentException("invalid hostname: "+hostname);
		m_nscHostname = hostname;
	}
	
	/**
	 * Sets the NSC port.
	 * Example value: 8443
	 * @param port
	 */
	public void setNSCPort(int port)
	{
		// No range check is made, so any int, including negatives, is stored.
		m_nscPort = port;
	}
	
	/**
	 * Sets the help URL for NSC. 
	 * This could be a URL or just the path to the help system.
	 * Example value: http://www.example.com/nxhelp
	 * Pre-requisites:not null or empty.
	 * @param helpURL
	 */
	public void setHelpURL(String helpURL)
	{
		if (helpURL == null || helpURL.isEmpty())
		{
			throw new IllegalArgumentException("helpURL cannot be empty or null");
		}
		
		m_helpURL = helpURL;
	}
	
	/**
	 * Sets the URL for the product release notes.
	 * @param releaseNotesURL must not be null.
	 */
	public void setReleaseNotesURL(String releaseNotesURL) 
	{
        // Throws NullPointerException, not IllegalArgumentException as the other setters do. An
        // empty string is accepted.
        m_releaseNotesURL = Objects.requireNonNull(releaseNotesURL, "releaseNotesURL cannot be null");
	}
	
	/**
	 * Sets the link text to use for the release notes on the login page.
	 * @param linkText must not be null.
	 */
	public void setReleaseNotesLinkText(String linkText)
	{
	    m_releaseNotesLinkText = Objects.requireNonNull(linkText, "releaseNotesLinkText cannot be null");
	}

	/**
	 * Sets the sales email address.
	 * This email will be used for licensing inquiries. 
	 * Example value: sales@example.com
	 * Pre-requisites: not null or empty.
	 * @param salesEmail
	 */
	public void setSalesEmail(String salesEmail)
	{
		if (salesEmail == null || salesEmail.isEmpty())
		{
			throw new IllegalArgumentException("salesEmail cannot be empty or null");
		}
		
		m_salesEmail = salesEmail;
	}
	
	/**
	 * Sets the support email address.
	 * Example value: support@example.com
	 * Pre-requisites:not null or empty.
	 * @param supportEmail
	 */
	public void setSupportEmail(String supportEmail)
	{
		if (supportEmail == null || supportEmail.isEmpty())
		{
			throw new IllegalArgumentException("supportEmail cannot be empty or null");
		}
		
		m_supportEmail = supportEmail;
	}
	
	/**
	 * Sets the support website.
	 * Example value: http://www.example.com/support
	 * Pre-requisites:not null.
	 * @param supportWebsite
	 */
	public void setSupportWebsite(String supportWebsite)
	{
		// Only null is rejected; an empty string is stored.
		if (supportWebsite == null)
		{
			throw new IllegalArgumentException("supportWebsite cannot be null");
		}
		
		m_supportWebsite = supportWebsite;
	}
	
	/**
	 * Sets the support help URL.
	 * Example value: http://www.example.com/SupportHelp
	 * Prerequisites: non-null
	 * @param supportHelpURL URL for support help
	 */
	public void setSupportHelpURL(String supportHelpURL)
	{
		// Only null is rejected; an empty string is stored.
		if (supportHelpURL == null)
		{
			throw new IllegalArgumentException("supportHelpURL cannot be null");
		}
		
		m_supportHelpURL = supportHelpURL;
	}
	
    /**
     * Sets the url used to upload log files to the support site.
     * @param supportLogURL
     */
    public void setSupportLogURL(ParsedURL supportLogURL)
    {
		if (supportLogURL == null)
		{
			throw new IllegalArgumentException("supportLogURL cannot be null");
		}
		
		m_supportLogURL = supportLogURL;
    }
	
	/**
	 * Sets the email name of the sender for all emailed reports.
	 * Example value: nexpose_report
	 * Pre-requisite: Must be non-null and non-empty.
	 * @param reportSenderEmailName the sender's email name
	 */
	public void setReportSenderEmailName(String reportSenderEmailName)
	{
		if (reportSenderEmailName == null || reportSenderEmailName.isEmpty())
		{
			throw new IllegalArgumentException("reportSenderEmailName cannot be empty or null");
		}

		m_reportSenderEmailName = reportSenderEmailName;
	}
	
	/**
	 * Sets the subject of the email that gets sent with a generated report..
	 * Example value: Nexpose Report
	 * Pre-requisite: Must be non-null and non-empty.
	 * @param reportSubject
	 */
	public void setReportSubject(String reportSubject)
	{
		if (reportSubject == null || reportSubject.isEmpty())
		{
			throw new IllegalArgumentException("reportSubject cannot be empty or null");
		}
		
		m_reportSubject = reportSubject;
	}
	
	/**
	 * Sets the message of the email that gets sent with a generated report.
	 * Example: Nexpose Enterprise LLC Report
	 * Pre-requisites: Must be non-null and non-empty
	 * @param type
	 * @param msg
	 */
	public void setReportMessage(String type, String msg)
	{
		if (type == null || type.isEmpty())
		{
			throw new IllegalArgumentException("msg type cannot be empty or null");
		}
		if (msg == null || msg.isEmpty())
		{
			throw new IllegalArgumentException("report message cannot be empty or null");
		}
		
		// Replaces any message already stored for this type, and a new type adds a new entry.
		m_reportMessages.put(type, msg);
	}
	
	/**
	 * Sets the contact address for the OEM.
	 * Pre-requisites:not null or empty
	 * @param vendorAddress
	 */
	public void setVendorAddress(String vendorAddress)
	{
		if (vendorAddress == null || vendorAddress.isEmpty())
		{
			throw new IllegalArgumentException("vendorAddress cannot be empty or null");
		}
		
		m_vendorAddress = vendorAddress;
	}
	
	/**
	 * Sets the contact phone number of the OEM.
	 * Example value: (123) 456-7890 
	 * Pre-requisites:not null or empty
	 * @param phoneNum
	 */
	public void setVendorPhoneNum(String phoneNum)
	{
		if (phoneNum == null || phoneNum.isEmpty())
		{
			throw new IllegalArgumentException("phoneNum cannot be empty or null");
		}
		
		m_vendorPhoneNum = phoneNum;
	}
	
	/**
	 * Sets the web site of the OEM.
	 * Example value: http://www.example.com
	 * Pre-requisites:not null
	 * @param site
	 */
	public void setVendorSite(ParsedURL site)
	{
		if (site == null)
		{
			throw new IllegalArgumentException("vendor site cannot be null");
		}
		
		m_vendorSite = site;
	}
	
	/**
	 * Adds a public PGP key ID that the OEM vendor uses to sign vulnerable components list update .zip files.  
	 * @param typeCode, keyID
	 */
	public void addPubPGPKeyID(int typeCode, long keyID)
	{
		PGPKeyID pgpKeyID = new PGPKeyID(typeCode, keyID);
		// A key ID and strength pair already in the list is skipped, so adding the same pair twice
		// stores it once.
		if (! m_pubPGPKeyIDs.contains(pgpKeyID))
		{
			m_pubPGPKeyIDs.add(pgpKeyID);
		}
	}
	
	/**
	 * Inner, non-static class: each instance needs an enclosing OEMConfig, as in config.new
	 * PGPKeyID(strength, id).
	 */
	public class PGPKeyID implements Comparable<Object>
	{
		private int m_keyStrength;
		private long m_keyID;

		public PGPKeyID(int keyStrength, long keyID)
		{
			m_keyStrength = keyStrength;
			m_keyID = keyID;
		}
		/**
		 * Orders by key strength only, strongest first, so a strength of 3 sorts before 1. Equal
		 * strengths compare as 0 whatever the IDs. A non-PGPKeyID argument throws
		 * ClassCastException.
		 */
		public int compareTo(Object otherKeyID)
		{
			int lhsrating = getKeyStrength();
			int rhsrating = ((PGPKeyID)otherKeyID).getKeyStrength();

			return (rhsrating < lhsrating ? -1 : (lhsrating == rhsrating ? 0 : 1));
		}
		
		/**
		 * Two keys are equal only when both the key ID and the strength match.
		 */
		public boolean equals(Object other)
		{
			boolean result = false;

			if (other instanceof PGPKeyID)
			{
				PGPKeyID that = (PGPKeyID) other;

				if (that.m_keyID == this.m_keyID && that.m_keyStrength == this.m_keyStrength)
				{
					result = true;
				}
			}

			return result;
		}
		public int getKeyStrength()
		{
			return m_keyStrength;
		}
		public void setKeyStrength(int keyStrength)
		{
			m_keyStrength = keyStrength;
		}
		public long getKeyID()
		{
			return m_keyID;
		}
		public void setKeyID(long keyID)
		{
			m_keyID = keyID;
		}
	}
	
	/**
	 * Each constant carries a display string, either "Save" or "Send".
	 */
	public enum LogFileAction
	{
		SAVE("Save"), 
		SEND("Send");
		
		private String m_action;
		
		private LogFileAction(String action)
		{
			// Guards the constants declared above; all of them pass non-null strings.
			if(action == null)
				throw new IllegalArgumentException("LogFileAction's action cannot be null.");
			m_action = action;
		}
		
		public String getAction()
		{
			return m_action;
		}
	}

	/**
	 * Sets the version tag information.
	 * @param versionTag
	 */
	public void setVersionTag(String versionTag)
	{
		// No check: null and empty values are both stored.
		m_versionTag = versionTag;
	}

	/**
	 * Returns the version tag information.
	 * @return
	 */
	public String getVersionTag()
	{
		return m_versionTag;
	}
	
	public void setPCIASVName(String pciASVName)
	{
		m_pciASVName = pciASVName;
	}
	
	public void setPCIASVNumber(String pciASVNumber)
	{
		m_pciASVNumber = pciASVNumber;
	}

	/**
	 * Returns which contact should be used for license requests.
	 * @return
	 *     An instance of {@link LicenseRequestContact}.
	 */
	public LicenseRequestContact getLicenseRequestContact() {
		return m_licenseRequestContact;
	}
	
	/**
	 * Sets the contact info for the license request sender.
	 * @param licenseRequestContact<br/>
	 *        Must not be <code>null</code>.
	 */
	public void setLicenseRequestContact(
			LicenseRequestContact licenseRequestContact)
	{
		if (licenseRequestContact == null) {
			throw new IllegalArgumentException(
					"LicenseRequestContact cannot be null");
		}
		m_licenseRequestContact = licenseRequestContact;
	}
	
	public String getConsoleAcronym()
	{
		return m_consoleAcronym;
	}

	public void setConsoleAcronym(String consoleAcronym)
	{
		// A whitespace-only acronym is rejected as well as null and empty.
		if(consoleAcronym == null || consoleAcronym.trim().isEmpty())
			throw new IllegalArgumentException("Console's acronym cannot be empty or null.");
		m_consoleAcronym = consoleAcronym;
	}
	

	public void setAltReportURL(String altReportURL)
	{		m_altReportURL = altReportURL;
	}

	public String getAltReportURL()
	{
		return m_altReportURL;
	}
	
	public boolean isContextHelpEnabled()
	{
		return m_enableContextHelp;
	}

	public void setContextHelpEnabled(boolean enable)
	{
		m_enableContextHelp = enable;
	}

	/**
	 * Sets the scan disclaimer message.
	 * @param disclaimer the disclaimer text.
	 */
	public void setScanDisclaimer(String disclaimer) {
		// No check: null and empty values are both stored.
		m_scanDisclaimer = disclaimer;
	}
	
	public void setRegistrationMessage(String msg)
	{
		// Null, empty and whitespace-only messages are all rejected.
		if(msg == null || msg.trim().isEmpty())
			throw new IllegalArgumentException("registration URL cannot be null or empty.");
		m_registrationMessage = msg;
	}

	public String getRegistrationMessage()
	{
		return m_registrationMessage;
	}
	
	public void setSalesMessage(String message)
	{
		// Null, empty and whitespace-only messages are all rejected.
		if(message == null || message.trim().isEmpty())
			throw new IllegalArgumentException("salesMessage cannot be null or empty.");
		m_salesMessage = message;
	}

	public String getSalesMessage()
	{
		return m_salesMessage;
	}

	public String getPCIASVCompany()
	{
		return m_pciASVCompany;
	}

	public void setPCIASVCompany(String company)
	{
		m_pciASVCompany = company;
	}

	public String getPCIASVContact()
	{
		return m_pciASVContact;
	}

	public void setPCIASVContact(String contact)
	{
		m_pciASVContact = contact;
	}

	public String getPCIASVTitle()
	{
		return m_pciASVTitle;
	}

	public void setPCIASVTitle(String title)
	{
		m_pciASVTitle = title;
	}

	public String getPCIASVPhone()
	{
		return m_pciASVPhone;
	}

	public void setPCIASVPhone(String phone)
	{
		m_pciASVPhone = phone;
	}

	public String getPCIASVEmail()
	{
		return m_pciASVEmail;
	}

	public void setPCIASVEmail(String email)
	{
		m_pciASVEmail = email;
	}

	public String getPCIASVAddress()
	{
		return m_pciASVAddress;
	}

	public void setPCIASVAddress(String address)
	{
		m_pciASVAddress = address;
	}

	public String getPCIASVCity()
	{
		return m_pciASVCity;
	}

	public void setPCIASVCity(String city)
	{
		m_pciASVCity = city;
	}

	public String getPCIASVState()
	{
		return m_pciASVState;
	}

	public void setPCIASVState(String state)
	{
		m_pciASVState = state;
	}

	public String getPCIASVCountry()
	{
		return m_pciASVCountry;
	}

	public void setPCIASVCountry(String country)
	{
		m_pciASVCountry = country;
	}

	public String getPCIASVZip()
	{
		return m_pciASVZip;
	}

	public void setPCIASVZip(String zip)
	{
		m_pciASVZip = zip;
	}

	public String getPCIASVUrl()
	{
		return m_pciASVUrl;
	}

	public void setPCIASVUrl(String pciASVUrl)
	{
		m_pciASVUrl = pciASVUrl;
	}
	
	/**
	 * Returns the default SMTP relay server.
	 * @return the default SMTP relay server
	 */
	public ISessionEndpoint getDefaultSMTPRelayServer()
	{
		return m_defaultSMTPRelayServer;
	}

	/**
	 * Sets the default SMTP relay server.
	 * @param defaultSMTPRelayServer
	 */
	public void setDefaultSMTPRelayServer(
			ISessionEndpoint defaultSMTPRelayServer)
	{
		if (defaultSMTPRelayServer == null)
		{
			throw new IllegalArgumentException(
					"The defaultSMTPRelayServer cannot be null.");
		}
		m_defaultSMTPRelayServer = defaultSMTPRelayServer;
	}
	
	/**
	 * Returns the default email domain.
	 * @return the default email domain
	 */
	public String getDomain()
	{
		return m_domain;
	}
	
	/**
	 * Sets the default domain.
	 * @param domain - the default domain. Must not be null.
	 */
	public void setDomain(String domain)
	{
		// Only null is rejected; an empty string is stored.
		if (domain == null)
		{
			throw new IllegalArgumentException(
					"The domain cannot be null.");
		}
		m_domain = domain;
	}
	
	/**
	 * Returns the path to the folder containing preview reports, if it exists.
	 */
	public String getPreviewReportsPath()
	{
		return m_previewReportsPath;
	}
	
	/**
	 * Sets the path to the folder containing preview reports.
	 */
	public void setPreviewReportsPath(String path)
	{
		// No check: null is stored as is.
		m_previewReportsPath = path;
	}
}
