/*
 * Serializes a ReportConfig as one ReportConfig XML element, written in a fixed order: attributes,
 * Filters, optional Baseline, the risk trend hook, Generate with schedules, Users, and then either
 * Delivery for normal formats or DBExport for the DB format. Every public export overload ends in
 * the three-argument form, which writes through a BufferedFormattedWriter and flushes it at the
 * end. User-supplied text such as names, filter values and recipients goes through writeEscaped,
 * while fixed tokens and numbers are written raw. Subclasses extend the output only through the
 * protected exportRiskTrendProperties hook, which is a no-op here.
 */
package com.belbeno.nexpose.report;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.scheduler.DailyRepeater;
import com.belbeno.scheduler.HourlyRepeater;
import com.belbeno.scheduler.MonthlyRepeater;
import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.Schedule;
import com.belbeno.scheduler.WeeklyRepeater;
import com.belbeno.util.DateFormatISO8601;
import com.belbeno.util.TimeUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.Iterator;

public class ReportConfigExporterV11
{
	public ReportConfigExporterV11()
	{
	}

	public void export(ReportConfig cfg, Writer out)
	throws IOException
	{
		// Wraps the plain Writer so the buffered overload, and through it the credential-exporting
		// form, can be used.
		export(cfg, new BufferedFormattedWriter(out));
	}

	/**
	 * Export config with credential information
	 */
    public void export(ReportConfig cfg, BufferedFormattedWriter out)
    throws IOException
    {
    	// This overload always passes true, so database credentials are included.
    	export(cfg, new BufferedFormattedWriter(out), true);
    }
	
