package com.belbeno.nexpose.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belbeno.extension.ExtensionManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The descriptions of network services that reports and asset pages show: read from the ".svc"
 * files of the installed extensions, looked up by service name.
 */
class ServiceInfoManagerTest
{
    @TempDir
    File m_plugins;

    @Test
    void findsTheServiceFilesOfTheExtensions() throws Exception
    {
        File services = new File(m_plugins, "services");
        services.mkdirs();
        Files.write(new File(services, "Microsoft_SQL.svc").toPath(), ("<service name=\"Microsoft SQL\"><title>Microsoft SQL Server</title>"
            + "<description>Database server</description><WellKnownPorts><wellKnownPort port=\"1433\" proto=\"tcp\">default</wellKnownPort>"
            + "</WellKnownPorts><SecurityIssues><securityIssue title=\"Blank sa password\">Check it</securityIssue></SecurityIssues></service>")
            .getBytes("UTF-8"));

        ServiceInfoManager manager = ServiceInfoManager.getInstance(new ExtensionManager(m_plugins));
        ServiceInfo sql = manager.getServiceInfo("Microsoft SQL");
        assertEquals("Microsoft SQL Server", sql.getTitle());
        assertEquals("Database server", sql.getDescription());
        assertEquals(1433, sql.getWellKnownPorts().next().getPort());
        assertEquals("Blank sa password", sql.getSecurityIssues().next().getTitle());
        assertNull(manager.getServiceInfo("Telnet"));
    }
}
