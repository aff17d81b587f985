package com.belbeno.nexpose.legacy;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Static access to the console's Spring beans, for legacy code that is not itself a bean and so
 * cannot have them injected. New code should take its collaborators by injection instead; every
 * getter looks the bean up in the context that {@link SpringApplicationContextLocator} holds.
 */
public final class NexsharedAvoidUsingMeBeanProvider
{
    /** The name of the general task executor bean. */
    public static final String TASK_EXECUTOR_BEAN_NAME = "nexTaskExecutor";
    /** The name of the executor bean that runs critical tasks. */
    public static final String CRITICAL_TASK_EXECUTOR_BEAN_NAME = "nexCriticalTaskExecutor";
    /** The name of the bean of the directory that holds the scan results. */
    public static final String SCANS_DIRECTORY_BEAN_NAME = "scansDirectory";

    private NexsharedAvoidUsingMeBeanProvider()
    {
    }

    private static <T> T getBean(Class<T> type)
    {
        return SpringApplicationContextLocator.getApplicationContext().getBean(type);
    }

    private static <T> T getBean(String name, Class<T> type)
    {
        return SpringApplicationContextLocator.getApplicationContext().getBean(name, type);
    }

    public static ThreadPoolExecutor getTaskExecutor()
    {
        return getBean(TASK_EXECUTOR_BEAN_NAME, ThreadPoolExecutor.class);
    }

    public static ThreadPoolExecutor getCriticalTaskExecutor()
    {
        return getBean(CRITICAL_TASK_EXECUTOR_BEAN_NAME, ThreadPoolExecutor.class);
    }

    public static File getScansDirectory()
    {
        return getBean(SCANS_DIRECTORY_BEAN_NAME, File.class);
    }

    public static com.belbeno.nexpose.admin.AdministrationRepository getAdministrationRepository()
    {
        return getBean(com.belbeno.nexpose.admin.AdministrationRepository.class);
    }

    public static com.belbeno.nexpose.admin.AdministrationService getAdministrationService()
    {
        return getBean(com.belbeno.nexpose.admin.AdministrationService.class);
    }

    public static com.belbeno.nexpose.arf.ARFFileRepository getArfFileRepository()
    {
        return getBean(com.belbeno.nexpose.arf.ARFFileRepository.class);
    }

    public static com.belbeno.nex.domain.asset.group.AssetGroupRepository getAssetGroupRepository()
    {
        return getBean(com.belbeno.nex.domain.asset.group.AssetGroupRepository.class);
    }

    public static com.belbeno.nexpose.assetgroups.IAssetGroupService getAssetGroupService()
    {
        return getBean(com.belbeno.nexpose.assetgroups.IAssetGroupService.class);
    }

    public static com.belbeno.nexpose.assetgroups.AssetGroupUpdateManager getAssetGroupUpdateManager()
    {
        return getBean(com.belbeno.nexpose.assetgroups.AssetGroupUpdateManager.class);
    }

    public static com.belbeno.nexpose.assetmanager.AssetManagerCorrelationScanHook getAssetManagerCorrelationScanHook()
    {
        return getBean(com.belbeno.nexpose.assetmanager.AssetManagerCorrelationScanHook.class);
    }

    public static com.belbeno.nexpose.assets.AssetRepository getAssetRepository()
    {
        return getBean(com.belbeno.nexpose.assets.AssetRepository.class);
    }

    public static com.belbeno.nexpose.assets.AssetService getAssetService()
    {
        return getBean(com.belbeno.nexpose.assets.AssetService.class);
    }

    public static com.belbeno.nex.system.auth.AuthenticatorRepository getAuthenticatorRepository()
    {
        return getBean(com.belbeno.nex.system.auth.AuthenticatorRepository.class);
    }

    public static com.belbeno.nexpose.scap.cce.service.CCEService getCCEService()
    {
        return getBean(com.belbeno.nexpose.scap.cce.service.CCEService.class);
    }

    public static com.belbeno.nex.nsc.asset.cpe.CPEService getCPEService()
    {
        return getBean(com.belbeno.nex.nsc.asset.cpe.CPEService.class);
    }

    public static com.belbeno.nexpose.content.service.IContentServiceRegistry getContentServiceRegistry()
    {
        return getBean(com.belbeno.nexpose.content.service.IContentServiceRegistry.class);
    }

    public static com.belbeno.nexpose.diagnostics.DiagnosticsManager getDiagnosticsManager()
    {
        return getBean(com.belbeno.nexpose.diagnostics.DiagnosticsManager.class);
    }

    public static com.belbeno.nexpose.discovery.DiscoveryAssetService getDiscoveryAssetService()
    {
        return getBean(com.belbeno.nexpose.discovery.DiscoveryAssetService.class);
    }

    public static com.belbeno.nexpose.config.discovery.DiscoveryConfigRepository getDiscoveryConfigRepository()
    {
        return getBean(com.belbeno.nexpose.config.discovery.DiscoveryConfigRepository.class);
    }

