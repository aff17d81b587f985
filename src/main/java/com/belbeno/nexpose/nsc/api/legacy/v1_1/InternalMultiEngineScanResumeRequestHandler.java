/*
 * Handles an XML request that resumes an existing scan with a separate target list for each
 * engine. Root element events go to the base handler. Each Hosts element starts a fresh
 * HostListImporter whose live list is stored under its engine-id, and later elements, end tags and
 * text go to that importer so the list fills in place. handleRequest then resolves the silo-scoped
 * scan and its site, builds an ad hoc executive scan config from the engine map, resumes the scan
 * and writes an XML success or error response.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.scan.ScanTargets;
import com.belbeno.nexpose.scan.ScanType;
import com.belbeno.nexpose.scan.SiloScanID;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.site.service.SiteServiceException;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Resumes an already existing scan supporting the addition of new assets for each involved engine.
 * @exclude
 */
@Deprecated
public class InternalMultiEngineScanResumeRequestHandler extends ScanRequestHandler
{
	private static final String REQUEST_TYPE_NAME = "InternalMultiEngineScanResume";

	private static final String REQUEST_NAME = "InternalMultiEngineScanResumeRequest";

	private static final String RESPONSE_NAME = "InternalMultiEngineScanResumeResponse";

	private static final String HOSTS_QNAME = "Hosts";

	private static final String ENGINE_ID_ATTR_NAME = "engine-id";

	/**
	 * Maps engine ID to targets; it is filled only during parsing and read by handleRequest and
	 * getEngineAssetAssignationMap.
	 */
	private final Map<String, ScanTargets> m_engineTargetsMap;

	/**
	 * Importer of the most recent Hosts element; every later non-root event is routed to it.
	 */
	private HostListImporter m_hostListImporter;

	public Map<String, ScanTargets> getEngineAssetAssignationMap() {
		return m_engineTargetsMap;
	}


	/**
	 * Constructs a new multi-engine scan resume request handler.
	 */
	public InternalMultiEngineScanResumeRequestHandler() {
		m_engineTargetsMap = new HashMap<>();
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException
	{
		if (REQUEST_NAME.equals(qName))
		{
			super.startElement(namespaceURI, localName, qName, attrs);
		}
		else if (HOSTS_QNAME.equals(qName))
		{
			// The list is stored before its children are parsed, which works because getHostList
			// returns the importer's own ScanTargets; a repeated engine-id replaces the earlier
			// list, and a missing attribute stores it under a null key.
			final String engineId = attrs.getValue(ENGINE_ID_ATTR_NAME);
			m_hostListImporter = new HostListImporter();
			m_hostListImporter.startElement(namespaceURI, localName, qName, attrs);
			final ScanTargets hostsList = m_hostListImporter.getHostList();
			m_engineTargetsMap.put(engineId, hostsList);
		}
		else {
			// Relies on a Hosts element having opened first, since that is the only place
			// m_hostListImporter is assigned.
			m_hostListImporter.startElement(namespaceURI, localName, qName,attrs);
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		// End tags, including the root element's, always go to the current importer.
		m_hostListImporter.endElement(namespaceURI, localName, qName);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		m_hostListImporter.characters(ch, start, length);
	}

	@Override
	protected String getRequestType()
	{
		return REQUEST_TYPE_NAME;
	}

	@Override
	protected void handleRequest(HttpServletRequest request, HttpServletResponse response)
			throws IOException, SiteServiceException
	{
		final Writer writer = response.getWriter();

		final ISiloIDProvider silo_id_provider = NexsharedAvoidUsingMeBeanProvider.getSiloIDProvider();
		final SiteService site_svc = NexsharedAvoidUsingMeBeanProvider.getSiteService();
		final ScanService scan_svc = NSCAvoidUsingMeBeanProvider.getScanService();

		// /////////////////////////////////////////////////////////////////////////////
		// Resume the scan
		// /////////////////////////////////////////////////////////////////////////////

		final ScanID scan_id = new SiloScanID(silo_id_provider.getID(), m_scanID);
		// The request's scan ID is paired with the caller's silo ID before the site lookup, so the
		// same number resolves within the caller's silo.
		final Site site = site_svc.getSite(scan_id);
		if (site == null) {
			reportError(response, REQUEST_TYPE_NAME, "The site for scan " + scan_id + " does not exist");
			return;
		}
		final int site_id = (Integer) site.getID().getID();
		final int engineThreadsLimit = NSC.getConfig().getScanThreadsLimit();

		try {
			// The config carries the existing scan ID, the site, the principal's name, the
			// configured thread limit and the per-engine targets; resumeScan gets the same scan ID
			// and the ad hoc type.
			scan_svc.resumeScan(scan_svc.getExecutiveScanConfig(scan_id, ScanType.SCAN_TYPE_ADHOC,
					site_id, SecurityContextHolderFacade.getPrincipal().getName(), null, engineThreadsLimit, m_engineTargetsMap),
					scan_id, ScanType.SCAN_TYPE_ADHOC);
			// Success writes, for example, <InternalMultiEngineScanResumeResponse
			// success="1"><Scan scan-id="42"/></InternalMultiEngineScanResumeResponse>.
			writer.write("<");
			writer.write(RESPONSE_NAME);
			writer.write(" success=\"1\">");
			writer.write("<Scan scan-id=\"");
			writer.write(Long.toString((Long) scan_id.getID()));
			writer.write("\"/>");
			writer.write("</");
			writer.write(RESPONSE_NAME);
			writer.write(">");
		} catch (Throwable exp) {
			// Throwable is caught, so any failure from building the config or resuming the scan is
			// reported to the client; toString stands in when the message is null.
			String msg = exp.getMessage();
			if (msg == null) {
				msg = exp.toString();
			}
			reportError(response, RESPONSE_NAME, "The requested scan cannot be resumed: " + msg);
		}
	}
}
