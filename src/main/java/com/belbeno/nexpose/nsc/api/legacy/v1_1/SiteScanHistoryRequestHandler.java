/*
 * Answers the legacy SiteScanHistory API request by writing one scan summary for each scan of the
 * site named in the request, all inside a single success response element. The site ID comes from
 * the parent site handler, and startElement checks the root element before that handler reads it.
 * For each scan, the scan's engine and statistics are looked up, and the XML for each summary is
 * written by a ScanActivityRequestHandler.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.scan.BaseScan;
import com.belbeno.nexpose.scan.IMasterScanManager;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.nexpose.scan.SiloScanID;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SiteScanHistoryRequestHandler extends SiteRequestHandler
{
	@Override
	protected String getRequestType()
	{
		return "SiteScanHistory";
	}

	@Override
	protected void handleRequest(final HttpServletRequest req, final HttpServletResponse resp)
	throws IOException {

		Writer writer = resp.getWriter();
		// This handler instance is only used to format each scan summary through writeScanSummary;
		// it never parses or handles a request itself.
		ScanActivityRequestHandler dummy = new ScanActivityRequestHandler();
		writer.write("<SiteScanHistoryResponse success=\"1\">\n");

		for(BaseScan scan : NSCAvoidUsingMeBeanProvider.getScanService().getScans(new SiteID(Integer.valueOf(m_siteID)), false))
		{
			// A scan whose lookup or write fails is logged inside handleScan and skipped, so the
			// loop still lists the site's remaining scans.
			handleScan(writer, dummy, scan);
		}

		writer.write("</SiteScanHistoryResponse>\n");
	}

	private void handleScan(Writer writer, ScanRequestHandler dummy, BaseScan scan)
	{
		// The manager and engine service key scans by silo plus scan ID, so the current silo is
		// paired with the scan's numeric ID, cast to Long.
		SiloScanID silo_scan_id = new SiloScanID(NexsharedAvoidUsingMeBeanProvider.getSiloIDProvider().getID(), (Long) scan.getScanID().getID());

		ScanEngineService scan_engine_service = NexsharedAvoidUsingMeBeanProvider.getScanEngineService();

		try
		{
			IMasterScanManager scan_manager = NSC.getScanManager();
			EngineID engine_id = null;
			// A distributed scan reports the engine it was dispatched to; any other scan is
			// attributed to the engine registered under the fixed name "Local scan engine".
			if (scan_manager.isDistributedScan(silo_scan_id))
			{
				engine_id = scan_engine_service.getDispatchedScanEngineID(silo_scan_id);
			}
			else
			{
				engine_id = scan_engine_service.getScanEngineID("Local scan engine");
			}
			ScanStatistics scan_stats = scan_manager.getScanStatistics(silo_scan_id);
			// When no engine ID was found, the engine attribute is written as -1 rather than left
			// out.
			dummy.writeScanSummary(writer, scan.getScanID(), m_siteID, (engine_id == null) ? -1 : (Integer)engine_id.getID(), scan_stats);
		}
		catch(Throwable e)
		{
			// Any Throwable is caught so that one bad scan cannot abort the whole history
			// response; it is only logged as a warning.
			LoggerConstants.DEFAULT_LOGGER.warn("Problem writing ScanSummary to request context.", e);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	throws SAXException
	{
		// Only a SiteScanHistoryRequest root is accepted; the parent handler then reads the site
		// attributes.
		if(!"SiteScanHistoryRequest".equals(qName)) throw new SAXException("Expected SiteScanHistoryRequest, received " + qName + '.');
		super.startElement(uri, localName, qName, attributes);
	}
}
