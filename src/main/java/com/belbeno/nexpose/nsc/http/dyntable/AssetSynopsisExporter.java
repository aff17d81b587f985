/*
 * Writes a DynTable XML listing of assets for the user of the current request, with 15 columns, or
 * 16 when the CPE column is requested. Site memberships for all assets are fetched in one call,
 * and that user's privileges for every involved site in another; both results go to the per-asset
 * row writer. From those maps the row writer derives a purge flag, a JSON list of per-site view
 * permissions and a display site name. It also resolves an operating system description for each
 * row.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Multimap;
import com.belbeno.fingerprint.HostType;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.OperatingSystem;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.os.OperatingSystemID;
import com.belbeno.nex.nsc.asset.os.OperatingSystemService;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.SitePrivileges;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nexpose.assets.Asset;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.mobile.MobileDeviceUtil;
import com.belbeno.nexpose.nsc.controller.dto.SitePermissionDTO;
import com.belbeno.nexpose.site.Site;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.context.MessageSource;

public class AssetSynopsisExporter {
	
	private AssetService m_assetService;
	private OperatingSystemService m_osService;
	private IRequestUserProvider m_userProvider;
	private UserPrivilegeRepository m_userPrivRepo;
	private MessageSource m_messageSource;
	/**
	 * Used only to localize the "site.global" label for assets that belong to more than one site.
	 */
	private Locale m_locale;
	
	/**
	 * Column count without CPE; it must match the Column elements written in export, and the CPE
	 * column adds one.
	 */
	private static final int BASE_COLS_EXPORTED = 15;
	private static final int COLS_EXPORTED_CPE = BASE_COLS_EXPORTED + 1;
	
	/**
	 * Services are taken from the shared bean provider once here and reused for every export
	 * through this instance.
	 */
	public AssetSynopsisExporter(Locale locale) {
		m_locale = locale;
		m_osService = NexsharedAvoidUsingMeBeanProvider.getOperatingSystemService();
		m_userProvider = NexsharedAvoidUsingMeBeanProvider.getRequestUserProvider();
		m_userPrivRepo = NexsharedAvoidUsingMeBeanProvider.getUserPrivilegeRepository();
		m_assetService = NexsharedAvoidUsingMeBeanProvider.getAssetService();
		m_messageSource = NexsharedAvoidUsingMeBeanProvider.getMessageSource();
	}
	
	public void export(BufferedFormattedWriter formattedWriter, String id, Collection<Asset> assets, boolean includeCPE) throws IOException {
		formattedWriter.write("<DynTable>");
		formattedWriter.write("<MetaData cols=\"");
		// Example: includeCPE true gives cols="16", false gives cols="15".
		formattedWriter.write(Integer.toString(includeCPE ? COLS_EXPORTED_CPE : BASE_COLS_EXPORTED));
		formattedWriter.write("\" id=\"");
		formattedWriter.writeEscaped(id);
		formattedWriter.write("\">");
		formattedWriter.write("<Column name=\"Site ID\" type=\"number\" hidden=\"true\"/>");
		formattedWriter.write("<Column name=\"Sites Names\" type=\"istring\" hidden=\"true\"/>");
		formattedWriter.write("<Column name=\"Device ID\" type=\"number\" hidden=\"true\"/>");
		formattedWriter.write("<Column name=\"Device Flag\" type=\"number\" hidden=\"true\"/>");
		formattedWriter.write("<Column name=\"Device Address\" type=\"istring\" decorator=\"decorateDeviceAddressLink\"/>");
		formattedWriter.write("<Column name=\"Device Name\" type=\"istring\" decorator=\"decorateDeviceLink\"/>");
		formattedWriter.write("<Column name=\"SiteAccess\" type=\"number\" hidden=\"true\"/>");
		formattedWriter.write("<Column name=\"Site\" type=\"istring\" decorator=\"decorateSiteLink\"/>");
		formattedWriter.write("<Column name=\"OS ID\" type=\"number\" hidden=\"true\"/>");
		formattedWriter.write("<Column name=\"OS Name\" type=\"istring\"/>");
		
		// The CPE column sits between OS Name and Malware, matching where handleAssetSynopsis
		// writes the CPE cell.
		if (includeCPE) {
			formattedWriter.write("<Column name=\"CPE\" type=\"istring\"/>");
		}
		formattedWriter.write("<Column name=\"Malware\" type=\"number\"/>");
		formattedWriter.write("<Column name=\"Exploits\" type=\"number\"/>");
		formattedWriter.write("<Column name=\"Vulns\" type=\"number\"/>");
		formattedWriter.write("<Column name=\"Risk\" type=\"number\"/>");
		formattedWriter.write("<Column name=\"Last Scan\" type=\"date\"/>");
		formattedWriter.write("</MetaData>");
		formattedWriter.write("<Data>");
		
		// A set, so duplicate assets cause only one site lookup; each asset in the collection
		// still gets its own row.
		Set<AssetID> assetIDs = new HashSet<>();
		for (Asset asset : assets) {
			assetIDs.add(asset.getID());
		}
		
		Multimap<AssetID, Site> assetsToSites = m_assetService.getAssetSites(assetIDs);
		
		Set<SiteID> siteIDs = new HashSet<>();
		for (Site site : assetsToSites.values()) {
			siteIDs.add(site.getID());
		}
		
		// Privileges belong to the user behind the current request and cover every site any asset
		// belongs to. Sites missing from the returned map are treated as granting nothing.
		Map<SiteID, SitePrivileges> sitePrivs = m_userPrivRepo.getSitePrivileges(m_userProvider.getUser().getID(), siteIDs);
		
		for (Asset asset : assets) {
			// Guava's Multimap.get returns an empty collection for an asset with no sites, so the
			// row writer never gets null. Such an asset gets empty site cells and a flag of 0.
			handleAssetSynopsis(formattedWriter, asset, includeCPE, assetsToSites.get(asset.getID()), sitePrivs);
		}

		formattedWriter.write("</Data>");
		formattedWriter.write("</DynTable>");

		formattedWriter.flush();
	}
	
	private void handleAssetSynopsis(BufferedFormattedWriter out, Asset asset, boolean includeCPE, Collection<Site> sites, Map<SiteID, SitePrivileges> sitePrivs) throws IOException {

		// Flag the row if the user may purge asset data on any of the given sites.
		boolean canTag = false;
		// Stops at the first site that grants the privilege; a site with no privilege entry counts
		// as not granting it.
		for (Site site : sites) {
			SitePrivileges priv = sitePrivs.get(site.getID());
			if (priv != null && priv.hasPrivilege(Privilege.SITE_PURGE_ASSET_DATA)) {
				canTag = true;
				break;
			}
		}
		
		OperatingSystemID id = asset.getAssetOSID();
		String os = "";
		if (id != null) {
			// Any failure while resolving the operating system, errors included, is logged and
			// leaves the OS name empty, so the row is still written.
			try {
				OperatingSystem operatingSystem = m_osService.getOperatingSystem(id);
				if (operatingSystem != null) {
					os = operatingSystem.getDescription();
				}
			} catch (Throwable e){
				LoggerConstants.DEFAULT_LOGGER.error("Unable to locate fingerprint for asset {} with operating system ID {}.", asset.getID(), id, e);
			}
		}
		
		List<Site> accessibleSites = new ArrayList<>();
		List<SitePermissionDTO> sitePermList = new ArrayList<>();
		
		String siteName = "";
		// Every site goes into the permission list whether viewable or not. Only viewable ones
		// become accessible sites, which drive the Site ID cell and the single-site name.
		for (Site site : sites) {
			SitePrivileges sitePriv = sitePrivs.get(site.getID());
			
			SitePermissionDTO siteDTO = new SitePermissionDTO();
			
			siteDTO.setSiteID(site.getID());
			siteDTO.setSiteName(site.getName());
			siteDTO.setViewable((sitePriv != null) ? sitePriv.canViewSite() : false);
			
			sitePermList.add(siteDTO);
			
			if (sitePriv != null) {
				if (sitePriv.canViewSite()) {
					accessibleSites.add(site);
				}
			}
			
		}

		String siteNameToUse = "";
		// With several sites the localized global label is used even if the user can view none of
		// them; a single site is named only if viewable. Example: sites A (viewable) and B give
		// the global label, while only A, not viewable, gives an empty name.
		if(sites.size() > 1) {
			siteNameToUse = m_messageSource.getMessage("site.global", null, m_locale);
		} else if(!accessibleSites.isEmpty()) {
			siteNameToUse = accessibleSites.get(0).getName();
		}
		siteName = siteNameToUse;

		out.write("\n<tr>");
		// Site ID cell holds the first viewable site in iteration order, or is empty when none is
		// viewable, even for multi-site assets.
		out.write("<td>"); out.write(accessibleSites.isEmpty() ? "" : accessibleSites.get(0).getID().toString());
		// The permission list is serialized to JSON with Jackson and then escaped, because it sits
		// inside XML text.
		out.write("</td><td>"); out.writeEscaped((new ObjectMapper()).writeValueAsString(sitePermList));
		out.write("</td><td>"); out.write(Long.toString(asset.getID().getID()));
		out.write("</td><td>"); out.write(canTag ? "1" : "0");
		out.write("</td><td>");
		// Mobile hosts take their address from the mobile device utility rather than from the
		// asset; a null address leaves the cell empty.
		String ipAddr = (asset.isOfHostType(HostType.MOBILE)) ? MobileDeviceUtil.getMobileDeviceIP() : asset.getAssetIP();
		if(null != ipAddr) {
			out.write(ipAddr);
		}
		out.write("</td><td>");
		String assetName = asset.getAssetName();
		if(assetName != null && !assetName.isEmpty()) {
			out.writeEscaped(assetName);
		}
		out.write("</td><td>");
		// The SiteAccess column is always 1.
		out.write("1");
		out.write("</td><td>");
		out.writeEscaped(siteName);
		out.write("</td><td>");
		// OS ID is written even when the lookup failed; only the OS Name cell stays empty in that
		// case.
		out.write(id == null ? "" : Long.toString(id.getID()));
		out.write("</td><td>");
		out.writeEscaped(os);
		if (includeCPE) {
			out.write("</td><td>");
			out.writeEscaped(asset.getAssetCPEName());
		}
		out.write("</td><td>");
		out.write(Integer.toString(asset.getMalwareCount()));
		out.write("</td><td>");
		out.write(Integer.toString(asset.getExploitCount()));
		out.write("</td><td>");
		out.write(Integer.toString(asset.getVulnCount()));
		out.write("</td><td>");
		// Risk is rendered with Float.toString, so 1234.5 becomes "1234.5"; Last Scan is the raw
		// long the asset returns.
		out.write(Float.toString(asset.getRiskScore()));
		out.write("</td><td>");
		out.write(Long.toString(asset.getLastScanDate()));
		out.write("</td>");
		out.write("</tr>");
	}
}