    public static com.belbeno.nexpose.config.discovery.DiscoveryConfigService getDiscoveryConfigService()
    {
        return getBean(com.belbeno.nexpose.config.discovery.DiscoveryConfigService.class);
    }

    public static com.belbeno.nexpose.tenant.SiloService getLegacySiloService()
    {
        return getBean(com.belbeno.nexpose.tenant.SiloService.class);
    }

    public static org.springframework.context.MessageSource getMessageSource()
    {
        return getBean(org.springframework.context.MessageSource.class);
    }

    public static com.belbeno.nex.domain.asset.AssetRepository getNexAssetRepository()
    {
        return getBean(com.belbeno.nex.domain.asset.AssetRepository.class);
    }

    public static com.belbeno.nex.nsc.vulnerability.VulnerabilityService getNexVulnerabilityService()
    {
        return getBean(com.belbeno.nex.nsc.vulnerability.VulnerabilityService.class);
    }

    public static com.belbeno.nex.nsc.asset.os.OperatingSystemService getOperatingSystemService()
    {
        return getBean(com.belbeno.nex.nsc.asset.os.OperatingSystemService.class);
    }

    public static com.belbeno.nexpose.admin.PasswordPolicyService getPasswordPolicyService()
    {
        return getBean(com.belbeno.nexpose.admin.PasswordPolicyService.class);
    }

    public static com.belbeno.assessment.policy.PolicyFileSystem getPolicyFileSystem()
    {
        return getBean(com.belbeno.assessment.policy.PolicyFileSystem.class);
    }

    public static com.belbeno.nexpose.policy.PolicyRepository getPolicyRepository()
    {
        return getBean(com.belbeno.nexpose.policy.PolicyRepository.class);
    }

    public static com.belbeno.nexpose.policy.PolicyService getPolicyService()
    {
        return getBean(com.belbeno.nexpose.policy.PolicyService.class);
    }

    public static com.belbeno.nexpose.policy.PolicyStatisticsRepository getPolicyStatisticsRepository()
    {
        return getBean(com.belbeno.nexpose.policy.PolicyStatisticsRepository.class);
    }

    public static com.belbeno.nex.system.notification.ProductNotificationRepository getProductNotificationRepository()
    {
        return getBean(com.belbeno.nex.system.notification.ProductNotificationRepository.class);
    }

    public static com.belbeno.nexpose.report.ReportFontService getReportFontService()
    {
        return getBean(com.belbeno.nexpose.report.ReportFontService.class);
    }

    public static com.belbeno.nexpose.report.ReportGenerator getReportGenerator()
    {
        return getBean(com.belbeno.nexpose.report.ReportGenerator.class);
    }

    public static com.belbeno.nexpose.report.ReportRepository getReportRepository()
    {
        return getBean(com.belbeno.nexpose.report.ReportRepository.class);
    }

    public static com.belbeno.nexpose.report.ReportService getReportService()
    {
        return getBean(com.belbeno.nexpose.report.ReportService.class);
    }

    public static com.belbeno.nexpose.report.ReportTemplateRepository getReportTemplateRepository()
    {
        return getBean(com.belbeno.nexpose.report.ReportTemplateRepository.class);
    }

    public static com.belbeno.nexpose.report.ReportTemplateService getReportTemplateService()
    {
        return getBean(com.belbeno.nexpose.report.ReportTemplateService.class);
    }

    public static com.belbeno.nex.system.user.IRequestUserProvider getRequestUserProvider()
    {
        return getBean(com.belbeno.nex.system.user.IRequestUserProvider.class);
    }

    public static com.belbeno.nexpose.risk.RiskRepository getRiskRepository()
    {
        return getBean(com.belbeno.nexpose.risk.RiskRepository.class);
    }

    public static com.belbeno.nexpose.risk.RiskService getRiskService()
    {
        return getBean(com.belbeno.nexpose.risk.RiskService.class);
    }

    public static com.belbeno.nexpose.roles.RoleService getRoleService()
    {
        return getBean(com.belbeno.nexpose.roles.RoleService.class);
    }

    public static com.belbeno.nexpose.scan.ScanConfigRepository getScanConfigRepository()
    {
        return getBean(com.belbeno.nexpose.scan.ScanConfigRepository.class);
    }

    public static com.belbeno.nexpose.credentials.repo.ScanCredentialRepository getScanCredentialRepository()
    {
        return getBean(com.belbeno.nexpose.credentials.repo.ScanCredentialRepository.class);
    }

    public static com.belbeno.nexpose.scan.log.ScanDirectoryService getScanDirectoryService()
    {
        return getBean(com.belbeno.nexpose.scan.log.ScanDirectoryService.class);
    }

    public static com.belbeno.nexpose.engine.ScanEnginePoolRepository getScanEnginePoolRepository()
    {
        return getBean(com.belbeno.nexpose.engine.ScanEnginePoolRepository.class);
    }

