/*
 * Serves the ticketing pages and the XML behind their dynamic tables. Two handlers forward to
 * ticket views, one saves a ticket posted as XML, and the rest stream XML for listings, assignees
 * and a single ticket's configuration. Reads and writes go through the injected TicketService and
 * AssetService. The OEM configuration gates the per-user and listing tables, so they return an
 * empty body when ticketing is disabled. XML output is written through a BufferedFormattedWriter
 * wrapped around the response writer.
 */
package com.belbeno.nexpose.nsc.controller;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.ticket.Ticket;
import com.belbeno.nex.nsc.ticket.TicketID;
import com.belbeno.nexpose.assets.Asset;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.nsc.http.dyntable.TicketAssigneesExporter;
import com.belbeno.nexpose.nsc.http.dyntable.TicketListingExporter;
import com.belbeno.nexpose.nsc.http.dyntable.TicketsForAssigneeExporter;
import com.belbeno.nexpose.nsc.oem.OEMConfigProvider;
import com.belbeno.nexpose.nsc.tomcat.ajax.AjaxObject;
import com.belbeno.nexpose.tickets.TicketConfigExporter;
import com.belbeno.nexpose.tickets.TicketConfigImporter;
import com.belbeno.nexpose.tickets.TicketService;
import com.belbeno.nexpose.vuln.VulnerabilityServiceException;
import com.belbeno.spring.mvc.mapping.OverrideTypeRequestMapping;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.xml.sax.SAXException;

/**
 * Controller handling requests for tickets.
 */
@PrivateAPI
public class TicketController extends BaseTableController
{
	/**
	 * Setter for property 'assetService'.
	 * 
	 * @param assetService Value to set.
	 */
	public void setAssetService(AssetService assetService)
	{
		m_assetService = assetService;
	}

	/**
	 * Setter for property 'ticketService'.
	 * 
	 * @param ticketService Value to set.
	 */
	public void setTicketService(TicketService ticketService)
	{
		m_ticketService = ticketService;
	}

	/**
	 * Set 'oemConfig'.
	 * 
	 * @param provider Value to set.
	 */
	public void setOemConfigProvider(OEMConfigProvider provider)
	{
		// Rejects null here, because getTicketsForUser and dynTableTicketXml call the provider on
		// every request.
		m_oemConfigProvider = Objects.requireNonNull(provider, "The OEMConfig must not be null.");
	}

	@OverrideTypeRequestMapping
	@RequestMapping(value = "/ticket/listing.jsp", method = {RequestMethod.GET, RequestMethod.HEAD})
	public String forwardTicketListing(HttpServletRequest request)
	{
		// Returns the logical view name for the ticket listing; the request parameter is not read.
		return "ticket/listing";
	}

	@RequestMapping(value = "/ticket/config", method = RequestMethod.POST)
	@ResponseBody
	public AjaxObject saveTicketConfig(HttpServletRequest request, HttpServletResponse response) throws VulnerabilityServiceException, IOException, SAXException
	{
		response.setContentType("text/xml");

		TicketConfigImporter importer = new TicketConfigImporter();
		// The request body is parsed as ticket configuration XML; parse failures propagate as the
		// declared exceptions before anything is saved.
		importer.parse(request.getInputStream());

		Ticket ticket = importer.getTicketConfig();

		// isNew selects create or update, so the same endpoint both adds tickets and edits
		// existing ones.
		if (ticket.isNew())
		{
			m_ticketService.createTicket(ticket);
		}
		else
		{
			m_ticketService.updateTicket(ticket);
		}

		// The reply always reports success with type SaveConfig; failures surface only as
		// exceptions thrown above.
		AjaxObject returnAjaxObject = new AjaxObject();
		returnAjaxObject.setResponseType("SaveConfig");
		returnAjaxObject.setSuccess(true);
		return returnAjaxObject;
	}

	@RequestMapping(value = "/user/tickets/dyntable", method = {RequestMethod.GET, RequestMethod.HEAD})
	public void getTicketsForUser(HttpServletResponse response, @RequestParam(value = "userid") Integer userID, @RequestParam(value = "tableID", required = false) String tableID) throws IOException
	{
		// With ticketing disabled the handler returns before setting a content type or writing,
		// leaving an empty body with the default 200 status.
		if (!m_oemConfigProvider.getOEMConfig().isTicketingEnabled())
		{
			return;
		}

		BufferedFormattedWriter writer = new BufferedFormattedWriter(response.getWriter());
		TicketsForAssigneeExporter exporter = new TicketsForAssigneeExporter();
		response.setContentType("text/xml");
		exporter.export(writer, tableID, userID);
	}

