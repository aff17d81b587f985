/*
 * Writes a DynTable XML document that summarises scan engines for the requesting user, with
 * seventeen columns per row. export writes the header and checks the user's privileges once. It
 * then walks the engines from the scan engine service, skips the types excluded by the two flags
 * and passes each remaining engine to writeScanEngine. writeScanEngine drops unlicensed engines
 * and works out a status string from the engine info service or from the exception it throws. For
 * the local engine it also stores the last update date and OS on the engine object, and then it
 * writes one row. A user without any of the edit privileges gets an empty Data element.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.system.rbac.privilege.GlobalPrivileges;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.SitePrivileges;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.engine.EngineNotFoundException;
import com.belbeno.nexpose.engine.IEngineInfoService;
import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.engine.ScanEngineType;
import com.belbeno.nexpose.engine.service.ScanEngineServiceException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.updater.UpdateDescriptor;

import java.io.IOException;
import java.net.SocketException;
import java.util.Iterator;

public class ScanEngineSynopsisExporter
{
	public void export(BufferedFormattedWriter writer, String id, boolean excludeEpSecEngines, boolean excludePoolEngines) throws IOException, ScanEngineServiceException
	{
		writer.write("<DynTable>");
		writer.write("<MetaData cols=\"17\" id=\"");
		writer.writeEscaped(id);
		writer.write("\">");

		writer.write("<Column name=\"Engine ID\" type=\"number\" hidden=\"true\"/>");
		writer.write("<Column name=\"Hosted Engine\" type=\"number\" hidden=\"true\"/>");
		writer.write("<Column name=\"Engine Name\" type=\"istring\"/>");
		writer.write("<Column name=\"Engine Address\" type=\"istring\"/>");
		writer.write("<Column name=\"Engine Port\" type=\"number\"/>");
		writer.write("<Column name=\"Operating System\" type=\"istring\"/>");
		writer.write("<Column name=\"Site Count\" type=\"number\"/>");
		writer.write("<Column name=\"Status\" type=\"istring\"/>");
		writer.write("<Column name=\"Last Update ID\" type=\"number\"/>");
		writer.write("<Column name=\"Last Update Date\" type=\"date\"/>");
		writer.write("<Column name=\"CanDelete\" type=\"number\" hidden=\"true\"/>");
		writer.write("<Column name=\"Last Refresh\" type=\"datetime\" />");
		writer.write("<Column name=\"CanEdit\" type=\"number\" hidden=\"true\"/>");
		writer.write("<Column name=\"CanUpdate\" type=\"number\" hidden=\"true\"/>");
		writer.write("<Column name=\"CanRefresh\" type=\"number\" hidden=\"true\"/>");
		writer.write("<Column name=\"Scope\" type=\"istring\" hidden=\"true\"/>");
		writer.write("<Column name=\"isEpSecEngine\" type=\"number\" hidden=\"true\"/>");
		writer.write("</MetaData><Data>");

		ScanEngineService ses = NexsharedAvoidUsingMeBeanProvider.getScanEngineService();
		UserPrivilegeRepository userPrivilegeRepository = NexsharedAvoidUsingMeBeanProvider.getUserPrivilegeRepository();
		User user = NexsharedAvoidUsingMeBeanProvider.getRequestUserProvider().getUser();
		GlobalPrivileges globalPrivs = userPrivilegeRepository.getGlobalPrivileges(user.getUserID());
		boolean hasGlobalPrivilegeToManageSites = globalPrivs.hasPrivilege(Privilege.GLOBAL_MANAGE_SITES);

		SitePrivileges sitePrivs = userPrivilegeRepository.getSitePrivileges(user.getUserID());
		// Any one of three grants is enough: site-level edit scan engines, global manage sites or
		// global manage scan engines.
		boolean hasPrivilegeToEditEngines = sitePrivs.canEditScanEngines() || hasGlobalPrivilegeToManageSites || globalPrivs.hasPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES);

		if (hasPrivilegeToEditEngines) {

			Iterator<ScanEngine> engines = ses.getScanEngines().iterator();
			while (engines.hasNext()) {

				ScanEngine se = (ScanEngine)engines.next();
				
				// Because && binds tighter than ||, each flag pairs with its own type. For
				// example, with only excludeEpSecEngines true, a pool engine is still written.
				if (excludeEpSecEngines && ScanEngineType.VMWARE_EPSEC.equals(se.getEngineType()) 
						|| excludePoolEngines && ScanEngineType.POOL.equals(se.getEngineType())) {
					
					continue;
				}

				writeScanEngine(writer, se);
			}

		}

		writer.write("</Data></DynTable>");
		writer.flush();
	}

	private void writeScanEngine(BufferedFormattedWriter writer, ScanEngine engine)
	{
		// The licence check is made by engine name, and an unlicensed engine writes nothing.
		if (!NSC.getLicenseManager().isLicensedEngine(engine.getName()))
		{
			return;
		}
		
		long lastRefreshTime = engine.getLastRefreshTime();

		try
		{
			// The hosted flag is set when the engine matches one fixed name or one fixed address.
			int hostedEngine = 0;
			if ("Rapid7 Hosted Scan Engine".equals(engine.getName()) || "nse.extranet.belbeno.com".equals(engine.getAddress())) hostedEngine = 1;

			// Stays -1 when no update information is found.
			long lastUpdateID = -1;
			
			// The default of Active is kept for the local engine, because only the remote branch
			// asks the service for a status.
			String status = "Active";
			try
			{
				EngineID engineID = engine.getEngineID();
				IEngineInfoService service = NSC.getEngineInfoService();
				try
				{
					// For the local engine, the update id and date come from the last update
					// descriptor and the OS comes from the service. The setters change the engine
					// object that is written below.
					boolean isLocalEngine = service.isLocalScanEngine(engineID);
					if (isLocalEngine)
					{
						UpdateDescriptor update = NSC.getLastUpdateDescriptor();
						if (update != null)
						{
							lastUpdateID = update.getID();
							engine.setLastUpdateDate(update.getTimestamp());
						}
						engine.setOS(service.getOS(engineID));
					}
					else
					{
						// For a remote engine, the stored update id is used and the status text is
						// mapped from the service's status value.
						lastUpdateID = engine.getLastUpdateID();
						status = ScanEngine.getStatusString(service.getScanEngineStatus(engineID));
					}
				}
				catch (EngineNotFoundException e)
				{
					// Caught in the inner try, so a missing engine gives Unknown without reaching
					// the outer handlers.
					status = "Unknown";
				}
			}
			catch (SocketException e)
			{
				status = "Not responding";
			}
			catch (Exception e)
			{
				// The status comes from substrings of the exception text. For example, a message
				// containing "incompatible" gives Incompatible version, and any message matching
				// neither substring gives Unknown.
				String msg = e.toString();
				if (msg.indexOf("Unauthorized console") != -1) status = "Pending authorization";
				else if (msg.indexOf("incompatible") != -1) status = "Incompatible version";
				else status = "Unknown";
			}
			
			// Written three times below, as the CanEdit, CanUpdate and CanRefresh flags: 1 for a
			// non-virtual engine, 0 for a virtual one.
			String realEngine = engine.isVirtual() ? "0" : "1";
			
			writer.write("\n<tr>");
			writer.write("<td>");
			writer.write(Integer.toString(engine.getID()));
			writer.write("</td><td>");
			writer.write(hostedEngine != 0 ? "1" : "0");
			writer.write("</td><td>");
			writer.writeEscaped(engine.getName());
			writer.write("</td><td>");
			// Virtual engines show an empty address.
			writer.writeEscaped(engine.isVirtual() ? "" : engine.getAddress());
			writer.write("</td><td>");
			writer.write(Integer.toString(engine.getPort()));
			writer.write("</td><td>");
			writer.writeEscaped(engine.getOS());
			writer.write("</td><td>");
			writer.write(Integer.toString(engine.getSites().size()));
			writer.write("</td><td>");
			writer.writeEscaped(status);
			writer.write("</td><td>");
			writer.write(Long.toString(lastUpdateID));
			writer.write("</td><td>");
			writer.write(Long.toString(engine.getLastUpdateDate()));
			writer.write("</td><td>");
			// CanDelete is 1 only when the name and vendor id allow deletion and the engine is not
			// virtual.
			writer.write(ScanEngine.isEngineDeletable(engine.getName(), NSC.getOEMConfig().getVendorID()) && !engine.isVirtual() ? "1" : "0");
			writer.write("</td><td>");
			writer.write(Long.toString(lastRefreshTime));
			writer.write("</td><td>");
			writer.write(realEngine);
			writer.write("</td><td>");
			writer.write(realEngine);
			writer.write("</td><td>");
			writer.write(realEngine);
			writer.write("</td><td>");
			writer.write(engine.getScope().toString());
			writer.write("</td><td>");
			writer.write(ScanEngineType.VMWARE_EPSEC.equals(engine.getEngineType()) ? "1" : "0");
			writer.write("</td></tr>");
		}
		catch(Throwable t)
		{
			// Any Throwable, including an IOException from the writer, is rethrown as a
			// RuntimeException whose message is t.toString(), with no cause attached.
			throw new RuntimeException(t.toString());
		}
	}
}
