package com.belbeno.editions;

import com.belbeno.log.ILogSink;

import java.util.List;

/**
 * What an edition of the product, as its licence grants it, supports.
 *
 * @param <T> the type of the IDs of report templates.
 */
public interface IFeatureSet<T>
{
   String getEdition();

   String getDefaultEdition();

   boolean isEval();

   int getMaxUsers();

   boolean licenseContainsTemplate(T templateID);

   boolean allowsAllBuiltInReportTemplates();

   List<LicensedOption> getLicensedOptions();

   boolean isLicensedOption(LicensedOption option);

   boolean isNextGenerationEnginePoolSupported(ILogSink logger);

   boolean isMultiTenantSupported();

   boolean isEnginePoolSupported();

   boolean isInterleavingPoolEnabled();

   boolean isNextGenerationEnginePoolSupported();

   boolean isVirtualScanningSupported();

   boolean isConcurrentUserLoginSupported();

   boolean isExternalUserAuthSupported();

   boolean isCustomRolesSupported();

   boolean isAPISupported();

   boolean isScanEnginesSupported();

   boolean isCustomDatastoreSupported();

   boolean isExportingSupported();

   boolean isReportDistributionSupported();

   boolean isReportCopyOnServerSupported();

   boolean isEarlyAccessSupported();

   boolean isSmtpRelayServerSupported();

   boolean isTicketingSupported();

   boolean isAlertingSupported();

   boolean isCustomScanTemplatesSupported();

   boolean isCustomReportTemplatesSupported();

   boolean isUploadReportTemplatesSupported();

   boolean isPerpetualSupported();

   boolean isCustomRiskModelsSupported();

   boolean isHostedEngineSupported();

   boolean isPolicyEngineV2Supported();

   boolean isAPECustomPolicySupported();

   boolean isFDCCSupported();

   boolean isUSGCBSupported();

   boolean isEditorSupported();

   boolean isExposureAnalyticsSupported();

   boolean isRemediationAnalyticsSupported();

   boolean isAgentsSupported();

   boolean isCISSupported();

   boolean isDISASupported();

   boolean isDynamicSiteSupported();

   boolean isMobileSiteSupported();
}
