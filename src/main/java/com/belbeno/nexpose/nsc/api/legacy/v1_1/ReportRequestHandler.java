/*
 * Shared base for the report request handlers in this package. It holds an ISO 8601 date formatter
 * for their timestamp attributes. It also offers three helpers: mapping a report file to a virtual
 * path for report-URI, turning a ReportSaveException into an error response, and refusing a report
 * when ResourceDecisionManager says it is not safe to create one.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.log.LoggerConstants;
import com.belbeno.memory.ResourceDecisionManager;
import com.belbeno.nexpose.nsc.api.legacy.v1_0.APIRequestHandler;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.report.ReportSaveException;
import com.belbeno.util.DateFormatISO8601;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class ReportRequestHandler extends APIRequestHandler
{
	/**
	 * One formatter per handler object; subclasses use it for generated-on values.
	 */
	protected DateFormatISO8601 m_dfISO8601 = new DateFormatISO8601();

	protected static String getReportURI(HttpServletRequest request, File file)
	{
		try
		{
			// A null file and any Throwable from the virtual host lookup both give null, which
			// callers read as "omit report-URI".
			if (file == null) { return null; }

			return NSCAvoidUsingMeBeanProvider.getVirtualHost().getVirtualPath(file);
		}
		catch (Throwable t)
		{
			LoggerConstants.DEFAULT_LOGGER.warn("Failed to locate report {}.", file, t);
			return null;
		}
	}

	protected void handleReportSaveError( HttpServletResponse response, String responseRootTag, ReportSaveException e ) throws IOException
    {
    	String messageText = e.getMessage();
    	// Falls back to toString, which includes the exception class name, so the error text is
    	// not left blank.
    	if (messageText == null || messageText.length() == 0)
    	{
    		messageText = e.toString();
    	}
    	reportError(response, responseRootTag, messageText);
    }

	/**
	 * Determine if we think there are enough JVM resources to generate a report.
	 */
	protected boolean resourcesAvailableForReport(HttpServletResponse response, String responseRootTag, String errorMessage) throws IOException
    {
		// All three arguments are required; a null or empty one throws IllegalArgumentException
		// before anything is written.
		if(response == null){
			throw new IllegalArgumentException("Response object needs to be provided.");
		}

		if(errorMessage == null || errorMessage.isEmpty()){
			throw new IllegalArgumentException("Error message needs to be provided");
		}

		if(responseRootTag == null || responseRootTag.isEmpty()){
			throw new IllegalArgumentException("Response type needs to be provided");
		}

    	// On false the error response has already been written, so callers must return without
    	// writing further output.
    	if(!ResourceDecisionManager.INSTANCE.isSafeToCreateReport())
    	{
    		this.reportError(response, responseRootTag, errorMessage);
    		// Return false if we don't have enough resources.
    		return false;
    	}

    	// Return true if we are pretty sure there are some resources
    	return true;
    }
}
