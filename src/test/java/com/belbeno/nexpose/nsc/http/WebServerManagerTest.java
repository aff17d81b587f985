package com.belbeno.nexpose.nsc.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.license.LicenseManager;
import com.belbeno.nexpose.nsc.http.tags.BasicTagLibraryContainer;
import com.belbeno.nexpose.nsc.http.tags.TagException;
import com.belbeno.nexpose.nsc.http.tags.handlers.BackupRestoreTaskHandler;
import com.belbeno.nexpose.nsc.license.NSCLicenseManager;
import com.belbeno.nexpose.nsc.web.filter.StartingRedirectionFilter;
import com.belbeno.nexpose.oem.OEMConfig;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console's web server set up from its httpd.xml: the pages, the tag libraries and the scripts
 * that tell the pages the product's branding and its licensed features; until it accepts logins,
 * every page but help leads to the start page.
 */
class WebServerManagerTest
{
    @TempDir
    Path m_root;

    @AfterEach
    void forgetLibraries()
    {
        BasicTagLibraryContainer.getInstance().shutDown();
    }

    private File config(String taglib) throws Exception
    {
        Path conf = Files.createDirectories(m_root.resolve("conf"));
        Files.createDirectories(m_root.resolve("webapps/console/scripts"));
        Files.write(conf.resolve("httpd-errors.properties"), "404=Not found\n".getBytes(StandardCharsets.UTF_8));
        Files.write(conf.resolve("taglibs.xml"), ("<taglibs><taglib prefix=\"console\" handler=\"" + taglib + "\"/></taglibs>")
            .getBytes(StandardCharsets.UTF_8));
        // the shipped httpd.xml, with its relative paths made absolute
        String httpd = new String(Files.readAllBytes(new File("install/nsc/conf/httpd.xml").toPath()), StandardCharsets.UTF_8)
            .replace("serverRoot=\".\"", "serverRoot=\"" + m_root + "\"")
            .replace("docRoot=\"webapps/console\"", "docRoot=\"" + m_root.resolve("webapps/console") + "\"");
        Files.write(conf.resolve("httpd.xml"), httpd.getBytes(StandardCharsets.UTF_8));
        return conf.resolve("httpd.xml").toFile();
    }

    @Test
    void configuresPagesLibrariesAndTheScriptsOfAnUnlicensedConsole() throws Exception
    {
        File licenses = Files.createDirectories(m_root.resolve("licenses")).toFile();
        FeatureSet unlicensed = FeatureSet.getFeatureSet(new NSCLicenseManager(new LicenseManager("SN-1", licenses)));
        WebServerManager manager = new WebServerManager(config("com.belbeno.nexpose.nsc.http.tags.handlers.ConsoleHandler"),
            new OEMConfig("unlicensed"), unlicensed);

        assertEquals(3780, manager.getWebServerPort());
        assertEquals(m_root.resolve("webapps/console").toFile(), manager.getDocumentRoot());
        assertEquals("/index.html", manager.getDefaultLoginPage());
        assertEquals(4, manager.getLoginLockoutLimit());
        assertFalse(manager.isAcceptingLogins());
        assertTrue(BasicTagLibraryContainer.getInstance().getLibrary("console") != null);

        String features = new String(Files.readAllBytes(m_root.resolve("webapps/console/scripts/nexpose-features.js")), StandardCharsets.UTF_8);
        assertTrue(features.contains("this.supportsAPI=false;"), features);
        assertTrue(features.contains("this.supportsScanEngines=false;"), features);
        assertTrue(features.contains("this.supportsMultiTenant=false;"), features);
        assertTrue(Files.size(m_root.resolve("webapps/console/scripts/nexpose-skin.js")) > 0);

        // a console that is still starting sends every page but help to its start page
        StartingRedirectionFilter filter = new StartingRedirectionFilter(manager);
        assertEquals("302 /start.html", get(filter, "/site/listing.jsp"));
        assertEquals("passed", get(filter, "/start.html"));
        assertEquals("passed", get(filter, "/help/index.html"));
    }

    @Test
    void refusesAConfigurationWithAMissingHandler() throws Exception
    {
        File httpd = config("com.belbeno.nexpose.nsc.http.tags.handlers.NoSuchHandler");
        assertThrows(TagException.class, () -> new WebServerManager(httpd, new OEMConfig("unlicensed"), FeatureSet.getFeatureSet()));
        Files.delete(m_root.resolve("conf/taglibs.xml"));
        assertThrows(IllegalArgumentException.class, () -> new WebServerManager(httpd, new OEMConfig("unlicensed"), FeatureSet.getFeatureSet()));
    }

    @Test
    void loadsTheShippedTagLibrariesWithTheirSingletonHandlers() throws Exception
    {
        File httpd = config("com.belbeno.nexpose.nsc.http.tags.handlers.ConsoleHandler");
        // the shipped libraries of the maintenance tasks, whose handlers are singletons
        List<String> taglibs = new ArrayList<>();
        for (String line : Files.readAllLines(new File("install/nsc/conf/taglibs.xml").toPath()))
            if (!line.contains("<taglib ") || line.contains("TaskHandler"))
                taglibs.add(line);
        Files.write(m_root.resolve("conf/taglibs.xml"), taglibs);
        new WebServerManager(httpd, new OEMConfig("unlicensed"), FeatureSet.getFeatureSet());
        assertSame(BackupRestoreTaskHandler.getInstance(), BasicTagLibraryContainer.getInstance().getLibrary("backup").lookup("status"));
    }

    private String get(StartingRedirectionFilter filter, String uri) throws Exception
    {
        List<String> answer = new ArrayList<>();
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                switch (method.getName())
                {
                    case "getRequestURI":
                        return uri;
                    case "getAttribute":
                        return null;
                    case "getDispatcherType":
                        return javax.servlet.DispatcherType.REQUEST;
                    default:
                        return null;
                }
            });
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                if (method.getName().equals("setStatus"))
                    answer.add(0, String.valueOf(args[0]));
                else if (method.getName().equals("addHeader"))
                    answer.add((String) args[1]);
                return null;
            });
        FilterChain chain = (req, rsp) -> answer.add("passed");
        filter.doFilter(request, response, chain);
        return String.join(" ", answer);
    }
}
