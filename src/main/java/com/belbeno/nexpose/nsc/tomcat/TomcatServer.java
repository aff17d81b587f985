/*
 * Embeds a Tomcat server that serves one root web application from the console directory under the
 * given home directory, through a connector on the configured web server port. The constructor
 * only stores its inputs and registers a JVM shutdown hook. startServer builds the engine, host,
 * root context and connector through init, createRootContext and getConfiguredConnector, then
 * starts Tomcat. resetConfig swaps connectors on a server that is already running, and doWARDeploy
 * enables deploying on the WAR loader that init attaches when the feature set allows it. m_tomcat
 * is the shared state: it is created once under the object's lock and cleared under that same lock
 * by shutdown.
 */
package com.belbeno.nexpose.nsc.tomcat;

import com.belbeno.contracts.Contracts;
import com.belbeno.credential.CryptoModes;
import com.belbeno.credential.FIPSMode;
import com.belbeno.lang.Collections;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.container.tomcat.JSPCacheCleanupLifecycleListener;
import com.belbeno.nex.container.tomcat.connector.SessionManagingConnector;
import com.belbeno.nex.container.tomcat.session.ContainerManager;
import com.belbeno.nex.container.tomcat.session.NonTouchingSessionManager;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.nsc.NSCConfig;
import com.belbeno.nexpose.nsc.web.config.MVCConfig;
import com.belbeno.spring.security.session.HttpSessionEventsPublisher;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.util.StandardSessionIdGenerator;
import org.apache.catalina.valves.ErrorReportValve;
import org.apache.coyote.http11.Http11NioProtocol;
import org.apache.tomcat.JarScanType;
import org.apache.tomcat.util.descriptor.web.ErrorPage;
import org.apache.tomcat.util.descriptor.web.JspConfigDescriptorImpl;
import org.apache.tomcat.util.descriptor.web.JspPropertyGroup;
import org.apache.tomcat.util.descriptor.web.JspPropertyGroupDescriptorImpl;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.apache.tomcat.util.scan.StandardJarScanFilter;

/**
 * Class that is responsible for starting up and shutting down Tomcat.
 *
 */
public class TomcatServer
{
    /**
     * NEXPOSE_APP and NEXPOSE_DOC_ROOT are joined under the home directory to form the doc base
     * <home>/webapps/console.
     */
    private static final String NEXPOSE_APP = "webapps";
    private static final String NEXPOSE_DOC_ROOT = "console";
    /**
     * Used both as the host's name and as the engine's default host, so requests naming any other
     * host are served by this one.
     */
    private static final String NEXPOSE_HOST = "localhost";
    private static final String ENGINE_NAME = "HTTP-Web-Engine";

    /**
     * Null before init and again after shutdown, so a later startServer call builds a fresh
     * server.
     */
    private Tomcat m_tomcat;
    private NSCConfig m_nscConfig;
    private TomcatSSLServerInfo m_sslInfo;
    private FeatureSet m_featureSet;
    private File m_tomcatHome;
    /**
     * Stays null unless init ran, the feature set supports product deploys, and the loader was
     * constructed without an exception.
     */
    private LicensedWARLoader m_warLoader;

    public TomcatServer(File tomcatHome, NSCConfig nscConfig, TomcatSSLServerInfo sslInfo, FeatureSet featureSet)
    {
        m_tomcatHome = Contracts.nonNullValue(tomcatHome, "Tomcat home directory");
        m_nscConfig = Contracts.nonNullValue(nscConfig, "NSC configuration");
        m_sslInfo = Contracts.nonNullValue(sslInfo, "SSL server info");
        m_featureSet = Contracts.nonNullValue(featureSet, "feature set");

        // shut down gracefully
        Runtime.getRuntime().addShutdownHook(new Thread("Web Server Manager") {
            @Override
            public void run()
            {
                // When the server was never started or is already stopped, m_tomcat is null and
                // this call does nothing.
                shutdown();
            }
        });
    }

    /**
     * Stop the running tomcat server.
     */
    public void shutdown()
    {
        // take the instance under the lock, then stop it outside the lock
        Tomcat tomcat = null;
        synchronized(this)
        {
            tomcat = m_tomcat;
            if (tomcat != null)
            {
                m_tomcat = null;
            }
        }

        if (tomcat != null)
        {
            try
            {
                // stop must precede destroy to follow the Tomcat lifecycle order; if stop throws,
                // destroy is skipped and the error is only logged.
                tomcat.stop();
                tomcat.destroy();
            }
            catch (LifecycleException e)
            {
                LoggerConstants.DEFAULT_LOGGER.error("Problem shutting down Tomcat", e);
            }
            finally
            {
                tomcat = null;
            }
        }
    }

