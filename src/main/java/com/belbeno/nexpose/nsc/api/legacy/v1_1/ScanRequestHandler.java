/*
 * Base class for the scan API handlers, holding request state parsed from attributes and the
 * shared code that formats scan results as XML. Its startElement reads the scan-id and force
 * attributes into fields that subclasses use in handleRequest, so subclass startElement methods
 * validate the root element name and then call up to it. writeScanSummary turns one scan's IDs and
 * optional statistics into a ScanSummary element, using getScanStatus for the status text and the
 * ISO 8601 formatter created in the constructor for times.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.nsc.api.legacy.v1_0.APIRequestHandler;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.util.DateFormatISO8601;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class ScanRequestHandler extends APIRequestHandler {
	/**
	 * Stays -1 unless the request carries a non-empty scan-id attribute.
	 */
	protected long m_scanID = -1L;
	protected DateFormatISO8601 m_dfISO8601;
	/**
	 * Set only when the force attribute is exactly "true"; other values leave it unchanged.
	 */
	protected boolean m_force;
	
	/**
	 * Maps a numeric scan status to its API name; a value outside the listed cases, such as 0 or
	 * 9, gives "unknown", while 5 gives "paused".
	 */
	public String getScanStatus(byte scanStatus) {
		String result = "unknown";
		
		switch (scanStatus) {
			case -1:
				result = "aborted";
				break;
			case 6:
				result = "dispatched";
				break;
			case 4:
				result = "error";
				break;
			case 2:
				result = "finished";
				break;
			case 7:
				result = "integrating";
				break;
			case 5:
				result = "paused";
				break;
			case 1:
				result = "running";
				break;
			case 3:
				result = "stopped";
				break;
		}
		
		return result;
	}
	
	/**
	 * Writes the attributes first, then child elements only when statistics exist; with null stats
	 * the element has an empty startTime, no endTime, status "unknown" and no children.
	 */
	public void writeScanSummary(Writer writer, ScanID sid, int siteID, int engineID, ScanStatistics stats) throws IOException {
		writer.write("<ScanSummary scan-id=\"");
		writer.write(Long.toString((Long) sid.getID()));
		writer.write("\" site-id=\"");
		writer.write(Integer.toString(siteID));
		writer.write("\" engine-id=\"");
		writer.write(Integer.toString(engineID));
		writer.write("\" name=\""); // The name attribute is always written empty.
		
		// ScanStatistics may be null.
		
		boolean haveStats = stats != null;
		long startTime = haveStats ? stats.startTime() : -1;
		writer.write("\" startTime=\"");
		writer.write(haveStats ? m_dfISO8601.format(new Date(startTime)) : "");
		
		long endTime = haveStats ? stats.finishTime() : -1;
		
		// endTime is left out entirely rather than written empty, both when there are no
		// statistics and when finishTime returns -1.
		if (endTime != -1) {
			writer.write("\" endTime=\"");
			writer.write(m_dfISO8601.format(new Date(endTime)));
		}
		
		writer.write("\" status=\"");
		writeEscaped(writer, haveStats ? getScanStatus(stats.status()) : "unknown");
		writer.write("\">\n");
		
		if (haveStats) {
			// The message child is written only when a finish reason exists, and its text is
			// escaped.
			String message = stats.finishReason();
			
			if(message != null) {
				writer.write("<message>");
				writeEscaped(writer, message);
				writer.write("</message>\n");
			}
			
			writer.write("<tasks pending=\"");
			writer.write(Integer.toString(stats.tasksPending()));
			writer.write("\" active=\"");
			writer.write(Integer.toString(stats.tasksActive()));
			writer.write("\" completed=\"");
			writer.write(Integer.toString(stats.tasksCompleted()));
			writer.write("\"/>\n");
			
			writer.write("<nodes live=\"");
			writer.write(Integer.toString(stats.getLiveNodeCount()));
			writer.write("\" dead=\"");
			writer.write(Integer.toString(stats.getDeadNodeCount()));
			writer.write("\" filtered=\"");
			writer.write(Integer.toString(stats.getFilteredNodeCount()));
			writer.write("\" unresolved=\"");
			writer.write(Integer.toString(stats.getUnresolvedNodeCount()));
			writer.write("\" other=\"");
			writer.write(Integer.toString(stats.getUnknownNodeCount()));
			writer.write("\"/>\n");

			// Each of the three vulnerable categories is written once per severity 1 through 10,
			// giving 30 elements in all, even when a count is zero.
			for(int i = 1; i <= 10; ++i) {
				int value = stats.getVulnerableExploitCount(i);

				writer.write("<vulnerabilities status=\"vuln-exploit\" severity=\"");
				writer.write(Integer.toString(i));
				writer.write("\" count=\"");
				writer.write(Integer.toString(value));
				writer.write("\"/>\n");
			}
			
			for(int i = 1; i <= 10; ++i) {
				int value = stats.getVulnerableVersionCount(i);

				writer.write("<vulnerabilities status=\"vuln-version\" severity=\"");
				writer.write(Integer.toString(i));
				writer.write("\" count=\"");
				writer.write(Integer.toString(value));
				writer.write("\"/>\n");
			}
			
			for(int i = 1; i <= 10; ++i) {
				int value = stats.getVulnerablePotentialCount(i);

				writer.write("<vulnerabilities status=\"vuln-potential\" severity=\"");
				writer.write(Integer.toString(i));
				writer.write("\" count=\"");
				writer.write(Integer.toString(value));
				writer.write("\"/>\n");
			}
			
			writer.write("<vulnerabilities status=\"not-vuln-exploit\" count=\"");
			writer.write(Integer.toString(stats.getNotVulnerableExploitCount()));
			writer.write("\"/>\n");
			
			writer.write("<vulnerabilities status=\"not-vuln-version\" count=\"");
			writer.write(Integer.toString(stats.getNotVulnerableVersionCount()));
			writer.write("\"/>\n");
			
			writer.write("<vulnerabilities status=\"error\" count=\"");
			writer.write(Integer.toString(stats.getVulnerabilityErrorCount()));
			writer.write("\"/>\n");
			
			writer.write("<vulnerabilities status=\"disabled\" count=\"");
			// The disabled count sums two skipped counts, e.g. 3 from getSkippedDoSCount plus 2
			// from getSkippedDisabledCount gives count="5".
			writer.write(Integer.toString(stats.getSkippedDoSCount() + stats.getSkippedDisabledCount()));
			writer.write("\"/>\n");
				
			writer.write("<vulnerabilities status=\"other\" count=\"");
			writer.write(Integer.toString(stats.getUnknownCount()));
			writer.write("\"/>\n");
		}
		
		writer.write("</ScanSummary>\n");
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes ) throws SAXException {
		String scanID = attributes.getValue("scan-id");
		
		if(scanID != null && scanID.length() != 0) {
			// A non-numeric scan-id makes Long.parseLong throw NumberFormatException out of the
			// SAX callback.
			m_scanID = Long.parseLong(scanID);
		}
		
		String force = attributes.getValue("force");		
		// Only the exact, case-sensitive string "true" sets the flag; "TRUE" or " true " do not,
		// and this method never clears it.
		if(force != null && force.trim().length() != 0 && force.equals("true")){
			m_force = true; 
		}
		
	}
	
	/**
	 * The formatter is created per handler instance and used by writeScanSummary for both start
	 * and end times.
	 */
	protected ScanRequestHandler() {
		super();
		m_dfISO8601 = new DateFormatISO8601();
	}
}
