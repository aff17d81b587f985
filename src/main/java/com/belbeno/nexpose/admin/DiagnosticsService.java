/*
 * Runs server diagnostics and builds support packages for either the console or one scan engine.
 * The packages are then sent encrypted over HTTP or saved locally. processServerDiagnostics reads
 * an XML request naming enabled tests and runs each one for the session's silo. It streams results
 * as table rows through exportDiagXML, which also logs each result. sendLogs and saveLogs both
 * call createSupportPackage. For an engine, appendEngineInfo repackages the engine's zip and adds
 * engine details. Collaborators arrive through setters, and each method dereferences the ones it
 * needs without a null check.
 */
package com.belbeno.nexpose.admin;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;

import com.belbeno.crypt.SecretDecryptor;
import com.belbeno.doc.HTMLDocumentExporter;
import com.belbeno.doc.PlainTextExporter;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.io.IOTools;
import com.belbeno.io.StringBufferWriter;
import com.belbeno.io.files.Files;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.ParsedURL;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nexpose.console.SendSupportCommand;
import com.belbeno.nexpose.diagnostics.Diagnostics;
import com.belbeno.nexpose.diagnostics.DiagnosticsException;
import com.belbeno.nexpose.diagnostics.DiagnosticsManager;
import com.belbeno.nexpose.diagnostics.DiagnosticsResults;
import com.belbeno.nexpose.diagnostics.IDiagTestResult;
import com.belbeno.nexpose.engine.EngineNotFoundException;
import com.belbeno.nexpose.engine.IEngineInfoService;
import com.belbeno.nexpose.engine.IEngineInfoServiceProvider;
import com.belbeno.nexpose.engine.NotAnEngineException;
import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.oem.IOEMConfigProvider;
import com.belbeno.nexpose.scan.IMasterScanManagerProvider;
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
import java.io.Writer;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpSession;

import org.bouncycastle.openpgp.PGPException;
import org.springframework.context.NoSuchMessageException;
import org.springframework.stereotype.Service;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@Service
public class DiagnosticsService {

  private DiagnosticsManager m_diagnosticsManager;
  private ScanEngineService m_scanEngineService;
  private IMasterScanManagerProvider m_masterScanManagerProvider;
  private IEngineInfoServiceProvider m_engineInfoServiceProvider;
  private IOEMConfigProvider m_oemConfigProvider;
  private SecretDecryptor m_secretDecryptor;

  public void setDiagnosticsManager(final DiagnosticsManager diagManager) {
    m_diagnosticsManager = diagManager;
  }

  public void setScanEngineService(final ScanEngineService scanService) {
    m_scanEngineService = scanService;
  }

  public void setMasterScanManagerProvider(final IMasterScanManagerProvider masterScanManagerProvider) {
    m_masterScanManagerProvider = masterScanManagerProvider;
  }

  public void setEngineInfoServiceProvider(final IEngineInfoServiceProvider engineInfoProvider) {
    m_engineInfoServiceProvider = engineInfoProvider;
  }

  public void setOemConfigProvider(final IOEMConfigProvider oemConfigProvider) {
    m_oemConfigProvider = oemConfigProvider;
  }

  public void setSecretDecryptor(final SecretDecryptor secretDecryptor) {
    m_secretDecryptor = secretDecryptor;
  }

  /**
   * Writes one four-cell row per result: the session's "category" attribute, the test description,
   * a status letter and the rendered info. The caller must set "category" and open the enclosing
   * Data element first.
   */
  public void exportDiagXML(final DiagnosticsResults results, final HttpSession session,
                            final BufferedFormattedWriter writer)
          throws IOException {
    IDiagTestResult item;
    int state;

    // Write one table row per test result
    for (final Iterator i = results.getAllResults(); i.hasNext();) {
      item = (IDiagTestResult) i.next();
      // Result codes 1 to 5 become the letters c, v, e, s and i, and any other code becomes u. The
      // letter is held in an int and cast back to char when written.
      switch (item.getResult()) {
        case 1:
          state = 'c';
          break;

        case 2:
          state = 'v';
          break;

        case 3:
          state = 'e';
          break;

        case 4:
          state = 's';
          break;

        case 5:
          state = 'i';
          break;

        default:
          state = 'u';
          break;
      }

      writer.write("<tr><td>");
      writer.write((String) session.getAttribute("category"));
      writer.write("</td><td>");
      writer.write(item.getTest().getDescription());
      writer.write("</td><td>");
      writer.write((char) state);
      writer.write("</td><td>");
      final StringBuffer buff = new StringBuffer();
      new HTMLDocumentExporter().outputElement(item.getInfo(), new StringBufferWriter(buff), " ");
      // The HTML rendering is converted to XML entities, so its markup travels as text inside the
      // response document instead of breaking its structure.
      writer.write(XmlTreeWalker.convertToXmlEntities(buff.toString()));
      writer.write("</td></tr>");

      // Log test results line by line.
      DEFAULT_LOGGER.info("Diagnostics Test: " + item.getTest().getDescription());
      // The same info is rendered again as plain text so it can be logged.
      final String lines = PlainTextExporter.getPlainText(item.getInfo());

      logByLine(lines);
      DEFAULT_LOGGER.info("------------------------------------------------------------------------");
    }
  }

