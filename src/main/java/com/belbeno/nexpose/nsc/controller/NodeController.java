package com.belbeno.nexpose.nsc.controller;

import com.belbeno.net.IAddress;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.asset.service.ServiceTypeID;
import com.belbeno.nex.nsc.asset.service.ServiceTypeService;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.assets.AssetServiceException;
import com.belbeno.nexpose.node.Node;
import com.belbeno.nexpose.plugin.ServiceInfo;
import com.belbeno.nexpose.plugin.ServiceInfoManager;
import com.belbeno.nexpose.scan.ScanTemplateService;
import com.belbeno.nexpose.scan.UnlicensedScanTemplateException;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.scan.config.ScanTemplateDescriptor;
import com.belbeno.spring.mvc.mapping.OverrideTypeRequestMapping;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The Class NodeController.
 */
@PrivateAPI
public class NodeController extends BaseTableController {

	/** The scan template service. */
	private ScanTemplateService m_scanTemplateService;

	/** The service info manager. */
	private ServiceInfoManager m_serviceInfoManager;

	/** The service type service. */
	private ServiceTypeService m_serviceTypeService;

	/** The asset service. */
	private AssetService m_assetService;

	/** The site service. */
	private SiteService m_siteService;

	/**
	 * Sets the service info manager.
	 *
	 * @param serviceInfoManager the service info manager
	 */
	public void setServiceInfoManager( ServiceInfoManager serviceInfoManager ) {
		m_serviceInfoManager = serviceInfoManager;
	}

	/**
	 * Sets the scan template service.
	 *
	 * @param scanTemplateService the scan template service
	 */
	public void setScanTemplateService( ScanTemplateService scanTemplateService ) {
		m_scanTemplateService = scanTemplateService;
	}

	/**
	 * Sets the service type service.
	 *
	 * @param serviceTypeService the service type service
	 */
	public void setServiceTypeService( ServiceTypeService serviceTypeService ) {
		m_serviceTypeService = serviceTypeService;
	}

	/**
	 * Sets the asset service.
	 *
	 * @param assetService the asset service
	 */
	public void setAssetService( AssetService assetService ) {
		m_assetService = assetService;
	}

	/**
	 * Sets the site service.
	 *
	 * @param siteService the site service
	 */
	public void setSiteService( SiteService siteService ) {
		m_siteService = siteService;
	}

	/**
	 * Node service.
	 *
	 * @param request the request
	 * @param nodeID the node ID
	 * @param svcID the service ID
	 * @return the view name
	 * @throws AssetServiceException the asset service exception
	 * @throws UnlicensedScanTemplateException the unlicensed scan template exception
	 */
	@OverrideTypeRequestMapping
	@RequestMapping(value = "/node-service.jsp", method = { RequestMethod.GET, RequestMethod.HEAD })
	public String nodeService(
		HttpServletRequest request, @RequestParam("nodeID") Long nodeID, @RequestParam("svcID") Integer svcID
	) throws AssetServiceException, UnlicensedScanTemplateException {
		// Resolves the node, then its site and the template of the scan that produced it, and
		// publishes them as request attributes for the view. An unknown node or site id fails here
		// before any attribute is set.
		NodeID nodeId = new NodeID(nodeID);
		ServiceTypeID svcTypeID = new ServiceTypeID(svcID);
		String svcName = m_serviceTypeService.getServiceTypeName(svcTypeID);
		Node node = m_assetService.getNode(nodeId);
		ScanID scanID = node.getScanID();
		SiteID siteID = node.getSiteID();
		Site site = m_siteService.getSite(siteID);
		String tplId = m_scanTemplateService.getScanTemplateID(scanID);
		String tplName = null;
		// A scan with no template id is labelled "ScanID: " followed by the scan id's own text.
		if (tplId == null) {
			tplName = "ScanID: " + scanID;
		}
		else {
			BaseScanTemplate scanTemplate = m_scanTemplateService.getScanTemplate(tplId);
			// A template id that resolves to no template fails the request. Only an
			// IllegalStateException is thrown, so the catch-all handler turns it into a 500.
			if (scanTemplate == null)
				throw new IllegalStateException();
			ScanTemplateDescriptor descriptor = scanTemplate.getDescriptor();
			// Without a descriptor or title, fall back to the template id.
			if (descriptor == null)
				tplName = tplId;
			else
				tplName = descriptor.getTitle() == null ? tplId : descriptor.getTitle();
		}

		// get the node name
		String nodeName = nodeID.toString(); // default to node ID
		// Node name preference is the first IP address, then the first host name, then the raw
		// node id. An empty collection counts the same as a null one.
		if (node.getIPAddresses() != null && !node.getIPAddresses().isEmpty()) {
			nodeName = node.getIPAddresses().iterator().next().toString();
		}
		else if (node.getNames() != null && !node.getNames().isEmpty()) {
			nodeName = node.getNames().get(0);
		}

		// get the site name
		String siteName = site.getName();

		// The view reads these attributes by name, so renaming one here means changing the view
		// too.
		request.setAttribute("scanID", scanID);
		request.setAttribute("nodeID", nodeID);
		request.setAttribute("siteID", siteID);
		request.setAttribute("siteName", siteName);
		request.setAttribute("nodeName", nodeName);
		request.setAttribute("scanName", tplName);
		request.setAttribute("svcName", svcName);

		String svcDesc = svcName;
		// The service info manager is optional. Without it, or with no entry for this name, the
		// description is the service type name itself.
		if (m_serviceInfoManager != null) {
			ServiceInfo si = m_serviceInfoManager.getServiceInfo(svcName);
			if (si != null)
				svcDesc = si.getDescription();
		}
		request.setAttribute("svcDesc", svcDesc);

		// Looked up by node and service type ids built from the same request parameters as above.
		request.setAttribute("svcConfigs",
			m_assetService.getServiceConfigurations(new NodeID(nodeID), new ServiceTypeID(svcID)));

		return "/node/service/node-service";
	}
}
