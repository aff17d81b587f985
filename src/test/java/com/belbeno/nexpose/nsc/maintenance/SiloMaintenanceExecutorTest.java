package com.belbeno.nexpose.nsc.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.SiloTask;
import com.belbeno.nex.nsc.silo.SiloSummary;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.legacy.SpringApplicationContextLocator;
import com.belbeno.nexpose.license.LicenseManager;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.NSCConfig;
import com.belbeno.nexpose.nsc.license.NSCLicenseManager;
import com.belbeno.nexpose.tenant.SiloService;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Maintenance work run once for each silo of a console without a multi-tenant licence: its default silo.
 */
class SiloMaintenanceExecutorTest
{
    @Test
    void runsTheWorkInTheDefaultSilo(@TempDir Path licenseDir) throws Exception
    {
        FeatureSet.getFeatureSet(new NSCLicenseManager(new LicenseManager("SN-1", licenseDir.toFile())));
        Field config = NSC.class.getDeclaredField("ms_config");
        config.setAccessible(true);
        config.set(null, new NSCConfig("maintenance-test"));
        GenericApplicationContext context = new GenericApplicationContext();
        context.getBeanFactory().registerSingleton("siloService", new SiloService()
        {
            @Override
            public List<SiloSummary> getSiloSummaries()
            {
                return List.of(new SiloSummary(SiloID.DEFAULT_SILO_ID, "default", null, null, -1, -1, 0, 0, -1));
            }
        });
        context.refresh();
        SpringApplicationContextLocator.setApplicationContext(context);
        try
        {
            List<SiloID> silos = new ArrayList<>();
            for (Future<SiloID> done : assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> new SiloMaintenanceExecutor<SiloID>("test").executeForEachSilo(SiloTask::getCurrentSiloID)))
                silos.add(done.get());
            assertEquals(List.of(SiloID.DEFAULT_SILO_ID), silos);
        }
        finally
        {
            SpringApplicationContextLocator.setApplicationContext(null);
            context.close();
            config.set(null, null);
        }
    }
}