  /**
   * Fetches the engine's own support package and copies every entry into a new temporary zip. It
   * then appends an Engine.properties entry and deletes the original package file. If an
   * IOException occurs after the fetch, it logs a warning and returns the engine's package
   * unchanged. Engine lookup failures and runtime exceptions are rethrown as IOException carrying
   * only the message.
   */
  public ISupportPackage appendEngineInfo(final ScanEngine engine, final IEngineInfoService remoteEngineInfoService) throws IOException {
    try {
      EngineID id = engine.getEngineID();
      ISupportPackage file = remoteEngineInfoService.getSupport(id);

      String prefix = ("support_engine_" + Files.getSafeFileName(engine.getName()));

      // Keep the file name short.
      if (prefix.length() > 64) prefix = prefix.substring(0, 64);

      File dest = Support.createTempSupportPackageFile(prefix);

      ZipOutputStream outStream = null;

      try {
        outStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dest)));
        ZipFile sourceZip = null;

        try {
          sourceZip = new ZipFile(file.getPackageFile());
          Enumeration<? extends ZipEntry> entries = sourceZip.entries();

          while (entries.hasMoreElements()) {
            ZipEntry curEntry = entries.nextElement();

            // A compressed size of -1 makes ZipOutputStream measure the size itself. Keeping the
            // source's value would make closeEntry throw ZipException whenever the recompressed
            // size differs.
            curEntry.setCompressedSize(-1);
            outStream.putNextEntry(curEntry);
            if (!curEntry.isDirectory()) {
              IOTools.pipeStream(sourceZip.getInputStream(curEntry), outStream);
            }

            outStream.closeEntry();
          }
        } finally {
          // Closing in finally releases the source zip even when copying fails. It must be closed
          // before the file is deleted further down.
          IOTools.closeZipFile(sourceZip);
        }

        String statusStr;
        // Status is not queried for the local engine and is reported as "Unknown".
        if (remoteEngineInfoService.isLocalScanEngine(id)) {
          statusStr = "Unknown";
        } else {
          statusStr = ScanEngine.getStatusString(remoteEngineInfoService.getScanEngineStatus(id));
        }

        String engineAddrStr = engine.getAddress();
        // Resolving the stored address can throw UnknownHostException. That is an IOException, so
        // it leads to the unmodified-package fallback.
        InetAddress addrResolved = InetAddress.getByName(engineAddrStr);
        Date updateDate = new Date(engine.getLastUpdateDate());

        Properties props = new Properties();

        props.put("ID", Integer.toString(engine.getID()));
        props.put("hosted", engine.isHosted() ? "Yes" : "No");
        props.put("name", engine.getName());
        props.put("address", addrResolved.getHostAddress());
        props.put("hostname", addrResolved.getHostName());
        props.put("port", Integer.toString(engine.getPort()));
        props.put("operatingSystem", engine.getOS());
        props.put("status", statusStr);
        props.put("version", engine.getEngineVersion());
        props.put("lastUpdateID", Long.toString(engine.getLastUpdateID()));
        props.put("lastUpdateDate", updateDate.toString());
        props.put("scope", engine.getScope().toString());

