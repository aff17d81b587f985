package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.auth.KeyCredentialsConverter;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.assessment.credential.CredentialID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.CredentialScope;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.api.legacy.v1_0.APIRequestHandler;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScanDecryptor;
import com.belbeno.nexpose.scan.ScanEncryptor;
import com.belbeno.nexpose.scan.service.IScanTemplateService;
import com.belbeno.nexpose.scan.service.ScanTemplateService;
import com.belbeno.nexpose.site.SiteConfig;
import com.belbeno.nexpose.site.SiteConfigImporter;
import com.belbeno.nexpose.site.SiteService;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A handler that creates or updates the definition of a site.
 *
 */
public class SiteSaveRequestHandler extends APIRequestHandler {

    // Importer that builds the SiteConfig from the request.
    private SiteConfigImporter m_cfgImporter;

    @Override
	protected String getRequestType() {
        return "SiteSave";
	}

	/**
	 * Creates or updates the site from the imported config and writes the resulting site ID; any
	 * failure is reported as an error response.
	 */
	@Override
	protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Writer writer = response.getWriter();

        try {
            SiteService siteService = NexsharedAvoidUsingMeBeanProvider.getSiteService();
            ScanEngineService engineService = NexsharedAvoidUsingMeBeanProvider.getScanEngineService();
            SiteConfig config = getSiteConfigImporter().getSiteConfig();

            // Default to the local scan engine if the site has no engine.
            ScanConfig scanConfig = config.getScanConfig();
            // An engine of -1 means none was given, so the engine named "Local scan engine" is
            // used, or an error is returned if it is not found.
            if (scanConfig.getEngine() == -1) {
                EngineID engineID = engineService.getScanEngineID("Local scan engine");
                if (engineID == null) {
                    reportError(response, "SiteSaveResponse", "Local scan engine unavailable as default, please specify an engine");
                    return;
                }
                scanConfig.setEngine((Integer) engineID.getID());
            }

            // Only next generation supports the 'Default Engine Pool'
            EngineID engineID = engineService.getScanEngineID("Default Engine Pool");
            boolean engineMatchesDepEngine = engineID != null && (Integer) engineID.getID() == scanConfig.getEngine();
            // Checked after the default is applied, so an explicitly chosen default engine pool is
            // rejected when the edition does not support it.
            if (!FeatureSet.getFeatureSet().isNextGenerationEnginePoolSupported() && engineMatchesDepEngine) {
                reportError(response, "SiteSaveResponse", "Default engine pool is not supported, please specify another engine");
                return;
            }

            // A positive ID updates that site, -1 creates a new one, and any other value is
            // rejected below.
            Integer siteID = (Integer) config.getSiteID().getID();

            // Update an existing site's config.
            if (siteID > 0) {
                // The site-specific credentials from the request replace the stored site-specific credentials; a stored
                // credential is kept where restriction and services are unchanged, and all credentials that are not
                // site-specific are carried over.
                SiteConfig oldSiteConfig = siteService.getSiteConfigWithoutCredentialDecryption(new SiteID(siteID));

                // collect the stored site-specific credentials by ID
                Map<CredentialID, Credential> oldSiteSpecificCredentials = new HashMap<>();
                Collection<Credential> oldAdminCreds = oldSiteConfig.getAdminCredsCollection();
                for (Credential adminCred : oldAdminCreds) {
                    if (adminCred.getScope() == CredentialScope.SITE_SPECIFIC) {
                        oldSiteSpecificCredentials.put(adminCred.getID(), adminCred);
                    }
                }

                List<Credential> adminCredList = new ArrayList<>();

                // take each requested credential, or the stored one if it is unchanged
                Collection<Credential> reqAdminCreds = config.getAdminCredsCollection();
                for (Credential adminCred : reqAdminCreds) {
                    CredentialID credentialID = adminCred.getID();
                    Credential oldAdminCred = null;
                    Credential cred;
                    boolean merge = false;
                    // A requested credential whose ID matches a stored site-specific one, with
                    // equal restriction and services, is replaced by the stored object.
                    if (oldSiteSpecificCredentials.containsKey(credentialID)) {
                        oldAdminCred = oldSiteSpecificCredentials.get(credentialID);
                        if (Objects.equals(adminCred.getRestriction(), oldAdminCred.getRestriction()) && Objects.equals(adminCred.getServices(), oldAdminCred.getServices())) {
                            merge = true;
                        }
                    }

                    if (merge) {
                        cred = oldAdminCred;
                    } else {
                        cred = adminCred;
                    }
                    adminCredList.add(cred);
                }

                // fold all non-site-specific credentials
                Collection<Credential> allExistingAdminCreds = oldSiteConfig.getAdminCredsCollection();
                // Credentials that are not site-specific are appended after the requested ones, so
                // a save cannot remove or alter them.
                for (Credential existingAdminCred : allExistingAdminCreds) {
                    if (existingAdminCred.getScope() != CredentialScope.SITE_SPECIFIC) {
                        adminCredList.add(existingAdminCred);
                    }
                }

                // The credential list is rebuilt in full: requested or stored site-specific
                // credentials first, then the carried-over ones.
                config.clearCredentials();
                for (Credential cred : adminCredList) {
                    config.addAdminCreds(cred);
                }

                // Stored included and excluded asset groups are added to the requested ones, so a
                // save never drops an existing asset group.
                List<AssetGroupID> oldsiteAssetgroupIDs = oldSiteConfig.getIncludedScanTargets().assetGroupIDs();
                for (AssetGroupID aag : oldsiteAssetgroupIDs) {
                    config.getIncludedScanTargets().addAssetGroupID(aag);
                }

                oldsiteAssetgroupIDs = oldSiteConfig.getExcludedScanTargets().assetGroupIDs();
                for (AssetGroupID aag : oldsiteAssetgroupIDs) {
                    config.getExcludedScanTargets().addAssetGroupID(aag);
                }
            } else {
                // Create a new site with no id.
                if (siteID != -1) {
                    reportError(response, "SiteSaveResponse", "Invalid site ID: " + siteID + '.');
                    return;
                }

                // A new site gets the default new-site credentials in addition to the requested
                // ones.
                for (Credential cred : siteService.getNewSiteConfig().getAdminCredsCollection()) {
                    config.addAdminCreds(cred);
                }
            }

            SiteID resultID = null;
            if (SiteID.isNew(siteID))
                resultID = siteService.createSite(config);
            else
                resultID = siteService.updateSite(config);

            // Write out the result
            writer.write("<SiteSaveResponse success=\"1\" site-id=\"");
            writer.write(Integer.toString(resultID.getID()));
            writer.write("\"/>");
        } catch (Throwable e) {
            reportException(response, "SiteSaveResponse", e);
        }
    }

	// Get or create site config importer.
	private SiteConfigImporter getSiteConfigImporter() {
		// Creates the importer on first use; throws IllegalArgumentException without a session and
		// wraps setup failures in a RuntimeException.
		if (null == m_cfgImporter) {
			// Without a session, throw.
			if (getSession() == null)
				throw new IllegalArgumentException("Session not found.");

			try {
				// Create and configure importer.
				IScanTemplateService templateService = ScanTemplateService.getInstance(getSession());
				SiloID siloID = (SiloID) getSession().getAttribute("nexpose.silo.id");
				m_cfgImporter = new SiteConfigImporter(new APICredentialImporter(new ScanEncryptor(NSC.getServerCertificate()), 
														new ScanDecryptor(NSC.getSecretDecryptor()), new KeyCredentialsConverter()), null, 
														templateService, siloID);
			} catch (SQLException | DataStoreException e) {
				throw new RuntimeException("Error instantiating scan template service.", e);
			}
		}
		return m_cfgImporter;
	}

	/**
	 * The root element only resets the importer, which clears state from an earlier parse; its
	 * attributes are not passed on. Every other element goes to the importer.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// A new request element.
		if ("SiteSaveRequest".equals(qName))
			getSiteConfigImporter().reset();
		// Pass import responsibility to SiteConfigImporter.
		else
			getSiteConfigImporter().startElement(uri, localName, qName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Pass import responsibility to SiteConfigImporter.
		getSiteConfigImporter().endElement(uri, localName, qName);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Pass import responsibility to SiteConfigImporter.
		getSiteConfigImporter().characters(ch, start, length);
	}
}
