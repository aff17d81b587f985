/*
 * Runs administrative diagnostic actions for the console's web screens. Each public tag_ method is
 * one action: it reads servlet parameters or an XML body and writes an XML, HTML or script
 * fragment straight to the response writer. Support packages come from createSupportPackage, which
 * builds either the console's own package or an engine's package rewritten by appendEngineInfo.
 * tag_sendSupport encrypts and uploads that package, while tag_saveLogs only reports its path.
 * tag_processServerDiagnostics runs the chosen tests and hands each result set to exportDiagXML,
 * passing the current category through the request context.
 */
package com.belbeno.nexpose.nsc.http.tags.handlers;

import com.belbeno.auth.ChainableCredentials;
import com.belbeno.auth.IChainableCredentials;
import com.belbeno.auth.ICredentials;
import com.belbeno.auth.UserCredentials;
import com.belbeno.doc.HTMLDocumentExporter;
import com.belbeno.doc.PlainTextExporter;
import com.belbeno.io.IOTools;
import com.belbeno.io.StringBufferWriter;
import com.belbeno.io.files.Files;
import com.belbeno.jess.credentials.ServiceCategory;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.IAddress;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.net.NetUtils;
import com.belbeno.net.NetworkNode;
import com.belbeno.net.ParsedURL;
import com.belbeno.net.SessionEndpoint;
import com.belbeno.net.http.HTTPException;
import com.belbeno.net.snmp.SNMPv3AuthenticationType;
import com.belbeno.net.snmp.SNMPv3PrivacyType;
import com.belbeno.net.snmp.SNMPv3UserCredentials;
import com.belbeno.net.ssh.SSHPublicKeyCredentials;
import com.belbeno.net.ssh.SSHUtils;
import com.belbeno.nex.cmd.CommandExecutionException;
import com.belbeno.nex.cmd.NoSuchCommandException;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.console.SendSupportCommand;
import com.belbeno.nexpose.datastore.IDataStoreContext;
import com.belbeno.nexpose.diagnostics.Diagnostics;
import com.belbeno.nexpose.diagnostics.DiagnosticsException;
import com.belbeno.nexpose.diagnostics.DiagnosticsManager;
import com.belbeno.nexpose.diagnostics.DiagnosticsResults;
import com.belbeno.nexpose.diagnostics.IDiagTestResult;
import com.belbeno.nexpose.engine.EngineNotFoundException;
import com.belbeno.nexpose.engine.IEngineInfoService;
import com.belbeno.nexpose.engine.NotAnEngineException;
import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.engine.ScanEnginePool;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.NSCSupport;
import com.belbeno.nexpose.nsc.NSEScanManager;
import com.belbeno.nexpose.nsc.http.RequestHandlerContext;
import com.belbeno.nexpose.nsc.http.tags.BaseTagHandler;
import com.belbeno.nexpose.nsc.http.tags.Tag;
import com.belbeno.nexpose.nsc.http.tags.TagException;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.nexpose.scan.IEngineCredentialValidator;
import com.belbeno.nexpose.scan.IScanManager;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.support.ClosedSupportPackage;
import com.belbeno.support.HTTPTransport;
import com.belbeno.support.ISupportPackage;
import com.belbeno.support.ISupportTransportListener;
import com.belbeno.support.Support;
import com.belbeno.support.SupportProxyConfig;
import com.belbeno.util.StringUtils;
import com.belbeno.xml.XmlDocumentBuilder;
import com.belbeno.xml.XmlTreeWalker;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.InetAddress;
import java.security.KeyPair;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This class serves to handle various action calls for various NSC screens.
 */