        Map sites = engine.getSites();
        int numAssignedSites = engine.getNumSites();
        // SiteIDs is added only when the engine has assigned sites. Its value is the site map's
        // keys joined with commas, for example "3,7,12".
        if (numAssignedSites != 0) {
          props.put("SiteIDs", StringUtils.collectionToString(sites.keySet().iterator(), ","));
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // Properties.store writes the comment line and a timestamp line before the key=value
        // pairs. The buffered bytes become the new zip entry.
        props.store(buffer, "Engine properties");
        ByteArrayInputStream in = new ByteArrayInputStream(buffer.toByteArray());

        ZipEntry propEntry = new ZipEntry("Engine.properties");
        // This entry is new, so it gets the current time. Copied entries keep their own
        // timestamps.
        propEntry.setTime(System.currentTimeMillis());
        outStream.putNextEntry(propEntry);
        IOTools.pipeStream(in, outStream);
        outStream.closeEntry();

        // The original is deleted only after the new zip is fully written, so the fallback path
        // can still return it.
        file.getPackageFile().delete();
      } catch (final IOException e) {
        DEFAULT_LOGGER.warn("Could not append console information of engine. Sending unmodified package from engine.");
        return file;
      } finally {
        IOTools.quietClose(outStream);
      }

      return new ClosedSupportPackage(dest);
    } catch (final EngineNotFoundException | NotAnEngineException | RuntimeException e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Builds a package, encrypts it with the OEM configuration and posts it through the proxy
   * settings to the configured support log URL. Progress and the final message go to the log. A
   * SendSupport success element is written only when the transfer completes normally.
   */
  public void sendLogs(final Writer writer, final String engine, final SupportProxyConfig proxyConfig,
                       final Support support)
          throws NoSuchMessageException, DiagnosticsException, IOException, PGPException, GeneralSecurityException {
    ParsedURL logUrl = m_oemConfigProvider.getOEMConfig().getSupportLogURL();

    HTTPTransport xport;

    logUrl = new ParsedURL(logUrl.hostAndPath());
    xport = new HTTPTransport(proxyConfig, logUrl, m_secretDecryptor);

    final ISupportTransportListener reporter = new ISupportTransportListener() {
      public void onStart() {
      }

      public void sendProgress(final int percent) {
        DEFAULT_LOGGER.info("Sending support logs: " + percent + "% complete...");
      }

      public void onFinish(final boolean completedNormally, final String message) {
        DEFAULT_LOGGER.info(message);

        // Reply write failures are ignored because the transfer has already finished.
        if (completedNormally) {
          try {
            writer.write("<SendSupport success=\"1\">");
            writer.write(XmlTreeWalker.convertToXmlEntities(message));
            writer.write("</SendSupport>\n");
            writer.flush();
          } catch (final IOException e) {
            // Don't care
          }
        }
      }

      public void log(final String msg) {
        DEFAULT_LOGGER.info(msg);
      }
    };

    ISupportPackage pkg = null;
    ISupportPackage encPkg = null;
    try {
      pkg = createSupportPackage(engine, support);
      DEFAULT_LOGGER.info("Encrypting {}.", pkg.getPackageFile());
      encPkg = SendSupportCommand.encryptSupportPackage(pkg, m_oemConfigProvider.getOEMConfig());

      DEFAULT_LOGGER.info("Sending file {}.", encPkg.getPackageFile());
      xport.send(encPkg, reporter);

      // Both package files are cleaned up only after a successful send.
      Support.cleanUpSupportPackageFiles(pkg, encPkg);
    } catch (final PGPException | GeneralSecurityException | IOException e) {
      // Encryption and send failures are logged, not rethrown, and the files go to
      // restoreToLegacySupportPackageFiles. encPkg is still null there if encryption failed.
      // Runtime exceptions from createSupportPackage, such as a bad engine ID, are not caught and
      // propagate.
      DEFAULT_LOGGER.error("Error sending support package.", e);
      Support.restoreToLegacySupportPackageFiles(pkg, encPkg);
    }
  }

  /*
   * This is the command that generates a support package and saves it locally on
   * the installation rather than sending it.
   */
  public void saveLogs(final Writer writer, final Locale locale, final String engine,
                       final SupportProxyConfig proxyConfig, final Support support)
          throws IOException {
    DEFAULT_LOGGER.info("Saving support logs.");

    ISupportPackage pkg = null;
    try {
      // Package creation errors are logged and rethrown, so nothing is written to the reply.
      pkg = createSupportPackage(engine, support);
    } catch (final IOException e) {
      DEFAULT_LOGGER.error("Error while processing Save Logs.", e);
      throw e;
    }

    // The reply carries the absolute path of the saved package. A failure writing it is only
    // logged, and the package stays on disk.
    try {
      writer.write("<SaveLogs success=\"1\">");
      writer.write(pkg.getPackageFile().getAbsolutePath());
      writer.write("</SaveLogs>");
      writer.flush();
    } catch (final IOException e) {
      DEFAULT_LOGGER.error("Error while writing to the response.", e);
    }
  }

  /**
   * Emits the table metadata, then parses the request body. It runs each DiagTest whose enabled
   * attribute is exactly "1" and whose trimmed name the diagnostics manager recognises. Unknown
   * names are skipped silently. The Data and DynTable elements are closed and flushed even when no
   * test ran.
   */
  public void processServerDiagnostics(final BufferedFormattedWriter buffered, final ServletInputStream in,
                                       final HttpSession session, String category) throws IOException, SAXException, DiagnosticsException {
    // Result Table Meta Data
    buffered.write("<DynTable>");
    buffered.write("<MetaData cols=\"4\" id=\"");
    buffered.writeEscaped("DiagResultsTable");
    buffered.write("\">");
    buffered.write("<Column name=\"Category\" type=\"string\"/>");
    buffered.write("<Column name=\"Description\" type=\"string\"/>");
    buffered.write("<Column name=\"Status\" type=\"string\" decorator=\"decorateDiagStatus\"/>");
    buffered.write("<Column name=\"Result\" type=\"string\" decorator=\"decorateHTMLString\"/>");
    buffered.write("</MetaData>");
    buffered.write("<Data>");

    Element rootElem = XmlDocumentBuilder.createXmlDocument(in, false).getDocumentElement();

    XmlTreeWalker walker = new XmlTreeWalker(rootElem);
    Element el;
    String nodeName;
    String enabled;
    Diagnostics diag;
    List diagnostics = new ArrayList();

    while ((el = walker.getNextElement("DiagTest", true)) != null) {
      nodeName = el.getAttribute("name").trim();
      enabled = el.getAttribute("enabled");

      // Any value other than "1", including "true" or a missing attribute, leaves the test out.
      if ("1".equals(enabled)) {
        diag = m_diagnosticsManager.getDiagnostic(nodeName);

        if (diag != null) {
          diagnostics.add(diag);
        }
      }
    }

    if (diagnostics.size() > 0) {
      DEFAULT_LOGGER.info("------------------------------------------------------------------------");
      DEFAULT_LOGGER.info("{} SERVER DIAGNOSTICS", category);
      DEFAULT_LOGGER.info("------------------------------------------------------------------------");

      // The silo stored in the session scopes every diagnostic run. The cast assumes the attribute
      // holds a SiloID.
      SiloID silo = (SiloID) session.getAttribute("nexpose.silo.id");

      for (final Iterator i = diagnostics.iterator(); i.hasNext();) {
        diag = (Diagnostics) i.next();
        DEFAULT_LOGGER.info("------------------------------------------------------------------------");
        DEFAULT_LOGGER.info(diag.getName().toUpperCase());
        DEFAULT_LOGGER.info("------------------------------------------------------------------------");

        // This is set before each run because exportDiagXML reads the category from the session
        // for the first column.
        session.setAttribute("category", diag.getName());
        DiagnosticsResults results = diag.performDiag(silo);

        exportDiagXML(results, session, buffered);
      }
    }

    buffered.write("</Data>");
    buffered.write("</DynTable>");
    buffered.flush();
  }

  /**
   * Splits on CRLF only, so text that uses bare LF is logged as a single entry.
   */
  private void logByLine(final String lines) {
    String[] results = lines.split("\\r\\n");

    for (int i = 0; i < results.length; i++) {
      DEFAULT_LOGGER.info(results[i]);
    }
  }

  /**
   * The value "nsc" selects the console's own package. Any other value is parsed as a decimal
   * engine ID, and non-numeric text throws NumberFormatException. An unknown ID, or an engine that
   * the master scan manager has no scan manager for, throws RuntimeException.
   */
  private ISupportPackage createSupportPackage(final String engine, final Support support) throws IOException {
    ISupportPackage pkg;
    if (!"nsc".equals(engine)) {
      int engineId = Integer.parseInt(engine);
      ScanEngine scanEngine = m_scanEngineService.getScanEngine(engineId, false);

      if (scanEngine == null) {
        throw new RuntimeException("No engine found with ID " + engineId);
      } else if (m_masterScanManagerProvider.getMasterScanManager().getScanManager(scanEngine.getEngineID()) == null) {
        throw new RuntimeException("No engine found with name " + scanEngine.getName());
      } else {
        DEFAULT_LOGGER.info("Getting support for engine " + engineId + " (" + scanEngine.getName() + ")");
        pkg = appendEngineInfo(scanEngine, m_engineInfoServiceProvider.getEngineInfoService());
      }
    } else {
      try (ISupportPackage isp = support.createSupportPackage()) {
        pkg = isp;
      }
    }
    return pkg;
  }
}