	/**
	 * Get the ticket assignees for the requested device.
	 * 
	 * @param response The HTTP response.
	 * @param ticketID The requested device ID.
	 * @param tableID The table ID.
	 * @throws IOException
	 */
	@RequestMapping(value = "/ticket/assigned/dyntable", method = {RequestMethod.GET, RequestMethod.HEAD})
	public void getAssignedTicketUsers(HttpServletResponse response, @RequestParam(value = "devid") Long ticketID, @RequestParam(value = "tableID", required = false) String tableID) throws IOException
	{
		// The devid parameter is bound to ticketID and passed to the exporter as given.
		response.setContentType("text/xml");
		BufferedFormattedWriter writer = new BufferedFormattedWriter(response.getWriter());
		TicketAssigneesExporter exporter = new TicketAssigneesExporter();
		exporter.export(writer, tableID, ticketID);
	}

	/**
	 * Get the ticket configuration.
	 * 
	 * @param response The http response.
	 * @param ticketIDLong The ticket ID.
	 * @param deviceIDLong The device ID.
	 * @throws IOException
	 */
	@RequestMapping(value = "/ticket/config/dyntable", method = {RequestMethod.GET, RequestMethod.HEAD})
	public void getTicketConfig(HttpServletResponse response, @RequestParam(value = "ticketid", required = false) Long ticketIDLong, @RequestParam(value = "devid", required = false) Long deviceIDLong) throws IOException
	{
		response.setContentType("text/xml");

		Ticket ticket;
		// A ticket ID takes precedence and loads the saved ticket with details. Otherwise a blank
		// ticket is exported, prefilled with the asset's ID and address when devid is given; for
		// example, devid=7 without ticketid yields a new ticket for asset 7.
		if (ticketIDLong != null)
		{
			TicketID ticketID = new TicketID(ticketIDLong);
			ticket = m_ticketService.getTicketWithDetails(ticketID);
		}
		else
		{
			ticket = new Ticket();

			if (deviceIDLong != null)
			{
				AssetID assetID = new AssetID(deviceIDLong);
				Asset asset = m_assetService.getLegacyAsset(assetID);
				ticket.setAssetID(asset.getID());
				ticket.setAssetAddress(asset.getAssetIP());
			}
		}

		new TicketConfigExporter().export(ticket, new BufferedFormattedWriter(response.getWriter()));
	}


	@OverrideTypeRequestMapping
	@RequestMapping(value = "/wizard/ticket.jsp", method = {RequestMethod.GET, RequestMethod.HEAD})
	public String forwardTicketPage(HttpServletRequest request, Locale locale, @RequestParam(value = "ticketid", required = false) Long ticketIDLong, @RequestParam(value = "devid") Long deviceIDLong)
	{
		// ticketName comes from the saved ticket when one is named, else from the localized
		// ticket.new.ticket message; devid is required and is passed through as assetID.
		if (ticketIDLong != null)
		{
			request.setAttribute("ticketName", m_ticketService.getTicketName(new TicketID(ticketIDLong)));
		}
		else
		{
			request.setAttribute("ticketName", m_messageSource.getMessage("ticket.new.ticket", null, locale));
		}

		request.setAttribute("assetID", deviceIDLong);

		return "ticket/ticket";
	}

	/**
	 * Dynamic table for ticket listing
	 * 
	 * @param request The http request.
	 * @param response The http response.
	 * @param locale The user's locale.
	 * @param tableID the table id
	 * @param filter "open" to list only open tickets, anything else lists all.
	 * @throws IOException 
	 */
	@RequestMapping(value = "/ticket/listing/dyntable", method = {RequestMethod.GET, RequestMethod.HEAD})
	public void dynTableTicketXml(HttpServletRequest request, HttpServletResponse response, Locale locale, @RequestParam(value = "tableID") String tableID, @RequestParam(value = "filter", required = false) String filter) throws IOException
	{
		response.setContentType("text/xml");
		// Here the content type is set before the ticketing check, so a disabled system answers
		// with an empty text/xml body.
		if (!m_oemConfigProvider.getOEMConfig().isTicketingEnabled())
		{
			return;
		}
		TicketListingExporter exporter = new TicketListingExporter(locale);
		BufferedFormattedWriter writer = new BufferedFormattedWriter(response.getWriter());
		// Only a case-insensitive "open" filter limits the listing. A missing filter is null,
		// equalsIgnoreCase returns false, and all tickets are shown.
		boolean toShowAll = !"open".equalsIgnoreCase(filter);
		exporter.export(writer, tableID, toShowAll);
	}

	private OEMConfigProvider m_oemConfigProvider;
	private AssetService m_assetService;
	private TicketService m_ticketService;
}
