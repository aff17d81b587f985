package com.belbeno.nexpose.nsc.web.config;

import com.google.common.eventbus.EventBus;
import com.belbeno.assessment.policy.PolicyFileSystem;
import com.belbeno.assessment.policy.importer.PolicyBenchmarkImporter;
import com.belbeno.crypt.SecretDecryptor;
import com.belbeno.crypt.SecretEncryptor;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.SiloTask;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.license.NexposeLicenseManager;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.NSCConfig;
import com.belbeno.nexpose.nsc.NSEManager;
import com.belbeno.nexpose.nsc.console.IConsoleCommandExecutor;
import com.belbeno.nexpose.nsc.http.WebServerManager;
import com.belbeno.nexpose.nsc.maintenance.MaintenanceManager;
import com.belbeno.nexpose.nsc.scan.ScanEventMonitor;
import com.belbeno.nexpose.policy.service.PolicyCheckSourceService;
import com.belbeno.nexpose.policy.service.PolicyService;
import com.belbeno.nexpose.risk.RiskFileSystem;
import com.belbeno.nexpose.risk.RiskModel;
import com.belbeno.nexpose.scan.IScanLifecycleService;
import com.belbeno.scheduler.Scheduler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportResource;
import org.springframework.jdbc.datasource.AbstractDataSource;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The console's application context: the paths, threads, validation and messages, the objects
 * that NSC made at start (configuration, keys, licence, scan, maintenance and web managers), the
 * data source, and the services and repositories of application-context.xml that use them. The
 * services' {@code @Transactional} methods run in transactions of its transaction manager.
 */
@Configuration
@Import({ PathConfig.class, ThreadConfig.class, ValidationConfig.class, LocalizationConfig.class })
@ImportResource("classpath:com/belbeno/nexpose/nsc/web/config/application-context.xml")
@EnableTransactionManagement(proxyTargetClass = true)
public class ApplicationConfig
{
    @Bean(name = { "nscConfig", "NSCConfig" })
    public NSCConfig nscConfig()
    {
        return NSC.getConfig();
    }

    @Bean
    public MaintenanceManager maintenanceManager()
    {
        return NSC.getMaintenanceManager();
    }

    @Bean
    public WebServerManager virtualHost()
    {
        return NSC.getWebManager();
    }

    @Bean(name = { "serverCertificate", "certificate" })
    public X509Certificate serverCertificate()
    {
        return NSC.getServerCertificate();
    }

    @Bean
    public SecretDecryptor secretDecryptor()
    {
        return NSC.getSecretDecryptor();
    }

    @Bean
    public SecretEncryptor secretEncryptor()
    {
        return NSC.getSecretEncryptor();
    }

    @Bean(name = { "licenseManager", "nexposeLicenseManager" })
    public NexposeLicenseManager licenseManager()
    {
        return NSC.getLicenseManager();
    }

    @Bean
    public NSEManager engineManager()
    {
        return NSC.getScanManager();
    }

    @Bean
    public IScanLifecycleService scanLifecycleService()
    {
        return NSC.getScanLifecycleService();
    }

    @Bean
    public Scheduler scheduler()
    {
        return NSC.getScheduler();
    }

    /**
     * The directory of the scan results, named for NexsharedAvoidUsingMeBeanProvider.
     */
    @Bean(name = NexsharedAvoidUsingMeBeanProvider.SCANS_DIRECTORY_BEAN_NAME)
    public File scansDirectory()
    {
        return NSC.getScanManager().getScanResultsDir();
    }

    /**
     * The console database, through the administrative pool seeded with the silo of the running
     * task or request.
     */
    @Bean
    public DataSource dataSource(@Qualifier("siloIDProvider") final ISiloIDProvider siloIDProvider)
    {
        return new AbstractDataSource()
        {
            @Override
            public Connection getConnection()
                    throws SQLException
            {
                return DBManager.getAdminDataSource(getSiloID()).getConnection();
            }

            @Override
            public Connection getConnection(String username, String password)
                    throws SQLException
            {
                return DBManager.getAdminDataSource(getSiloID()).getConnection(username, password);
            }

            private SiloID getSiloID()
            {
                SiloID taskSiloID = SiloTask.getCurrentSiloID();

                return taskSiloID != null ? taskSiloID : siloIDProvider.getID();
            }
        };
    }

    @Bean
    public EventBus eventBus()
    {
        return NSC.getEventBus();
    }

    @Bean
    public IContentServiceRegistry contentServiceRegistry()
    {
        return NSC.getContentServiceRegistry();
    }

    @Bean
    public ScanEventMonitor scanEventMonitor(@Qualifier("scheduledExecutor") ScheduledExecutorService scheduledExecutor)
    {
        return new ScanEventMonitor((ScheduledThreadPoolExecutor) scheduledExecutor);
    }

    /**
     * Runs the console commands of the administration API through the console's command handler.
     */
    @Bean
    public IConsoleCommandExecutor consoleCommandExecutor()
    {
        return NSC::executeConsoleCommand;
    }

    /**
     * The directory of the policy content (benchmarks, OVAL checks, CCE files): plugins/policy
     * under the product root, beside the other content of plugins.
     */
    @Bean
    public File policyDirectory(@Qualifier(PathConfig.PRODUCT_ROOT_DIRECTORY_BEAN_NAME) File productRootDirectory)
    {
        return new File(new File(productRootDirectory, "plugins"), "policy");
    }

    /**
     * The policy content's file system, handed to the policy services that read it statically.
     */
    @Bean
    public PolicyFileSystem policyFileSystem(@Qualifier("policyDirectory") File policyDirectory) throws IOException
    {
        PolicyFileSystem policyFileSystem = new PolicyFileSystem(policyDirectory);
        PolicyService.init(policyFileSystem);
        PolicyCheckSourceService.init(policyFileSystem.getPolicyOvalFilesystem());
        return policyFileSystem;
    }

    /**
     * The risk models: the built-in ones of shared/riskStrategies/builtin, and the custom ones, global and of
     * each silo, under shared/riskStrategies/custom.
     */
    @Bean
    public RiskFileSystem riskFileSystem(@Qualifier(PathConfig.PRODUCT_ROOT_DIRECTORY_BEAN_NAME) File productRootDirectory,
        @Qualifier("siloIDProvider") ISiloIDProvider siloIDProvider) throws Exception
    {
        Path riskDirectory = new File(new File(productRootDirectory, "shared"), "riskStrategies").toPath();
        Files.createDirectories(riskDirectory.resolve("custom"));
        RiskFileSystem riskFileSystem = new RiskFileSystem(riskDirectory, Collections.singletonList("xml"),
            Collections.singletonMap(RiskModel.class, "xml"));
        riskFileSystem.setSiloIDProvider(siloIDProvider);
        return riskFileSystem;
    }

    @Bean
    public PolicyBenchmarkImporter policyBenchmarkImporter(@Qualifier("siloIDProvider") ISiloIDProvider siloIDProvider)
    {
        return new PolicyBenchmarkImporter(siloIDProvider);
    }
}
