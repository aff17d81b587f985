/*
 * A checked exception for report-service failures that can carry an ErrorCode and an optional
 * string argument. ErrorCode lists the failure kinds, each with an ErrorCategory and, for some, a
 * label describing the argument it expects. getErrorName turns a code into a lowercase key. The
 * message-and-code constructor rejects codes that carry a label, so those codes must be built with
 * the constructor that takes an argument.
 */
package com.belbeno.nexpose.report.service;

import com.belbeno.nex.system.error.ErrorCategory;
import com.belbeno.nex.system.error.IErrorCode;

/**
 * This is the exception thrown when something goes wrong with a report call.
 * The main point here is to provide a specific error that the service
 * could not process.
 */
public class ReportServiceException extends Exception
{
	/**
	 * Stays null when the exception is built from a cause alone, which makes hasErrorCode return
	 * false.
	 */
	private ErrorCode m_errorCode = null;
	/**
	 * Set only by the constructor that takes an argument, and null otherwise.
	 */
	private String    m_arg       = null;

    public ReportServiceException(Throwable cause) {
        super(cause);
    }
	
    /**
     * Accepts any code, including one that carries an argument label, and leaves the argument
     * null.
     */
    public ReportServiceException(String message, ErrorCode errorCode, Throwable cause) {
		super(message, cause);
		m_errorCode = errorCode;
	}

	public ReportServiceException(String message, ErrorCode errorCode)
	{
		super(message);
		m_errorCode = errorCode;
		
		// The label check runs after the fields are set, so the caller gets an
		// IllegalArgumentException instead of this exception. Example: REPORT_FORMAT carries
		// "report format", so passing it here throws "The error REPORT_FORMAT requires a report
		// format to be provided."
		if ( errorCode.requiresArgument() )
	    {
	        throw new IllegalArgumentException("The error " + errorCode.name() + 
	                " requires a " + errorCode.getArgumentType() + " to be provided.");	        
	    }
	}
	
	/**
	 * Constructor with argument
	 */
	public ReportServiceException(String message, ErrorCode errorCode, String arg) {
		// The code's label is not checked here, so an argument may be attached to a code of either
		// kind.
		super(message);
		
		m_errorCode = errorCode;
		m_arg = arg;
	}

	public boolean hasErrorCode() {return m_errorCode != null;}
	
	public ErrorCode getErrorCode() {return m_errorCode;}
	
	public String getArgument() {return m_arg;}
	
	/** Error codes for report service failures */
	public enum ErrorCode implements IErrorCode
	{
		GENERATION(ErrorCategory.UNAVAILABLE),
		
		// Access Control Errors
		ACCESS_LIST_OWNER(ErrorCategory.AUTHORIZATION, "owner"),
		ACCESS_LIST_SUPER_USER(ErrorCategory.AUTHORIZATION),
		ACCESS_LIST_USER(ErrorCategory.AUTHORIZATION),
		
		// Report Config Validation Errors
		VULNSTATUS_FILTER(ErrorCategory.INVALID_DATA),
		SCOPE_FILTERS(ErrorCategory.INVALID_DATA),
		SQL_FORMAT_FILTERS(ErrorCategory.INVALID_DATA),
		REPORT_NAME_IN_USE(ErrorCategory.INVALID_DATA),
		STORE_MULTITENANT(ErrorCategory.INVALID_DATA),
		DISTRIBUTION_SUPPORT(ErrorCategory.INVALID_DATA),
		CUSTOM_SMTP(ErrorCategory.INVALID_DATA),
		VALIDATED_VULN_FILTER(ErrorCategory.INVALID_DATA),
		REPORT_FORMAT(ErrorCategory.INVALID_DATA, "report format"),
		RESTRICTED_FORMAT(ErrorCategory.INVALID_DATA),
		OWNER_EMAIL(ErrorCategory.INVALID_DATA),
		
		// Report Generation Preprocessing Errors
		CONFIG_MISSING(ErrorCategory.NOT_FOUND, "report config"),
		TEMPLATE_MISSING(ErrorCategory.NOT_FOUND, "report template"),
		REPORT_MISSING(ErrorCategory.NOT_FOUND, "report"),
		REQUIRES_OWNER(ErrorCategory.AUTHORIZATION), 
		REQUIRES_SCOPE_FOR_GENERATION(ErrorCategory.NOT_FOUND),
		LANGUAGE_UNAVAILABLE(ErrorCategory.INVALID_DATA),
		
		// Report User Validation
		ADD_USER(ErrorCategory.AUTHORIZATION), // add report user
		VIEW_USERS(ErrorCategory.AUTHORIZATION),
		
		// Report Filter Validation
		ACCESS_SECTION(ErrorCategory.AUTHORIZATION),
		
		ACCESS_ASSETS_IDS(ErrorCategory.AUTHORIZATION, "asset ids"),
		ACCESS_SITES_IDS(ErrorCategory.AUTHORIZATION, "site ids"),
		ACCESS_ASSETGROUPS_IDS(ErrorCategory.AUTHORIZATION, "assetgroup ids"),
		ACCESS_SCANS_IDS(ErrorCategory.AUTHORIZATION, "scan ids"),
		
		ACCESS_ASSETS(ErrorCategory.AUTHORIZATION),
		ACCESS_SITES(ErrorCategory.AUTHORIZATION),
		ACCESS_ASSETGROUPS(ErrorCategory.AUTHORIZATION),
		ACCESS_SCANS(ErrorCategory.AUTHORIZATION),
		RISK_PRECEDE_HISTORY(ErrorCategory.INVALID_DATA),
		SCHEDULE(ErrorCategory.UNAVAILABLE, "report config"),
		PCI_FORMAT(ErrorCategory.INVALID_DATA),
		SENDER_EMAIL(ErrorCategory.INVALID_DATA),
		
		// Report Filter Options Validation
		TREND_STARTDATE(ErrorCategory.INVALID_DATA),
		TREND_ENDDATE(ErrorCategory.INVALID_DATA),
		TREND_START_AFTEREND(ErrorCategory.INVALID_DATA),
		TREND_SITE_SELECT(ErrorCategory.INVALID_DATA),
		TREND_ASSETGROUP_SELECT(ErrorCategory.INVALID_DATA),
		TREND_TAG_SELECT(ErrorCategory.INVALID_DATA);
		
		private ErrorCategory m_category;
		/**
		 * Describes the kind of value a code needs, and is null for codes that take none.
		 * requiresArgument is derived from it.
		 */
		private String m_argument = null; // OPTIONAL
		
		ErrorCode(ErrorCategory category) { // No argument
			m_category = category;
		}
		
		ErrorCode(ErrorCategory category, String argument) { // With argument
			m_category = category;
			m_argument = argument;
		}
		
		@Override
        public ErrorCategory getCategory() {return m_category;}
		
		@Override
        public String getErrorName() {
			// Constants without bodies report ErrorCode as their class, so GENERATION yields
			// "report.errorcode.generation".
			return "report." + getClass().getSimpleName().toLowerCase() + "." + name().toLowerCase();
		}
		
		/**
		 * This is private, but it is still reachable from the enclosing exception class, which
		 * uses it in the message-and-code constructor.
		 */
		private boolean requiresArgument() {return (m_argument != null);}
		
		private String getArgumentType() {return m_argument;}
	}
}