    public static com.belbeno.nexpose.engine.ScanEngineRepository getScanEngineRepository()
    {
        return getBean(com.belbeno.nexpose.engine.ScanEngineRepository.class);
    }

    public static com.belbeno.nexpose.engine.ScanEngineService getScanEngineService()
    {
        return getBean(com.belbeno.nexpose.engine.ScanEngineService.class);
    }

    public static com.belbeno.nexpose.scan.ScanRepository getScanRepository()
    {
        return getBean(com.belbeno.nexpose.scan.ScanRepository.class);
    }

    public static com.belbeno.nexpose.scan.ScanTemplateRepository getScanTemplateRepository()
    {
        return getBean(com.belbeno.nexpose.scan.ScanTemplateRepository.class);
    }

    /**
     * @return the scan template service, or null outside the console (no application context), as in
     * the scan template importer run on its own.
     */
    public static com.belbeno.nexpose.scan.ScanTemplateService getScanTemplateService()
    {
        if (!SpringApplicationContextLocator.isApplicationContextAvailable())
            return null;
        return getBean(com.belbeno.nexpose.scan.ScanTemplateService.class);
    }

    public static com.belbeno.nexpose.scheduler.SchedulerJobRegistry getSchedulerJobRegistry()
    {
        return getBean(com.belbeno.nexpose.scheduler.SchedulerJobRegistry.class);
    }

    public static com.belbeno.nexpose.assets.SearchCriteriaDiscoveryRepository getSearchCriteriaRepository()
    {
        return getBean(com.belbeno.nexpose.assets.SearchCriteriaDiscoveryRepository.class);
    }

    public static com.belbeno.crypt.SecretDecryptor getSecretDecryptor()
    {
        return getBean(com.belbeno.crypt.SecretDecryptor.class);
    }

    public static com.belbeno.nexpose.tenant.ISiloConverter getSiloConverter()
    {
        return getBean(com.belbeno.nexpose.tenant.ISiloConverter.class);
    }

    public static com.belbeno.multitenant.silo.ISiloIDProvider getSiloIDProvider()
    {
        return getBean(com.belbeno.multitenant.silo.ISiloIDProvider.class);
    }

    public static com.belbeno.nexpose.tenant.SiloProfileService getSiloProfileService()
    {
        return getBean(com.belbeno.nexpose.tenant.SiloProfileService.class);
    }

    public static com.belbeno.nex.nsc.silo.SiloRepository getSiloRepository()
    {
        return getBean(com.belbeno.nex.nsc.silo.SiloRepository.class);
    }

    public static com.belbeno.nex.system.silo.SiloService getSiloService()
    {
        return getBean(com.belbeno.nex.system.silo.SiloService.class);
    }

    public static com.belbeno.nex.system.silo.SiloSettingService getSiloSettingService()
    {
        return getBean(com.belbeno.nex.system.silo.SiloSettingService.class);
    }

    public static com.belbeno.nexpose.site.SiteRepository getSiteRepository()
    {
        return getBean(com.belbeno.nexpose.site.SiteRepository.class);
    }

    public static com.belbeno.nexpose.site.SiteService getSiteService()
    {
        return getBean(com.belbeno.nexpose.site.SiteService.class);
    }

    public static com.belbeno.nexpose.statistics.StatisticsRepository getStatisticsRepository()
    {
        return getBean(com.belbeno.nexpose.statistics.StatisticsRepository.class);
    }

    public static com.belbeno.nex.domain.tag.TagRepository getTagRepository()
    {
        return getBean(com.belbeno.nex.domain.tag.TagRepository.class);
    }

    public static com.belbeno.nex.nsc.ticket.TicketRepository getTicketRepository()
    {
        return getBean(com.belbeno.nex.nsc.ticket.TicketRepository.class);
    }

    public static com.belbeno.nexpose.tickets.TicketService getTicketService()
    {
        return getBean(com.belbeno.nexpose.tickets.TicketService.class);
    }

    public static com.belbeno.nex.domain.privilege.UserPrivilegeRepository getUserPrivilegeRepository()
    {
        return getBean(com.belbeno.nex.domain.privilege.UserPrivilegeRepository.class);
    }

    public static com.belbeno.nex.nsc.user.UserRepository getUserRepository()
    {
        return getBean(com.belbeno.nex.nsc.user.UserRepository.class);
    }

    public static com.belbeno.nexpose.user.UserService getUserService()
    {
        return getBean(com.belbeno.nexpose.user.UserService.class);
    }

    public static com.belbeno.nexpose.vuln.VulnerabilityRepository getVulnerabilityRepository()
    {
        return getBean(com.belbeno.nexpose.vuln.VulnerabilityRepository.class);
    }

    public static com.belbeno.nexpose.vuln.VulnerabilityService getVulnerabilityService()
    {
        return getBean(com.belbeno.nexpose.vuln.VulnerabilityService.class);
    }
}