@Deprecated
public class DiagHandler extends BaseTagHandler
{
    /**
     * Packages support logs and sends them to support.
     *
     * @param tag The tag.
     * @param request The HTTP req.
     * @param response The HTTP resp.
     * @throws TagException
     */
    public void tag_sendSupport(Tag tag, HttpServletRequest request, final HttpServletResponse response) throws TagException, IOException {
        // Reads the silo from the session, outside the try block. A null value is not checked here
        // and is passed on to createSupportPackage as it is.
        SiloID siloID = (SiloID)request.getSession().getAttribute("nexpose.silo.id");

        // The writer is final because the anonymous listener below writes the success reply into
        // it when the transport reports that it has finished.
        final PrintWriter writer = response.getWriter();
        response.setContentType("text/xml");

        try {
            OEMConfig oemConfig = NSC.getOEMConfig();

            // Non-admins get an XML error naming the product, with the message escaped for XML
            // first. Nothing is packaged or sent.
            if (!isNexposeAdmin()) {
                sendXmlError("SendSupport", response, XmlTreeWalker.convertToXmlEntities(
                        MessageFormat.format(getMessage("DiagHandler.notAuthMsg", null), oemConfig.getProductName())));
                return;
            }

            ParsedURL url = oemConfig.getSupportLogURL();
            SupportProxyConfig feedbackSupportProxyConfig = NSC.getConfig().getSupportConfig();

            // The transport is given the support proxy settings, a new ParsedURL rebuilt from
            // url.hostAndPath() rather than the configured URL object itself, and the secret
            // decryptor.
            HTTPTransport transport = new HTTPTransport(feedbackSupportProxyConfig,
                                                        new ParsedURL(url.hostAndPath()),
                                                        NexsharedAvoidUsingMeBeanProvider.getSecretDecryptor());

            // Progress and log callbacks only go to the log. onFinish is the only place that
            // writes the outcome to the client, so the success reply depends on the transport
            // calling it.
            ISupportTransportListener listener = new ISupportTransportListener()
            {
                public void onStart() { }

                public void sendProgress(int progress)
                {
                    LoggerConstants.DEFAULT_LOGGER.info("Sending support logs: " + progress + "% complete...");
                }

                public void onFinish(boolean success, String info)
                {
                    LoggerConstants.DEFAULT_LOGGER.info(info);

                    // On success the info text is escaped and wrapped in a SendSupport element
                    // with success="1". Write failures are dropped because onFinish declares no
                    // checked exceptions it could pass an IOException through.
                    if ( success ) {
                        try {
                            ((Writer)writer).write("<SendSupport success=\"1\">");
                            ((Writer)writer).write(XmlTreeWalker.convertToXmlEntities(info));
                            ((Writer)writer).write("</SendSupport>\n");
                        } catch (IOException ignored) {
                        }
                    } else {
                        // A failed transfer reuses sendXmlError with the info text. Its
                        // IOException is dropped for the same reason.
                        try {
                            sendXmlError("SendSupport", response, info);
                        } catch (IOException ignored) {
                        }
                    }
                }

                public void log(String message)
                {
                    LoggerConstants.DEFAULT_LOGGER.info(message);
                }
            };

            // Order matters here. The package is built and closed first, then encrypted, which
            // replaces pkg with the encrypted package, and only that one is sent. The two log
            // lines therefore name the plain file and then the encrypted file.
            ISupportPackage pkg = createSupportPackage(request, siloID);
            LoggerConstants.DEFAULT_LOGGER.info("Encrypting {}.", pkg.getPackageFile());
            pkg = SendSupportCommand.encryptSupportPackage(pkg, NSC.getOEMConfig());
            LoggerConstants.DEFAULT_LOGGER.info("Sending file {}.", pkg.getPackageFile());
            transport.send(pkg, listener);
        } catch (Throwable t) {
            // Any throwable from building, encrypting or sending becomes a SendSupport error. The
            // error combines the localized text with the throwable's message, which prints as
            // "null" when the throwable has none.
            LoggerConstants.DEFAULT_LOGGER.error("Error while processing Send Support.", t);
            sendXmlError("SendSupport", response, getMessage("DiagHandler.errorSendingLogs", null) + " " + t.getMessage());
        }
    }

    /**
     * Package support logs for end user and saves them to local disk
     *
     * @param tag The tag.
     * @param request The HTTP req.
     * @param response The HTTP resp.
     * @throws TagException
     */
    public void tag_saveLogs(Tag tag, HttpServletRequest request, HttpServletResponse response) throws TagException,
            IOException
    {
        SiloID siloID = (SiloID)request.getSession().getAttribute("nexpose.silo.id");
        getSession(request);
        Writer writer = response.getWriter();
        response.setContentType("text/xml");

        try {
            OEMConfig oemConfig = NSC.getOEMConfig();

            // Same admin check as tag_sendSupport, but here the product-name message goes to
            // sendXmlError without XML escaping.
            if (!isNexposeAdmin()) {
                sendXmlError("SaveLogs", response, MessageFormat.format(getMessage("DiagHandler.notAuthMsg", null), oemConfig.getProductName()));
                return;
            }

            LoggerConstants.DEFAULT_LOGGER.info("Saving support logs.");

            // Builds the package without encrypting or uploading it. The reply carries only the
            // absolute path of the package file on the console host.
            ISupportPackage pkg = createSupportPackage(request, siloID);

            // A failure while writing the success reply is only logged, so the outer catch never
            // adds a second, error reply.
            try {
                writer.write("<SaveLogs success=\"1\">");
                writer.write(pkg.getPackageFile().getAbsolutePath());
                writer.write("</SaveLogs>");
            } catch (IOException e) {
                LoggerConstants.DEFAULT_LOGGER.error("Error while writing to the response.", e);
            }
        } catch (Throwable t) {
            LoggerConstants.DEFAULT_LOGGER.error("Error while processing Save Logs.", t);
            // The error text uses t.toString(), so the exception class name appears before its
            // message.
            sendXmlError("SaveLogs", response, getMessage("DiagHandler.errorSavingLogs", null) + " " + t.toString());
        }
    }