	/**
	 * @param exportCreds - export credential information 
	 */
	public void export(ReportConfig cfg, BufferedFormattedWriter out, boolean exportCreds)
	throws IOException
	{
		ReportExporterConfig evcfg = cfg.getExporterConfig();
		ReportFormat format = evcfg.getFormat();

		out.write("<ReportConfig id=\"");
		ReportConfigID id = cfg.getID();
		// A config that has no ID yet is exported with id="-1".
		out.write(Integer.toString(id == null ? -1 : id.getConfigID()));

		out.write("\" name=\"");
		out.writeEscaped(cfg.getName());
		out.write("\" template-id=\"");
		out.writeEscaped((String)cfg.getTemplate().getID().getID());
		
		out.write("\" format=\"");
		out.write(format.getID());

		out.write("\" owner=\"");
		out.write(Integer.toString(cfg.getOwner()));
		out.write("\" timezone=\"");
		out.writeEscaped(cfg.getTimezone());
		out.write("\">\n");

		out.write("<Filters>\n");
		for (SiteID siteID : cfg.getSites()) {
			// ID-typed filters are written self-closed because no data text is passed to
			// exportFilter.
			exportFilter(out, "site", (Integer)siteID.getID(), null);
		}

		for (TagID tagID : cfg.getTags()) {
			exportFilter(out, "tag", (Integer)tagID.getID(), null);
		}

		for (AssetGroupID assetGroupID : cfg.getAssetGroups()) {
			exportFilter(out, "group", assetGroupID.getID(), null);
		}

		for (AssetID assetID : cfg.getAssets()) {
			exportFilter(out, "device", (Long)assetID.getID(), null);
		}

		for (ScanID scanID : cfg.getScans()) {
			exportFilter(out, "scan", (Long)scanID.getID(), null);
		}
		

		// Name/value filter pairs follow the typed ID filters, and each value becomes its own
		// filter element.
		for (Iterator inames = cfg.filterNames(); inames.hasNext();) {
			String nm = (String)inames.next();
			for (Iterator ivalues = cfg.getFilterData(nm); ivalues.hasNext();) {
				String val = (String)ivalues.next();
				String idval = null;
				
				// useOnlyMostRecentScan=1 is exported as a scan filter with id "last";
				// any other value is skipped
				if ("useOnlyMostRecentScan".equals(nm)) {
					if ("1".equals(val)) {
						nm = "scan";
						idval = "last";
						val = "";
					} else {
						continue;
					}
				}
				
				// Ordinary filters reuse their value as the id, so name "severity" with value "8"
				// gives type="severity" id="8" with text 8.
				if (idval == null) {
					idval = val;
				}
				
				out.write("<filter type=\"");
				out.writeEscaped(nm);
				out.write("\" id=\"");
				out.writeEscaped(idval);
				out.write("\">");
				out.writeEscaped(val);
				out.write("</filter>\n");
			}
		}
		out.write("</Filters>\n");

		if (cfg.hasBaselineCompareEnabled()) {
			out.write("<Baseline compareTo=\"");
			// A fixed compare date takes precedence over first scan, and "previous" is the
			// fallback when neither is enabled.
			if (cfg.hasBaselineCompareDateEnabled()) {
				DateFormatISO8601 iso8601 = new DateFormatISO8601();
				iso8601.setTimeZone(TimeUtils.GMT);
				out.write(iso8601.format(new Date(cfg.baselineCompareDate())));
			} else if (cfg.hasBaselineCompareFirstScanEnabled()) {
				out.writeEscaped("first");
			} else {
				out.writeEscaped("previous");
			}
			out.write("\"/>\n");
		}

		// The hook runs here so any risk trend element sits between Baseline and Generate.
		exportRiskTrendProperties(cfg.getRiskTrendProperties(), out);

		// Export the report generation config info
		ReportFrequency reportFrequency = cfg.getReportFrequency();
				
		out.write("<Generate after-scan=\"");
		
		// Both flags come from the single frequency value, so at most one of after-scan and
		// schedule can be "1".
		if (ReportFrequency.EVERY_SCAN.equals(reportFrequency)) {
			out.write("1");
		} else {
			out.write("0");
		}

		out.write("\" schedule=\"");
		
		if (ReportFrequency.SCHEDULE.equals(reportFrequency)) {
			out.write("1");
		} else {
			out.write("0");
		}
		
		Schedule sched = cfg.getSchedule();
		// Without a schedule the Generate element self-closes; otherwise it holds one Schedule
		// child per repeater and a closing tag.
		if (sched == null) {
	        out.write("\"/>\n");

		} else {
		    
	        out.write("\">\n");
    		for (Iterator irepeaters = sched.getRepeaters(); irepeaters.hasNext();) {
    			Repeater rep = (Repeater)irepeaters.next();
    			
    			out.write("<Schedule type=\"");
    			if (rep instanceof HourlyRepeater) {
    				out.write("hourly");
    			} else if (rep instanceof DailyRepeater) {
    				out.write("daily");
    			} else if (rep instanceof WeeklyRepeater) {
    				out.write("weekly");
    			} else if (rep instanceof MonthlyRepeater) {
    				out.write("monthly");
    				MonthlyRepeater mrep = (MonthlyRepeater)rep;
    				// Monthly repeaters become "monthly-date" or "monthly-day"; a repeater of none
    				// of the four checked classes gets an empty type.
    				if (mrep.isByDate()) {
    					out.write("-date");
    				} else {
    					out.write("-day");
    				}
    			}
    			out.write("\" interval=\"");
    			out.write(Integer.toString(rep.getInterval()));
    			
    			DateFormatISO8601 iso8601 = new DateFormatISO8601();
    			iso8601.setTimeZone(TimeUtils.GMT);

                out.write("\" start=\"");
                out.write(iso8601.format(rep.getStartTime().getTime()));

                // notValidAfter is optional and is omitted when the repeater has no end time.
                if (rep.getNotValidAfter() != null) {
                    out.write("\" notValidAfter=\"");
                    out.write(iso8601.format(rep.getNotValidAfter().getTime()));
                }
    			
    			out.write("\"/>\n");
    		}

    		out.write("</Generate>\n");
		}

		
		out.write("<Users>\n");
		for (Integer uid : cfg.getUsers()) {
			out.write("<user id=\"");
			out.write(uid.intValue());
			out.write("\"/>");
		}
		out.write("</Users>\n");

		// The DB format replaces the Delivery section with a DBExport section; DBExport is written
		// only when the exporter config is non-null.
		if (!ReportFormat.DB.equals(format)) {
			
			out.write("<Delivery>\n");
			
			out.write("<Storage storeOnServer=\"");
			if (cfg.getStoreOnServer()) {
				out.write("1");
			} else {
				out.write("0");
			}
			
			// Storage carries a nested location only when a copy is stored and reportCopyLocation
			// is non-empty; otherwise it self-closes.
			if (cfg.getStoreCopyOnServer() == false) {
				out.write("\"/>\n");
				
			} else { // stored copy on server
				String locn = cfg.getExporterConfig().getProperty("reportCopyLocation");
				if ((locn == null) || (locn.length() == 0)) {
					out.write("\"/>\n");
				} else {
					out.write("\">\n");
					out.write("<location>");
					out.writeEscaped(locn);
					out.write("</location>\n");
					out.write("</Storage>\n");
				}
			}
			
			// Email is written only when at least one of these eight delivery flags is set.
			boolean shouldWrite = cfg.getSendEmailAttachment()
								|| cfg.getZipAttachments()
								|| cfg.getSendEmailAttachmentForAcl()
								|| cfg.getZipAttachmentsForAcl()
								|| cfg.getSendEmailLinkForAcl()
								
								|| cfg.getSendEmailAttachmentForOwner()
								|| cfg.getZipAttachmentsForOwner()
								|| cfg.getSendEmailLinkForOwner();

			if (shouldWrite) {
				out.write("<Email ");
				// If both attachment flags are set, "file" wins over "zip"; the ACL and owner
				// choices below use the same file, zip, url precedence.
				if (cfg.getSendEmailAttachment() || cfg.getZipAttachments()) {
					out.write("sendAs=\"");
					if (cfg.getSendEmailAttachment()) {
						out.write("file\" ");
						
					} else if (cfg.getZipAttachments()) {
						out.write("zip\" ");
					}
				}

				if (cfg.getSendEmailAttachmentForAcl() || cfg.getZipAttachmentsForAcl() || cfg.getSendEmailLinkForAcl()) {
					out.write("sendToAclAs=\"");
					if (cfg.getSendEmailAttachmentForAcl()) {
						out.write("file\" ");
						
					} else if (cfg.getZipAttachmentsForAcl()) {
						out.write("zip\" ");

					} else if (cfg.getSendEmailLinkForAcl()) {
						out.write("url\" ");
					}
				}

				if (cfg.getSendEmailAttachmentForOwner()) {
					out.write("sendToOwnerAs=\"");
					out.write("file\" ");
					
				} else if (cfg.getZipAttachmentsForOwner()) {
					out.write("sendToOwnerAs=\"");
					out.write("zip\" ");
					
				} else if (cfg.getSendEmailLinkForOwner()) {
					out.write("sendToOwnerAs=\"");
					out.write("url\" ");
				}

				// toAllAuthorized is always written and closes the Email start tag, so the earlier
				// attributes each end with a trailing space.
				if (cfg.getSendToAllAuthorizedUsers()) {
					out.write("toAllAuthorized=\"1\">\n");
				} else {
					out.write("toAllAuthorized=\"0\">\n");
				}

				out.write("<Recipients>\n");
				for (String sr : cfg.getRecipients()) {
					out.write("<Recipient>");
					out.writeEscaped(sr);
					out.write("</Recipient>\n");
				}
				out.write("</Recipients>\n");

				// The relay server and sender elements are skipped when they are null or empty.
				String smtpServer = cfg.getSMTPServer();
				if ((smtpServer != null) && (smtpServer.length() != 0)) {
					out.write("<SmtpRelayServer>");
					out.writeEscaped(smtpServer);
					out.write("</SmtpRelayServer>\n");
				}

				String sender = cfg.getEmailSender();
				if ((sender != null) && (sender.length() != 0)) {
					out.write("<Sender>");
					out.writeEscaped(sender);
					out.write("</Sender>\n");
				}
				
				out.write("</Email>\n");
			}

			out.write("</Delivery>\n");
			
		} else if (evcfg != null) {
			out.write("<DBExport type=\"");
			String className = evcfg.getProperty("jdbcClassName");
			// Only three known JDBC driver class names map to a short type; any other or missing
			// class name is exported as "Unknown".
			String nm = "Unknown";
			if ((className != null) && (className.length() != 0)) {
				if (className.equals("oracle.jdbc.OracleDriver")) {
					nm = "oracle";
				} else if (className.equals("net.sourceforge.jtds.jdbc.Driver")) {
					nm = "mssql";
				} else if (className.equals("com.mysql.jdbc.Driver")) {
					nm = "mysql";
				}
			}
			out.write(nm);
			out.write("\">\n");
			
			if (exportCreds) {
				int partCount = 0;
				String sz = evcfg.getProperty("jdbcCryptParts");
				if ((sz != null) && (sz.length() != 0)) {
					// A jdbcCryptParts value that is not an integer makes parseInt throw
					// NumberFormatException and aborts the export.
					partCount = Integer.parseInt(sz);
				}
				if (partCount > 0) {
					String cryptPw;
					if (partCount == 1) {
						cryptPw = evcfg.getProperty("jdbcCryptPart_1");
					} else {
						StringBuilder sb = new StringBuilder();
						// The stored secret is split over numbered properties and concatenated in
						// order, so jdbcCryptParts=3 joins jdbcCryptPart_1, jdbcCryptPart_2 and
						// jdbcCryptPart_3; the result is written unescaped.
						for (int i = 1; i <= partCount; ++i) {
							sb.append(evcfg.getProperty("jdbcCryptPart_" + Integer.toString(i)));
						}
						cryptPw = sb.toString();
					}
	
					out.write("<credentials>");
					out.write(cryptPw);
					out.write("</credentials>\n");
				}
			}

			int ioffset = "jdbcParam_".length();
			for (Iterator ipn = evcfg.propertyNames(); ipn.hasNext();) {
				String pname = (String)ipn.next();
				if (pname.startsWith("jdbcParam_")) {
					// The prefix is stripped for the element name and put back to read the value,
					// so jdbcParam_port becomes name="port" holding that property's value.
					pname = pname.substring(ioffset);
					
					String pvalue = evcfg.getProperty("jdbcParam_" + pname);
					out.write("<param name=\"");
					out.writeEscaped(pname);
					out.write("\">");
					out.writeEscaped(pvalue);
					out.write("</param>\n");
				}
			}
			out.write("</DBExport>\n");
		}
			
		out.write("</ReportConfig>\n");
		// Flushing pushes the buffered text through to the underlying Writer before returning.
		out.flush();
	}

	/**
	 * This is the extension point; subclasses override it to emit risk trend settings, and this
	 * version writes nothing.
	 */
	protected void exportRiskTrendProperties(RiskTrendProperties riskTrendProperties, BufferedFormattedWriter out)
		throws IOException
	{
		// no risk trend properties in this version
	}

	/**
	 * With data, a filter element gets escaped text content; with null data it self-closes. The
	 * type argument is written unescaped.
	 */
	protected static void exportFilter(BufferedFormattedWriter out, String type, long id, String data)
	throws IOException
	{
		out.write("<filter type=\"");
		out.write(type);
		out.write("\" id=\"");
		out.write(Long.toString(id));
		if (data != null) {
			out.write("\">");
			out.writeEscaped(data);
			out.write("</filter>\n");
			
		} else {
			out.write("\"/>\n");
		}
	}
	
}