    /**
     * Start up Tomcat.
     *
     * @throws LifecycleException
     * @throws IOException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     */
    public void startServer() throws LifecycleException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException
    {
        // init returns false once m_tomcat exists, so a repeated call does not start the server a
        // second time.
        if (init())
        {
            m_tomcat.start();
        }
    }

    /**
     * Replace the connector on the configured web server port with a newly configured
     * one, then remove the connectors on any other port.
     * @throws CertificateException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws LifecycleException
     */
    public synchronized void resetConfig() throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
            IOException, LifecycleException
    {
        // The order keeps a connector bound throughout. Example: if the port moves from 3780 to
        // 443, the first step drops anything already on 443 and adds a new 443 connector, then the
        // second step removes the 3780 one. m_tomcat must already exist, because it is
        // dereferenced without a check.
        addNewConnector();
        removeOldConnectors(false);
    }

    /**
     * Give the deploy manager the thumbs up to deploy wars
     */
    public void doWARDeploy()
    {
        // Null also when doWARDeploy runs before startServer, so the call is then only logged.
        if (m_warLoader == null)
        {
            LoggerConstants.DEFAULT_LOGGER.debug("Licensed war loader was never initialized.");
        }
        else
        {
            m_warLoader.setAllowDeploying(true);
        }
    }

    /**
     * If Tomcat has already been initialized, return false. Otherwise, initialize the
     * Nexpose application.
     *
     * @return {@code true} if initialization was successful, {@code false} if
     * Tomcat was already initialized.
     * @throws CertificateException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     */
    private boolean init() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
    {
        synchronized(this)
        {
            // Checking and assigning inside the lock lets exactly one caller build the server; the
            // rest of the setup runs outside the lock.
            if (m_tomcat != null)
            {
                return false;
            }

            m_tomcat = new Tomcat();
        }

        m_tomcat.setBaseDir(m_tomcatHome.getAbsolutePath());
        // The same port is set again on the connector built below, which is the one actually
        // registered.
        m_tomcat.setPort(m_nscConfig.getWebServerPort());
        m_tomcat.enableNaming();

        // Host that applies the custom jar scan filter to its contexts.
        StandardHost host = new CustomJarScanHost();
        host.setName(NEXPOSE_HOST);
        host.setAutoDeploy(true);
        // Only the class name is passed; the host instantiates the valve, which suppresses
        // Tomcat's generated error report.
        host.setErrorReportValveClass(CustomErrorReportValve.class.getName());
        m_tomcat.setHost(host);

        // Configure the engine that contains the host
        Engine engine = m_tomcat.getEngine();
        engine.setName(ENGINE_NAME);
        engine.setDefaultHost(NEXPOSE_HOST);
        engine.addChild(host);

        // createRootContext reads the engine's parent class loader from m_tomcat, so it has to run
        // after the engine is configured.
        Context rootContext = createRootContext();
        m_tomcat.getHost().addChild(rootContext);

        Connector connector = getConfiguredConnector(m_nscConfig.getWebServerPort());

        // Register the connector with the service and with tomcat
        m_tomcat.getService().addConnector(connector);
        // The connector is added to the service and also made Tomcat's default connector, so start
        // uses this one.
        m_tomcat.setConnector(connector);

        // Initialize the WAR deployer on the host
        if (m_featureSet.supportsProductDeploys())
        {
            try
            {
                m_warLoader = new LicensedWARLoader();
                // The loader is attached as a host lifecycle listener, so it receives the host's
                // lifecycle events.
                m_tomcat.getHost().addLifecycleListener(m_warLoader);
            }
            catch(Exception e)
            {
                LoggerConstants.DEFAULT_LOGGER.error("There was a problem initializing the WAR loader", e);
            }
        }

        return true;
    }