    /**
     * This handler executes a console command.
     *
     * @param tag
     * @param request
     * @param response
     * @throws TagException
     * @throws java.io.IOException
     */
    public void tag_consoleExec(Tag tag, HttpServletRequest request, HttpServletResponse response)
        throws TagException, IOException
    {
        HttpSession session = getSession(request);
        Writer writer = response.getWriter();

        // Running a command needs both admin rights and a session in the default silo. A missing
        // silo attribute counts as not root.
        boolean isAdmin = isNexposeAdmin();
        boolean isRoot = false;
        SiloID siloID  = (SiloID)session.getAttribute("nexpose.silo.id");
        if(siloID != null && siloID.isDefaultSiloID()){
            isRoot = true;
        }

        try {
            if ( !isAdmin || !isRoot) {
                // Callers without both rights get a 404 with a generic text instead of a
                // permission error, as if the page did not exist.
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "The requested page is not available.");
                return;
            }
            // A request without a command parameter gets an empty response and runs nothing.
            if (!hasParameter(request, "command")) {
                return;
            }

            String command = request.getParameter("command");

            String output;

            try
            {
                // The command output is escaped inside a pre block, which keeps its line breaks,
                // and the full output is also written to the log.
                output = NSC.executeConsoleCommand(command);

                writer.write("<pre>");
                writeEscaped(writer, output);
                writer.write("</pre>");

                LoggerConstants.DEFAULT_LOGGER.info(output);
            }
            catch (NoSuchCommandException e)
            {
                // An unknown command shows the localized error and the exception's message in an
                // errorAlert div.
                writer.write("<div class=\"errorAlert\">");
                writeEscaped(writer, getMessage("DiagHandler.errorExecCmd", null));
                writer.write(" ");
                writeEscaped(writer, e.getMessage());
                writer.write("</div>");
            }
            catch (CommandExecutionException e)
            {
                // For an execution failure, the cause's toString is shown, giving its class and
                // message, rather than the wrapper's own message.
                writer.write("<div class=\"errorAlert\">");
                writeEscaped(writer, getMessage("DiagHandler.errorExecCmd", null));
                writer.write(" ");
                writeEscaped(writer, e.getCause().toString());
                writer.write("</div>");
            }
        } catch (Exception e) {
            // Any other exception is logged and shown in a warnAlert div rather than an errorAlert
            // div, so the client can tell it apart from a command failure.
            LoggerConstants.DEFAULT_LOGGER.error("Error while processing console command.", e);
            writer.write("<div class=\"warnAlert\">");
            writeEscaped(writer, getMessage("DiagHandler.errorExecCmd", null));
            writer.write(" ");
            writeEscaped(writer, e.toString());
            writer.write("</div>");
        }

    }

    /**
     * This handler renders client-side javascript telling whether diagnostics logging is enabled.
     *
     * @param tag
     * @param request
     * @param response
     * @throws TagException
     * @throws java.io.IOException
     */
    public void tag_logging(Tag tag, HttpServletRequest request, HttpServletResponse response)
            throws TagException, IOException
    {
        Writer writer = response.getWriter();

        // The flag is written as a script literal that the page reads from
        // document.nxp.diagLogging. For example, enabled diagnostics produce
        // "document.nxp.diagLogging = true;".
        boolean enablediags = NSC.areDiagnosticsEnabled();
        writer.write("<script type=\"text/javascript\">document.nxp.diagLogging = ");
        writer.write(enablediags ? "true" : "false");
        writer.write(";</script>");
    }

    /**
     * Executes various diagnostic tests.
     *
     * @param tag The tag.
     * @param request The HTTP req.
     * @param response The HTTP resp.
     * @throws TagException
     * @throws java.io.IOException
     */
    public void tag_processServerDiagnostics(Tag tag, HttpServletRequest request, HttpServletResponse response)
            throws TagException, IOException, SAXException
    {
        // Only POST is accepted. The body must be an XML document whose DiagTest elements name the
        // tests to run.
        requirePostMethod(request);
        HttpSession session = getSession(request);
        Writer writer = response.getWriter();
        response.setContentType("text/xml");

        RequestHandlerContext ctx = newContext(request, response);

        // The DynTable start and its four-column metadata are written before the admin check. The
        // Status and Result columns carry decorator names for the client to apply to the status
        // letter and the HTML result.
        writer.write("<DynTable>");

        writer.write("<MetaData cols=\"4\" id=\"");
        writeEscaped(writer, "DiagResultsTable");
        writer.write("\">");

        writer.write("<Column name=\"Category\" type=\"string\"/>");
        writer.write("<Column name=\"Description\" type=\"string\"/>");
        writer.write("<Column name=\"Status\" type=\"string\" decorator=\"decorateDiagStatus\"/>");
        writer.write("<Column name=\"Result\" type=\"string\" decorator=\"decorateHTMLString\"/>");

        writer.write("</MetaData>");
        writer.write("<Data>");
        // Non-admins stop here, after the metadata, without any test being read or run.
        if ( !isNexposeAdmin() ) {
            return;
        }

        try {
            XmlTreeWalker walker = new XmlTreeWalker(
                    XmlDocumentBuilder.createXmlDocument(request.getInputStream(), false).getDocumentElement());

            DiagnosticsManager mgr = NexsharedAvoidUsingMeBeanProvider.getDiagnosticsManager();
            List<Diagnostics> diagList = new ArrayList<Diagnostics>();

            Element elem = null;

            // A test is kept only when its enabled attribute is exactly "1". Names are trimmed, so
            // name=" Memory " looks up "Memory". Names the manager does not know are skipped
            // silently, and a repeated name adds the same diagnostic again, so it runs twice.
            while ( (elem = walker.getNextElement("DiagTest", true)) != null) {
                String name = elem.getAttribute("name").trim();
                String value = elem.getAttribute("enabled");
                if ( "1".equals(value) ) {
                    Diagnostics d = mgr.getDiagnostic(name);
                    if ( d != null ) {
                        diagList.add(d);
                    }
                }
            }

            // With no tests selected, nothing is logged and the reply has an empty Data element.
            if ( diagList.size() > 0 ) {
                LoggerConstants.DEFAULT_LOGGER.info("------------------------------------------------------------------------");
                LoggerConstants.DEFAULT_LOGGER.info(MessageFormat.format(getMessage("DiagHandler.srvrDiagHeaderMsg", null),
                        NSC.getOEMConfig().getProductName().toUpperCase()));
                LoggerConstants.DEFAULT_LOGGER.info("------------------------------------------------------------------------");

                SiloID siloID = (SiloID)session.getAttribute("nexpose.silo.id");
                for ( Diagnostics diag : diagList ) {
                    LoggerConstants.DEFAULT_LOGGER.info("------------------------------------------------------------------------");
                    LoggerConstants.DEFAULT_LOGGER.info(diag.getName().toUpperCase());
                    LoggerConstants.DEFAULT_LOGGER.info("------------------------------------------------------------------------");
                    // exportDiagXML reads the category from the context's parameters. It must
                    // therefore be set again before each diagnostic runs, and every row written
                    // for this diagnostic shows it.
                    ctx.setParam("category", diag.getName());
                    // Each diagnostic runs against the session's silo. A DiagnosticsException from
                    // any test ends the loop and surfaces as a TagException.
                    DiagnosticsResults results = diag.performDiag(siloID);
                    exportDiagXML(results, ctx);
                }
            }
        } catch (DiagnosticsException e) {
            throw new TagException(e);
        }

        writer.write("</Data>");
        writer.write("</DynTable>");
    }

    /**
     * List diagnostic tests suitable for running on the server side.
     *
     * @param tag The tag.
     * @param request The HTTP req.
     * @param response The HTTP resp.
     * @throws TagException
     * @throws java.io.IOException
     */
    public void tag_listDiagTests(Tag tag, HttpServletRequest request, HttpServletResponse response)
            throws TagException, IOException, SAXException
    {
        // The admin check throws a 403 HTTPException instead of writing an error, so no part of
        // the form is written.
        if ( !isNexposeAdmin() ) {
            throw new HTTPException(HttpServletResponse.SC_FORBIDDEN, "Access denied to requested resource");
        }

        Writer writer = response.getWriter();

        writer.write("<form name=\"DiagCategories\">\n");
        writer.write("<table class=\"formTable\">\n");
        // The manager's set goes through a raw Set cast to Set<Diagnostics>. Each diagnostic
        // becomes a table row with its name as the label and the checkbox name, and its
        // description beside it. Every box starts checked with value "1".
        for ( Diagnostics diag : (Set<Diagnostics>)(Set)NexsharedAvoidUsingMeBeanProvider.getDiagnosticsManager().getDiagnostics() ) {
            writer.write("<tr><td style=\"width: 150px\"><label>\n");
            writer.write(diag.getName());
            writer.write("\n</label></td><td>\n");
            writer.write("<input type=\"checkbox\" name=\"");
            writer.write(diag.getName());
            writer.write("\" value=\"1\" checked=\"checked\"/>\n");
            writer.write(diag.getDescription());
            writer.write("</td></tr>\n");
        }
        writer.write("</table>\n");
        writer.write("</form>\n");
    }

    /**
     * Tests login credentials against a device through a scan engine.
     *
     * @param tag The tag.
     * @param request The HTTP req.
     * @param response The HTTP resp.
     * @throws TagException
     * @throws java.io.IOException
     */
    public void tag_testAdminCreds(Tag tag, HttpServletRequest request, HttpServletResponse response)
            throws TagException, IOException
    {
        // POST only. The start tag of the result element is left open here so that exactly one
        // success attribute, "1" or "0", can be appended by whichever path is taken below.
        requirePostMethod(request);

        Writer writer = response.getWriter();

        response.setContentType("text/xml");
        writer.write("<TestAdminCredentialsResult");

        Object loginCreds = null;
        ISessionEndpoint endp = null;

        try {
            // sc_creds_svc picks the kind of credential. "ssh-key" and "snmpv3" (any case) have
            // their own branches, and every other value is treated as user, password and domain or
            // database. engineid is required, and siteid defaults to -1, meaning no site.
            String userType = getRequiredParameter(request, "sc_creds_svc");
            int engineId = getRequiredIntParam(tag, "engineid");
            int siteId = Integer.parseInt(getDefaultParam(tag, "siteid", "-1"));

            if ( userType.equalsIgnoreCase("ssh-key") ) {
                String surface  = request.getParameter("sc_creds_uname");
                String password = request.getParameter("sc_creds_password");
                String pemKey   = request.getParameter("sc_creds_pemkey");

                // A PEM key that is present but blank after trimming is rejected with a localized
                // message, so whitespace-only input counts as missing.
                if ( pemKey != null ) {
                    pemKey = pemKey.trim();
                    if ( pemKey.isEmpty() ) {
                        throw new RuntimeException(getMessage("DiagHandler.sshPubKeyKeyRequired", null));
                    }
                }

                try {
                    // The password parameter is used as the passphrase when the key pair is read.
                    // A read failure becomes the localized parse-failure text followed by the
                    // IOException's message.
                    KeyPair kp = SSHUtils.readPEMKeyPair(new StringReader(pemKey), password);
                    loginCreds = new SSHPublicKeyCredentials(surface, kp);
                } catch ( IOException e ) {
                    throw new RuntimeException(getMessage("DiagHandler.sshPubKeyParseFailure", null)
                                               + ": " + e.getMessage());
                }
            } else if ( userType.equalsIgnoreCase("snmpv3") ) {
                String userName = request.getParameter("sc_creds_uname");
                String authPass = request.getParameter("sc_creds_password");
                String authType = request.getParameter("sc_creds_snmpv3authtype");
                String privacyType = request.getParameter("sc_creds_snmpv3privtype");
                String privPass = request.getParameter("sc_creds_snmpv3privpassword");

                // Both types are upper-cased and passed to the enum's valueOf, so lower-case input
                // matches an upper-case constant name. An unknown or missing value throws and ends
                // in the success="0" reply.
                SNMPv3AuthenticationType authenticationType
                        = SNMPv3AuthenticationType.valueOf(authType.toUpperCase());
                SNMPv3PrivacyType privacy = SNMPv3PrivacyType.valueOf(privacyType.toUpperCase());

                loginCreds =
                        new SNMPv3UserCredentials(userName, authPass, privPass, authenticationType, privacy);
            } else {
                String domain = request.getParameter("sc_creds_domain");
                String database = request.getParameter("sc_creds_database");
                String userName = request.getParameter("sc_creds_uname");
                String password = request.getParameter("sc_creds_password");

                // For Sybase and TDS, a non-empty domain is folded into the user name: domain
                // "CORP" and user "admin" give "CORP\admin", and the third field stays the
                // database. For every other service, the database is used when given, and the
                // domain otherwise.
                String domainOrDatabase = database;

                if ( ServiceCategory.SYBASE.getTypeName().equals(userType)
                     || ServiceCategory.TDS.getTypeName().equals(userType) )
                {
                    if (domain != null && !domain.isEmpty()) {
                        userName = domain + "\\" + userName;
                    }
                } else if ( domainOrDatabase == null || domainOrDatabase.isEmpty() ) {
                    domainOrDatabase = domain;
                }

                loginCreds = new UserCredentials(userName, password, domainOrDatabase);
            }

            // Host and port are read now but checked only after the credential is built, so
            // credential errors are reported before endpoint errors.
            String host = request.getParameter("sc_creds_dev");
            String portStr = request.getParameter("sc_creds_port");

            // For SSH password and SSH key logins, the privilege-elevation user, password and type
            // are chained onto the login credential. The cast needs the credential built above to
            // implement IChainableCredentials; otherwise a ClassCastException ends in the error
            // reply.
            if ( userType.equalsIgnoreCase("ssh-key") || userType.equalsIgnoreCase("ssh") ) {
                String privilegeElevationUsername = request.getParameter("sc_creds_privilegeelevationusername");
                String privilegeElevationPassword = request.getParameter("sc_creds_privilegeelevationpassword");
                String privilegeElevationType = request.getParameter("sc_creds_privilegeelevationtype");
                ChainableCredentials privilegeElevationCredentent = new ChainableCredentials(privilegeElevationUsername, privilegeElevationPassword, privilegeElevationType);
                ((IChainableCredentials)loginCreds). chainCredential(privilegeElevationCredentent);
            }

            // An empty or missing device is rejected with a localized message. Any failure while
            // parsing the address is rewrapped with the "device specified is invalid" text and the
            // original throwable's description.
            if ( host == null || host.length() == 0 ) {
                throw new RuntimeException(getMessage("DiagHandler.loginCredTestDeviceRequired", null));
            }

            IAddress hostAddr = null;
            try {
                hostAddr = NetUtils.parseAddress(1, host);
            } catch ( Throwable t ) {
                throw new RuntimeException("The device specified is invalid: " + t.toString());
            }

            // The port must be present and numeric; for example "22a" gives the "port specified is
            // invalid" error. No range check is made here, and the endpoint is built only when the
            // host parsed to a non-null address.
            if ( portStr == null || portStr.length() == 0 ) {
                throw new RuntimeException(getMessage("DiagHandler.loginCredTestPortRequired", null));
            }

            int port = 0;
            try {
                port = Integer.parseInt(portStr);
                if ( hostAddr != null ) {
                    endp = new SessionEndpoint(new NetworkNode(hostAddr), port);
                }
            } catch ( Throwable t ) {
                throw new RuntimeException("The port specified is invalid: " + t.toString());
            }

            SiteService siteSvc = NexsharedAvoidUsingMeBeanProvider.getSiteService();

            // Try to get the engine id.
            EngineID eid = null;

            // engineid takes precedence: when it is not -1, that engine is looked up and siteid is
            // ignored. Otherwise the site's engine is used. If neither yields an engine, eid stays
            // null.
            if ( engineId != -1 ) {
                ScanEngineService svc = NexsharedAvoidUsingMeBeanProvider.getScanEngineService();
                ScanEngine engine = svc.getScanEngine(engineId);
                if ( engine != null ) {
                    eid = engine.getEngineID();
                }
            } else if ( siteId != -1 ) {
                ScanEngine engine = siteSvc.getScanEngine(new SiteID(siteId));
                if ( engine != null ) {
                    eid = engine.getEngineID();
                }
            }

            // Now find the scan manager associated with the engine.
            IScanManager smgr = null;

            // With no engine id, or no scan manager for it, the default engine is used. The
            // request fails only when that is also missing.
            if ( eid != null ) {
                smgr = NSC.getScanManager().getScanManager(eid);
            }

            if ( smgr == null ) {
                smgr = NSC.getScanManager().getDefaultNSE();
            }

            // The validator is fetched with the possibly null eid and is what actually checks
            // credentials outside a pool. smgr only decides whether the pool branch below is
            // taken.
            IEngineCredentialValidator ecv = NSC.getScanManager().getEngineCredentialValidator(eid);
            if ( smgr == null ) {
                throw new RuntimeException("The scan engine " + eid + " for site " + siteId + " could not be accessed");
            }

            // In a default engine pool only some engines may reach the target, so success on any
            // non-hosted engine of the pool counts as success.
            if ( smgr instanceof ScanEnginePool && ((ScanEnginePool)smgr).isDefaultEnginePool() ) {
                // The candidates are all scan engines returned for the current silo, with hosted
                // engines skipped.
                ISiloIDProvider siloIdPr = NexsharedAvoidUsingMeBeanProvider.getSiloIDProvider();
                Set<NSEScanManager> smEngines = NSC.getScanManager().getAllScanEngines(siloIdPr.getID());
                boolean success = false;
                for ( NSEScanManager sm: smEngines ) {
                    if ( sm.isHostedScanEngine() ) {
                        continue;
                    }
                    // Per engine: true writes success="1" and stops the loop. False throws "Login
                    // failed", which does not match the skip text and so is rethrown, ending the
                    // test at the first engine that rejects the login. An IOException or a "Scan
                    // target unavailable" error moves on to the next engine.
                    try {
                        if ( !sm.validateCredentials(userType, endp, (ICredentials)loginCreds) ) {
                            throw new RuntimeException("Login failed");
                        }
                        writer.write(" success=\"1\">\n");
                        success = true;
                        break;
                    } catch (IOException e) {
                        // Move to next engine if this one is dead.
                        LoggerConstants.DEFAULT_LOGGER.info("Detected dead engine " + sm.getScanEngineName()
                                + " in the default scan engine pool.");
                    } catch (RuntimeException e) {
                        if ( "Scan target unavailable".equals(e.getMessage()) ) {
                            LoggerConstants.DEFAULT_LOGGER.info("Validation failed on engine : " +
                                    sm.getScanEngineName() + " of default scan engine pool : " + e.getMessage());
                        } else {
                            throw e;
                        }
                    }
                }

                if ( !success ) {
                    String address = endp.getNetworkNode().getAddress().toString();
                    throw new IOException("No engines in the pool could connect to " + address
                            + " to authenticate the provided credentials. Verify that engines in the pool are"
                            + " online and that " + address + " is online and accessible.");
                }
            }
            else {
                // Outside a pool, a single validator call decides the result: true writes
                // success="1", and false becomes a "Login failed" error.
                if ( ecv.validateCredentials(userType, endp, (ICredentials)loginCreds) ) {
                    writer.write(" success=\"1\">\n");
                } else {
                    throw new RuntimeException("Login failed");
                }
            }

        } catch ( Throwable t ) {
            // A throwable with an empty or null message falls back to its toString; for example, a
            // bare NullPointerException shows as "java.lang.NullPointerException". The text is
            // escaped into the Error element, and the log line names the endpoint when one was
            // built.
            String message = t.getMessage();
            if ( message == null || message.length() == 0 ) {
                message = t.toString();
            }
            writer.write(" success=\"0\">\n");
            writer.write("   <Error>");
            writeEscaped(writer, message);
            writer.write("</Error>\n");
            if ( endp != null ) {
                LoggerConstants.DEFAULT_LOGGER.info("Error validating credentials against " + endp + ": {}", message);
            } else {
                LoggerConstants.DEFAULT_LOGGER.info("Error validating credentials: {}", message);
            }
        }

        // Every throwable is caught above, so the closing tag is written on every path.
        writer.write("</TestAdminCredentialsResult>\n");
    }

    /**
     * Saves the scheduled database maintenance tasks.
     *
     * @param tag The tag.
     * @param request The HTTP req.
     * @param response The HTTP resp.
     * @throws TagException .
     * @throws java.io.IOException .
     */
    public void tag_saveDBTasks(Tag tag, HttpServletRequest request, HttpServletResponse response)
            throws TagException, IOException
    {
        // POST only and admin only. Non-admins get a 403 and the task file is left unchanged.
        requirePostMethod(request);
        if ( !isNexposeAdmin() ) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Access denied to requested resource");
            return;
        }
        Properties props = new Properties();

        // A task is enabled only when its parameter is exactly "1". For example, db_backup=1 and
        // db_reindex=1 give backup=1 and reindex=1, and unchecked tasks are simply absent.
        if ( "1".equals(request.getParameter("db_compress")) ) {
            props.setProperty("compress", "1");
        }

        if ( "1".equals(request.getParameter("db_backup")) ) {
            props.setProperty("backup", "1");
        }

        if ( "1".equals(request.getParameter("db_reindex")) ) {
            props.setProperty("reindex", "1");
        }

        if ( "1".equals(request.getParameter("db_cleanup")) ) {
            props.setProperty("cleanup", "1");
        }

        // The task file is db/dbtasks.properties under the console root directory.
        File dir = new File(NSC.getRootDir(), "db");
        File propFile = new File(dir, "dbtasks.properties");

        // The old file is always deleted and recreated empty before anything is written. Clearing
        // every task therefore leaves an empty file rather than the previous settings.
        if ( propFile.exists() ) {
            propFile.delete();
        }

        // If createNewFile returns false, the method returns without writing or reporting
        // anything.
        if ( !propFile.createNewFile() ) {
            return;
        }

        if ( props.size() < 1 ) {
            // Don't write an empty properties file.
            return;
        }

        OutputStream ostream = null;
        try {
            ostream = new FileOutputStream(propFile);
            // Properties.store writes the localized comment and a timestamp line before the
            // entries. The finally block closes the stream even when storing fails.
            props.store(ostream, getMessage("DiagHandler.maintTasksSched", null));
            ostream.flush();
        } finally {
            if ( ostream != null ) {
                ostream.close();
            }
        }
    }

    /**
     * Returns a closed support package; callers use only its file. A failure before a package
     * exists propagates to the caller with nothing closed.
     */
    private ISupportPackage createSupportPackage(HttpServletRequest request, SiloID siloID) throws SQLException,
                                                                                                   IOException
    {
        ISupportPackage pkg = null;
        try {
            String engineId = request.getParameter("engineID");
            // "nsc" selects the console's own package for the given silo. Any other value must
            // parse as an integer engine id, so a missing or non-numeric engineID fails with
            // NumberFormatException.
            if ( !"nsc".equals(engineId) ) {
                int engID = Integer.parseInt(engineId);
                ScanEngine engine = NexsharedAvoidUsingMeBeanProvider.getScanEngineService().getScanEngine(engID);
                // The engine must exist in the engine service and must also have a live scan
                // manager. Each check has its own error text, by id and by name.
                if ( engine == null ) {
                    throw new RuntimeException("No engine found with ID " + engID);
                }
                if ( NSC.getScanManager().getScanManager(engine.getEngineID()) == null ) {
                    throw new RuntimeException("No engine found with name " + engine.getName());
                }

                LoggerConstants.DEFAULT_LOGGER.info("Getting support for engine " + engID + " ("
                                                    + engine.getName() + ")");

                pkg = appendEngineInfo(engine);
            } else {
                pkg = ((Support)new NSCSupport(siloID)).createSupportPackage();
            }
        } finally {
            // The package is closed in finally before it is returned, so every package handed back
            // is already closed.
            if ( pkg != null ) {
                pkg.close();
            }
        }
        return pkg;
    }

    /**
     * Pulls the engine's support package, copies its entries into a new zip, adds an
     * Engine.properties entry and returns the new zip as a ClosedSupportPackage. If copying or
     * adding the engine data fails with an IOException, the engine's unmodified package is
     * returned instead.
     */
    private ISupportPackage appendEngineInfo(ScanEngine engine) throws IOException {
        try {
            EngineID engineId = engine.getEngineID();
            IEngineInfoService engineSvc = NSC.getEngineInfoService();
            ISupportPackage support = engineSvc.getSupport(engineId);

            ZipFile originalSupport = null;
            // The safe name is capped at 64 characters. The 15-character prefix leaves room for at
            // most 49 characters of the engine name, so the file name is at most 68 characters
            // with ".zip".
            String safeName = "support_engine_" + Files.getSafeFileName(engine.getName());
            if ( safeName.length() > 64 ) {
                safeName = safeName.substring(0, 64);
            }
            // The path is relative, so the combined zip is created in the process's current
            // working directory.
            File combinedSupport = new File(safeName + ".zip");
            ZipOutputStream zipStream = null;
            try {
                zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(combinedSupport)));
                try {
                    originalSupport = new ZipFile(support.getPackageFile());

                    Enumeration en = originalSupport.entries();
                    while ( en.hasMoreElements() ) {
                        ZipEntry entry = (ZipEntry)en.nextElement();
                        // Clearing the compressed size lets ZipOutputStream record the size it
                        // produces when recompressing. A copied size that differs from the new
                        // output would make closing a deflated entry throw.
                        entry.setCompressedSize(-1);
                        zipStream.putNextEntry(entry);
                        if ( !entry.isDirectory() ) {
                            // Directory entries are written without data, and every entry is
                            // closed before the next one is opened.
                            IOTools.pipeStream(originalSupport.getInputStream(entry), zipStream);
                        }
                        zipStream.closeEntry();
                    }
                } finally {
                    // The source zip is closed even when copying fails, before the engine data is
                    // added.
                    IOTools.closeZipFile(originalSupport);
                }
                String status = "Unknown";
                // Only a remote engine's status is queried; a local engine keeps "Unknown".
                if ( !engineSvc.isLocalScanEngine(engineId) ) {
                    status = ScanEngine.getStatusString(engineSvc.getScanEngineStatus(engineId));
                }
                // Resolving the engine address, and the host name lookup below, can fail with an
                // IOException, which falls back to the unmodified package.
                InetAddress myIA = InetAddress.getByName(engine.getAddress());
                Date lastUpdate = new Date(engine.getLastUpdateDate());

                Properties engineInfo = new Properties();
                engineInfo.put("ID", Integer.toString(engine.getID()));
                engineInfo.put("hosted", engine.isHosted() ? "Yes" : "No");
                engineInfo.put("name", engine.getName());
                engineInfo.put("address", myIA.getHostAddress());
                engineInfo.put("hostname", myIA.getHostName());
                engineInfo.put("port", Integer.toString(engine.getPort()));
                engineInfo.put("operatingSystem", engine.getOS());
                engineInfo.put("status", status);
                engineInfo.put("version", engine.getEngineVersion());
                engineInfo.put("lastUpdateID", Long.toString(engine.getLastUpdateID()));
                engineInfo.put("lastUpdateDate", lastUpdate.toString());
                engineInfo.put("scope", engine.getScope().toString());
                Map sites = engine.getSites();
                // SiteIDs is written only when the engine has sites, as the map's keys joined by
                // commas in iteration order; for example, sites 3 and 7 give "3,7".
                if ( engine.getNumSites() != 0 ) {
                    engineInfo.put("SiteIDs", StringUtils.collectionToString(sites.keySet().iterator(), ","));
                }
                // The properties are stored to memory first and then piped into the zip as a
                // single entry stamped with the current time.
                ByteArrayOutputStream engBytes = new ByteArrayOutputStream();
                engineInfo.store(engBytes, "Engine properties");
                ByteArrayInputStream bais = new ByteArrayInputStream(engBytes.toByteArray());
                ZipEntry entry = new ZipEntry("Engine.properties");
                entry.setTime(System.currentTimeMillis());

                zipStream.putNextEntry(entry);
                IOTools.pipeStream(bais, zipStream);
                zipStream.closeEntry();
                // The engine's original package file is deleted only after everything has been
                // written. On failure it is kept and returned.
                support.getPackageFile().delete();
            } catch ( IOException e ) {
                LoggerConstants.DEFAULT_LOGGER.warn("Could not append console information of engine. Sending "
                                                    + "unmodified package from engine.");
                // The finally block closes the zip stream before this return. The partly written
                // combined file is not deleted here.
                return support;
            } finally {
                IOTools.quietClose(zipStream);
            }

            return new ClosedSupportPackage(combinedSupport);
        } catch ( EngineNotFoundException e ) {
            // Both engine lookup exceptions are turned into IOExceptions that keep only their
            // message.
            throw new IOException(e.getMessage());
        } catch ( NotAnEngineException e ) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Writes one table row per test result into the response opened by
     * tag_processServerDiagnostics, taking the category from the context, and logs each result as
     * plain text.
     */
    private void exportDiagXML(DiagnosticsResults results, IDataStoreContext context) {
        try{
            RequestHandlerContext ctx = (RequestHandlerContext)context;
            Writer writer = ctx.getResponse().getWriter();
            Iterator i = results.getAllResults();

            while ( i.hasNext() ) {
                IDiagTestResult result = (IDiagTestResult)i.next();
                // The status is written to the response as a single character.
                int code;
                // Maps the numeric result to one status letter: 1 gives 'c', 2 'v', 3 'e', 4 's',
                // 5 'i', and any other value 'u'. For example, a result of 3 writes "e" in the
                // Status cell.
                switch(result.getResult()) {
                case 1:
                    code = 'c';
                    break;
                case 2:
                    code = 'v';
                    break;
                case 3:
                    code = 'e';
                    break;
                case 4:
                    code = 's';
                    break;
                case 5:
                    code = 'i';
                    break;
                default:
                    code = 'u';
                    break;
                }
                writer.write("<tr><td>");
                writer.write((String)ctx.getParam("category"));
                writer.write("</td><td>");
                writer.write(result.getTest().getDescription());
                writer.write("</td><td>");
                // Writer.write(int) writes the single character held in code, not its number.
                writer.write(code);
                writer.write("</td><td>");
                StringBuffer buf = new StringBuffer();
                StringBufferWriter sbWriter = new StringBufferWriter(buf);
                // The result info is rendered as HTML into a buffer and passed through
                // convertToXmlEntities before writing. The HTML therefore travels as text inside
                // the XML reply, for the Result column's decorator to handle.
                HTMLDocumentExporter htmlExporter = new HTMLDocumentExporter();
                htmlExporter.outputElement(result.getInfo(), sbWriter, " ");
                writer.write(XmlTreeWalker.convertToXmlEntities(buf.toString()));
                writer.write("</td></tr>");
                LoggerConstants.DEFAULT_LOGGER.info("Diagnostics Test: " + result.getTest().getDescription());
                // The log gets a plain-text version of the same info, one entry per line.
                logByLine(PlainTextExporter.getPlainText(result.getInfo()));
                LoggerConstants.DEFAULT_LOGGER.info("------------------------------------------------------------------------");
            }
        } catch ( Throwable e ) {
            // Any failure, including a write error, is rethrown as a RuntimeException carrying
            // only the toString of the original. It is therefore not caught by the
            // DiagnosticsException handler in tag_processServerDiagnostics.
            throw new RuntimeException(e.toString());
        }
    }

    private void logByLine(String plainText) {
        // Splits only on CRLF: "a\r\nb" logs two entries, while "a\nb" stays as one entry.
        String[] lines = plainText.split("\\r\\n");
        for ( int i=0; i<lines.length; i++) {
            LoggerConstants.DEFAULT_LOGGER.info(lines[i]);
        }
    }

}
