package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.google.common.base.Strings;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.assets.Asset;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.service.SiteServiceException;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Lists the assets of one site, or of every site when no site-id was given, as device elements
 * grouped under one SiteDevices element per site.
 */
public class SiteDeviceListingRequestHandler extends SiteRequestHandler {

    @Override
	protected String getRequestType() {
        return "SiteDeviceListing";
	}

	@Override
	protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, SiteServiceException {
		Writer writer = response.getWriter();
		writer.write("<SiteDeviceListingResponse success=\"1\">\n");

        AssetService assetService = NexsharedAvoidUsingMeBeanProvider.getAssetService();
		// m_siteID stays -1 unless the request carried a non-blank site-id attribute, so -1
		// selects the all-sites branch.
		if (m_siteID != -1) {
			Set<AssetID> deviceIDs = new HashSet<>();
			writer.write("<SiteDevices site-id=\"");
			writer.write(Integer.toString(m_siteID));
			writer.write("\">\n");
			List<Asset> siteAssets = assetService.getAssets(new SiteID(m_siteID));
			for (Asset asset : siteAssets) {
				handleDeviceSynopsis(writer, asset, deviceIDs);
			}
			writer.write("</SiteDevices>\n");
		} else {
			// All sites, so print devices for all sites.
			Collection<Site> sites = NexsharedAvoidUsingMeBeanProvider.getSiteService().getSites();
			for (Site site : sites) {
				// A fresh set per site means an asset that belongs to several sites is listed
				// under each of them.
				Set<AssetID> deviceIDs = new HashSet<>();
				writer.write("<SiteDevices site-id=\"");
				writer.write(Integer.toString(site.getID().getID()));
				writer.write("\">\n");
				List<Asset> siteAssets = assetService.getAssets(new SiteID(site.getID().getID()));
				for (Asset asset : siteAssets) {
					handleDeviceSynopsis(writer, asset, deviceIDs);
				}
				writer.write("</SiteDevices>\n");
			}
		}
		writer.write("</SiteDeviceListingResponse>\n");
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		// Only the root element is accepted; any other element name fails the parse.
		if (!"SiteDeviceListingRequest".equals(qName))
			throw new SAXException("Expected SiteDeviceListingRequest, received " + qName + '.');
		super.startElement(uri, localName, qName, attributes);
	}

	/**
	 * Dump the details of an asset to a writer in standard format.
	 *
	 * @param writer The writer to dump to.
	 * @param asset The asset to dump.
	 * @param deviceIDs Ids of devices whose details have already been written for the current site, so that each
	 *            device is written only once per site.
	 */
	private void handleDeviceSynopsis(Writer writer, Asset asset, Set<AssetID> deviceIDs) {
		// An asset ID already written for this site is skipped, so only its first occurrence
		// appears.
		if (deviceIDs.contains(asset.getID()))
			return;
		deviceIDs.add(asset.getID());
		try {
			writer.write("<device id=\"");
			writer.write(Long.toString(asset.getID().getID()));
			writer.write("\" address=\"");
			String address = asset.getAssetIP();
			// A null or empty address leaves the attribute value empty.
			if (!Strings.isNullOrEmpty(address))
				writer.write(address);
			writer.write("\" riskfactor=\"");
			writer.write(asset.getRiskFactor() != null ? asset.getRiskFactor().toString() : "");
			writer.write("\" riskscore=\"");
			writer.write(Float.toString(asset.getRiskScore()));
			writer.write("\"/>\n");
		} catch (IOException e) {
			LoggerConstants.DEFAULT_LOGGER.warn("Problem writing device details to request context.", e);
		}
	}
}
