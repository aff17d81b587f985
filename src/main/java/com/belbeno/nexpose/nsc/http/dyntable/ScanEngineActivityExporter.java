/*
 * Writes a DynTable XML document that lists the active scans on one scan engine, with one row for
 * each scan the requesting user may see. The header declares nine columns, and every row writes
 * its cells in that same order. Rows are produced only for a positive engine id whose engine is
 * not virtual and whose scan manager reports engine info. For each active scan, the code reads its
 * statistics, resolves its site and checks the user's global and site privileges before writing a
 * row. A non-positive id gives a header with an empty Data element.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.system.rbac.privilege.GlobalPrivileges;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.SitePrivileges;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.engine.EngineNotFoundException;
import com.belbeno.nexpose.engine.NotAnEngineException;
import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.scan.IScanManager;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.nexpose.scan.SiloScanID;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

public class ScanEngineActivityExporter
{
	/**
	 * The id argument is written escaped into the MetaData id attribute, and engineID picks the
	 * engine. For a virtual engine the header is already written when the IllegalArgumentException
	 * is thrown.
	 */
	public void export(BufferedFormattedWriter writer, String id, EngineID engineID) throws IOException, EngineNotFoundException, NotAnEngineException
	{
		writer.write("<DynTable>");
		writer.write("<MetaData cols=\"9\" id=\"");
		writer.writeEscaped(id);
		writer.write("\">");

		// This column order must match the cell order in each row below. The first three columns
		// are hidden numeric keys.
		writer.write("<Column name=\"Engine ID\" type=\"number\" hidden=\"true\"/>");
		writer.write("<Column name=\"Site ID\" type=\"number\" hidden=\"true\"/>");
		writer.write("<Column name=\"Scan ID\" type=\"number\" hidden=\"true\"/>");
		writer.write("<Column name=\"Engine Name\" type=\"istring\"/>");
		writer.write("<Column name=\"Site Name\" type=\"istring\"/>");
		writer.write("<Column name=\"Scan Start Time\" type=\"datetime\"/>");
		writer.write("<Column name=\"Scan Duration\" type=\"number\"/>");
		writer.write("<Column name=\"Live Nodes\" type=\"number\"/>");
		writer.write("<Column name=\"Vulnerabilities\" type=\"number\"/>");

		writer.write("</MetaData>");

		writer.write("<Data>");
		// A non-positive id skips every lookup. The cast requires getID to return an Integer.
		if ((Integer) engineID.getID() > 0) {

			ScanEngineService ses = NexsharedAvoidUsingMeBeanProvider.getScanEngineService();
			ScanEngine scanEngine = ses.getScanEngine(engineID);
			if (scanEngine.isVirtual()) throw new IllegalArgumentException("Cannot export engine activity for engine " + scanEngine.getName());
			
			IScanManager conn = NSC.getScanManager().getScanManager(scanEngine.getEngineID());
			
			// A null scan manager and a manager without engine info both lead to no rows rather
			// than an error.
			if ((conn == null ? null : conn.getEngineInfo()) != null)
			{
				// The user and the privilege repository are read once and reused for every scan.
				User user = NexsharedAvoidUsingMeBeanProvider.getRequestUserProvider().getUser();
				UserPrivilegeRepository userPrivilegeRepository = NexsharedAvoidUsingMeBeanProvider.getUserPrivilegeRepository();

				GlobalPrivileges globalPrivs;
				SitePrivileges sitePrivs;
				Set<SiloScanID> scanIDs = NSC.getEngineInfoService().getActiveScansForEngine(scanEngine.getEngineID());
				Iterator<SiloScanID> iterator = scanIDs.iterator();
				while (iterator.hasNext())
				{
					SiloScanID scanID = iterator.next();
					ScanStatistics statistics = NSC.getEngineInfoService().getScanStatisticsForEngine(scanEngine.getEngineID(), scanID);

					// A scan with no statistics is skipped without logging.
					if (statistics != null) {
						
						SiteID siteID = NexsharedAvoidUsingMeBeanProvider.getSiteRepository().getSiteID(scanID);
						// Privileges are read again for each scan because the site privileges
						// depend on that scan's site.
						globalPrivs = userPrivilegeRepository.getGlobalPrivileges(user.getUserID());
						sitePrivs = userPrivilegeRepository.getSitePrivileges(user.getID(), siteID);
						
						// A row needs either the global manage-sites privilege or view-asset-data
						// on this scan's site.
						if (globalPrivs.hasPrivilege(Privilege.GLOBAL_MANAGE_SITES) || sitePrivs.canViewAssetData()) {
							long duration = NSCAvoidUsingMeBeanProvider.getScanService().getScanDuration(scanID);
							// A -1 duration is only logged. The row is still written and shows -1
							// in the Scan Duration column.
							if (duration == -1)
							{
								LoggerConstants.DEFAULT_LOGGER.warn(LogUtils.format("Unable to retrieve the scan duration.", new String[]{LogUtils.forSite(siteID), LogUtils.forScan(scanID)}));
							}
							
							// Names are escaped, while ids, times and counts are written as plain
							// numbers.
							writer.write("\n<tr>");
							writer.write("<td>");
							writer.write(Integer.toString((Integer)engineID.getID()));
							writer.write("</td><td>");
							writer.write(Integer.toString((Integer)siteID.getID()));
							writer.write("</td><td>");
							writer.write(Long.toString((Long)scanID.getID()));
							writer.write("</td><td>");
							writer.writeEscaped(scanEngine.getName());
							writer.write("</td><td>");
							writer.writeEscaped(NexsharedAvoidUsingMeBeanProvider.getSiteService().getSiteName(siteID));
							writer.write("</td><td>");
							writer.write(Long.toString(statistics.startTime()));
							writer.write("</td><td>");
							writer.write(Long.toString(duration));
							writer.write("</td><td>");
							writer.write(Integer.toString(statistics.getLiveNodeCount()));
							writer.write("</td><td>");
							writer.write(Integer.toString(statistics.getVulnerabilityCount()));
							writer.write("</td>");
							writer.write("</tr>");
						}
					}
				}
			}
		}
		
		writer.write("</Data>");
		writer.write("</DynTable>");
		// Flushed after the closing tags, so the output is also flushed when there are no rows.
		writer.flush();
	}
}