    private Context createRootContext()
    {
        StandardContext rootContext = new StandardContext();

        // The config flag has the opposite sense: true turns the HttpOnly cookie attribute off,
        // and false turns it on.
        if (m_nscConfig.getHttpOnlyFlag())
        {
            /**
             * This is where the security console authentication
             *
             * cookie piece is turned off so that the httpOnly flag
             * is not set
             */
            rootContext.setUseHttpOnly(false);
        }
        else
        {
            rootContext.setUseHttpOnly(true);
        }

        ContainerManager sessionManager = new NonTouchingSessionManager("/data/session/info");
        // In FIPS 140-2 mode, session IDs draw their randomness from the FIPS provider's HMACDRBG
        // algorithm; otherwise the manager keeps its default source.
        if (FIPSMode.getCryptoMode() == CryptoModes.Mode.FIPS_140_2)
        {
            sessionManager.setSecureRandomProvider(CryptoModes.getFIPSJCEProvider().getName());
            sessionManager.setSecureRandomAlgorithm("HMACDRBG");
        }

        StandardSessionIdGenerator sessionIdGenerator = new StandardSessionIdGenerator();
        // Sets the amount of random data per session ID to 20 bytes, above Tomcat's default of 16.
        sessionIdGenerator.setSessionIdLength(20);
        sessionManager.setSessionIdGenerator(sessionIdGenerator);
        rootContext.setManager(sessionManager);

        // Each extension of each mapping is registered with that mapping's media type.
        for (MimeTypeMapping mapping : MimeTypeMapping.values())
        {
            for (String ext : mapping.getExtensions())
            {
                rootContext.addMimeMapping(ext, mapping.getMediaType());
            }
        }

        rootContext.setSessionCookieName("nexposeCCSessionID");
        // Tomcat reads this value in minutes.
        rootContext.setSessionTimeout(m_nscConfig.getSessionTimeout());
        rootContext.setSessionCookiePath("/");
        rootContext.setCrossContext(true);
        // Casual multipart parsing lets servlets read multipart parts without a multipart
        // configuration, and swallowing aborted uploads reads the rest of an oversized body rather
        // than closing the connection.
        rootContext.setAllowCasualMultipartParsing(true);
        rootContext.setSwallowAbortedUploads(true);
        // The 403, 404 and 500 responses all go to the same JSP.
        rootContext.addErrorPage(errorPage(HttpServletResponse.SC_FORBIDDEN, "/exceptionHandler.jsp"));
        rootContext.addErrorPage(errorPage(HttpServletResponse.SC_NOT_FOUND, "/exceptionHandler.jsp"));
        rootContext.addErrorPage(errorPage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "/exceptionHandler.jsp"));
        // Disable scripting in JSP pages.
        JspPropertyGroup jspProperties = new JspPropertyGroup();
        jspProperties.addUrlPattern("*.jsp");
        jspProperties.setScriptingInvalid("true");
        // One property group that turns off scripting for every .jsp URL, with an empty list of
        // tag library descriptors.
        rootContext.setJspConfigDescriptor(new JspConfigDescriptorImpl(Collections.listOf(new JspPropertyGroupDescriptorImpl(jspProperties)),
            java.util.Collections.emptyList()));

        // disable TRACE and other prohibited methods but enable the default methods that are in application use.
        rootContext.addConstraint(getSecurityConstraint());

        // Load the context xml from the parent class loader, if present.
        URL springCustomTomcatContextXML = m_tomcat.getEngine().getParentClassLoader().getResource("META-INF/context.xml");
        // getResource returns null when no context.xml is on that loader, and the context then
        // keeps its default config file, which is what gets logged.
        if (springCustomTomcatContextXML != null)
        {
            rootContext.setConfigFile(springCustomTomcatContextXML);
        }
        LoggerConstants.DEFAULT_LOGGER.info("Context loader config file is {}", rootContext.getConfigFile());

        rootContext.addLifecycleListener(new JSPCacheCleanupLifecycleListener(rootContext));

        rootContext.setName("root");
        rootContext.setDisplayName("root");
        // An empty path mounts this context at the server root.
        rootContext.setPath("");
        rootContext.setDocBase(new File(new File(m_tomcatHome, NEXPOSE_APP), NEXPOSE_DOC_ROOT).getAbsolutePath());
        rootContext.addLifecycleListener(new JavaContextConfig());
        rootContext.addApplicationListener(HttpSessionEventsPublisher.class.getName());
    
