/*
 * Publishes which product features are available as boolean request attributes that pages can
 * read. Nothing is set when the request is unauthenticated. Values come from two sources: the
 * global feature set and the feature set for the security context's silo. Licensed options are
 * always checked against the silo set. The two edition flags are derived by comparing the global
 * edition name.
 */
package com.belbeno.nexpose.nsc.tomcat.tags.featureset;

import com.belbeno.editions.IFeatureSet;
import com.belbeno.editions.LicensedOption;
import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.editions.SiloFeatureSet;
import com.belbeno.nexpose.nsc.tomcat.tags.NexTagSupport;

import java.io.IOException;

public class FeatureSettings extends NexTagSupport {

    @Override
    public void doTag() throws IOException
    {
        // setup() is called before anything else, as in every tag here, because m_request is used
        // below.
        setup();

        // If user doesn't have a valid security context, skip this tag
        if (!SecurityContextHolderFacade.isAuthenticated()) {
            return;
        }

        FeatureSet featureSet = FeatureSet.getFeatureSet();
        // The silo set is looked up only after authentication is confirmed, using the silo ID from
        // the same security context that passed the check.
        IFeatureSet siloFeatureSet = SiloFeatureSet.getSiloFeatureSet(SecurityContextHolderFacade.getSiloID());

        m_request.setAttribute("isCustomScanTemplatesSupported", featureSet.isCustomScanTemplatesSupported());
        m_request.setAttribute("isCustomReportTemplatesSupported", featureSet.isCustomReportTemplatesSupported());
        m_request.setAttribute("isUploadReportTemplatesSupported", siloFeatureSet.isUploadReportTemplatesSupported());
        // Licensed-option flags are read from the silo feature set rather than the global one, so
        // they reflect the current silo's licensing.
        m_request.setAttribute("isRichDataExportSupported", siloFeatureSet.isLicensedOption(
                LicensedOption.RICHDATAEXPORT));
        m_request.setAttribute("isScanEnginesSupported", featureSet.isScanEnginesSupported());
        m_request.setAttribute("isVirtualizationSupported", siloFeatureSet.isLicensedOption(
                LicensedOption.VIRTUALIZATION));
        m_request.setAttribute("isMobileSupported", siloFeatureSet.isLicensedOption(
                LicensedOption.MOBILE));
        m_request.setAttribute("isVirtualScanningSupported", siloFeatureSet.isVirtualScanningSupported());
        m_request.setAttribute("isReportDistributionSupported", featureSet.isReportDistributionSupported());
        m_request.setAttribute("isSmtpRelayServerSupported", featureSet.isSmtpRelayServerSupported());
        m_request.setAttribute("isReportCopyOnServerSupported", featureSet.isReportCopyOnServerSupported());
        // Pages look attributes up by key, and this key differs from the getter name, so keep the
        // key unchanged if the source changes.
        m_request.setAttribute("isCustomPolicyContentSupported", featureSet.isAPECustomPolicySupported());
        // The comparison is exact and case-sensitive, so an edition of "community" gives false.
        // Calling equals on the literal means a null edition also gives false instead of throwing.
        m_request.setAttribute("isCommunityEdition", "Community".equals(featureSet.getEdition()));
        m_request.setAttribute("isExpressEdition", "Express".equals(featureSet.getEdition()));
        m_request.setAttribute("isPolicyEngineV2Supported", siloFeatureSet.isPolicyEngineV2Supported());
        m_request.setAttribute("isEnginePoolSupported", siloFeatureSet.isEnginePoolSupported());
        m_request.setAttribute("isNextGenerationEnginePoolSupported",
                siloFeatureSet.isNextGenerationEnginePoolSupported());
        // The key says MultiTenancy while the getter says MultiTenant, and pages depend on the
        // key.
        m_request.setAttribute("isMultiTenancySupported", featureSet.isMultiTenantSupported());
        m_request.setAttribute("isEarlyAccessSupported", siloFeatureSet.isLicensedOption(LicensedOption.EARLY_ACCESS));
        m_request.setAttribute("isExposureAnalyticsSupported", siloFeatureSet.isLicensedOption(LicensedOption.EXPOSURE_ANALYTICS));
        m_request.setAttribute("isRemediationAnalyticsSupported", siloFeatureSet.isLicensedOption(LicensedOption.REMEDIATION_ANALYTICS));
        m_request.setAttribute("isAgentsSupported", siloFeatureSet.isLicensedOption(LicensedOption.AGENTS));
    }

}