        return rootContext;
    }

    private void addNewConnector() throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
            IOException, LifecycleException
    {
        // Initialize the new connector.
        int connectorPort = m_nscConfig.getWebServerPort();

        // Any connector already on the target port is removed and destroyed first, so the new
        // connector does not collide with it.
        removeOldConnectors(true);

        Connector connector = getConfiguredConnector(connectorPort);

        // The port is updated on Tomcat as well, so it matches the connector.
        m_tomcat.setPort(connectorPort);
        m_tomcat.setConnector(connector);
        m_tomcat.getService().addConnector(connector);
    }

    private Connector getConfiguredConnector(int port) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
    {
        SessionManagingConnector connector;

        // In FIPS mode the connector is built without a protocol argument; otherwise the NIO
        // HTTP/1.1 protocol is named explicitly.
        if (FIPSMode.getCryptoMode() == CryptoModes.Mode.FIPS_140_2)
        {
            connector = new SessionManagingConnector(
                    MVCConfig.REST_API_ANT_PATHS);
        }
        else
        {
            connector = new SessionManagingConnector(Http11NioProtocol.class.getName(),
                MVCConfig.REST_API_ANT_PATHS);
        }
        connector.setURIEncoding("UTF-8");
        connector.setPort(port);
        // Integer.MAX_VALUE removes any practical cap on form post bodies and on the post data
        // buffered during authentication.
        connector.setMaxPostSize(Integer.MAX_VALUE);
        connector.setMaxSavePostSize(Integer.MAX_VALUE);
        // SSL settings are applied after the port and size limits, as the last step.
        m_sslInfo.configureConnector(connector);

        return connector;
    }

    /**
     * remove selects which side of the port match is dropped. Example: with the config port 443
     * and connectors on 443 and 3780, true removes the 443 one and false removes the 3780 one. A
     * failure for one connector is logged and the loop continues with the rest.
     */
    private void removeOldConnectors(boolean remove)
    {
        // Remove the connectors on the configured port if remove is set,
        // otherwise those on any other port.
        for (Connector testConnector: m_tomcat.getService().findConnectors())
        {
            // The port is read from the config on every iteration, so the current configured value
            // decides each match.
            int port = m_nscConfig.getWebServerPort();
            int connectorPort = testConnector.getPort();
            if (remove ? (connectorPort == port) : (connectorPort != port))
            {
                try
                {
                    m_tomcat.getService().removeConnector(testConnector);
                    testConnector.destroy();
                }
                catch (Exception ex)
                {
                    LoggerConstants.DEFAULT_LOGGER.error("Unable to stop and remove old web connector", ex);
                }
            }
        }
    }

    private ErrorPage errorPage(int errorCode, String location)
    {
        ErrorPage errorPage = new ErrorPage();
        errorPage.setErrorCode(errorCode);
        errorPage.setLocation(location);
        return errorPage;
    }

    /**
     * Enable all HTTP methods except TRACE, CONNECT, and DEBUG
     */
    private SecurityConstraint getSecurityConstraint()
    {
        // The first collection lists three methods by name.
        SecurityCollection securityCollectionProhib = new SecurityCollection();
        securityCollectionProhib.setName("prohibited methods");
        securityCollectionProhib.addMethod("TRACE");
        securityCollectionProhib.addMethod("CONNECT");
        securityCollectionProhib.addMethod("DEBUG");

        // Omitted methods turn this collection into one that covers every HTTP method except the
        // six listed.
        SecurityCollection securityCollection = new SecurityCollection();
        securityCollection.setName("allowed methods");
        securityCollection.addOmittedMethod("OPTIONS");
        securityCollection.addOmittedMethod("GET");
        securityCollection.addOmittedMethod("HEAD");
        securityCollection.addOmittedMethod("PUT");
        securityCollection.addOmittedMethod("POST");
        securityCollection.addOmittedMethod("DELETE");

        // Both collections go into a single constraint, which the root context adds.
        SecurityConstraint securityConstraint = new SecurityConstraint();
        securityConstraint.addCollection(securityCollectionProhib);
        securityConstraint.addCollection(securityCollection);

        return securityConstraint;
    }


    public static class CustomErrorReportValve extends ErrorReportValve
    {
        /**
         * An empty body means the valve writes no error report, so error responses carry only what
         * the application or the mapped error pages produce.
         */
        @Override
        protected void report(Request request, Response response, Throwable t)
        {
            // No-op: suppresses Tomcat's default error report
        }
    }

    private class CustomJarScanHost extends StandardHost
    {

        private StandardJarScanFilter jarScanFilter = new StandardJarScanFilter() {
            @Override
            public boolean check(JarScanType jarScanType, String jarName)
            {
                // An empty jar name is rejected outright; any other name goes through the standard
                // filter's rules.
                if("".equals(jarName)) { //this is a directory on the classpath- no JARs to scan
                    return false;
                }

                return super.check(jarScanType, jarName);
            }
        };

        @Override
        public void addChild(Container child)
        {
            // The filter is set when the context is added and set again after it initializes, so
            // the scanner the context holds once initialized also uses this filter.
            if(child instanceof Context) {
                ((Context) child).getJarScanner().setJarScanFilter(jarScanFilter);

                child.addLifecycleListener(new LifecycleListener() {
                    @Override
                    public void lifecycleEvent(LifecycleEvent event)
                    {
                        if(event.getType().equals("after_init")
                                && (event.getSource() instanceof Context)) {
                            ((Context) event.getSource()).getJarScanner().setJarScanFilter(jarScanFilter);
                        }
                    }
                });
            }
           // The parent's addChild is called last, so the filter and the listener are already in
           // place when the child is registered.
           super.addChild(child);
        }
    }
}
