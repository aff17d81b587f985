/*
 * Writes a cumulative vulnerability report as an XML document: a SCAN element holding a HEADER of
 * scan statistics, then one IP element per asset with its OS, open services and findings grouped
 * into CAT elements by port. export opens the file, has the data store manager call
 * handleScanStatus once per scan, optionally adds the last scan of each configured site, writes
 * the header, then has the manager call handleVulnListing for each finding. Between callbacks,
 * m_lastAssetID and m_lastPort record which IP and CAT elements are still open, so each call can
 * close the previous ones; export closes whatever the last call left open.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.BlockElement;
import com.belbeno.doc.HTMLDocumentExporter;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Text;
import com.belbeno.fingerprint.system.ISystemFingerprint;
import com.belbeno.lang.Pair;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.multitenant.task.SiloTask;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.net.IAddress;
import com.belbeno.net.IPPacket;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.IScanStatusHandler;
import com.belbeno.nexpose.report.PCIRemoteServiceSpecialNotes;
import com.belbeno.nexpose.report.ReportConfig;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.ReportExporter;
import com.belbeno.nexpose.report.ReportGenerator;
import com.belbeno.nexpose.report.ReportInterruptException;
import com.belbeno.nexpose.scan.ScanRepository;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.nexpose.scan.ScanTargets;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteRepository;
import com.belbeno.util.StringUtils;
import com.belbeno.vdb.VulnUtils;
import com.belbeno.xml.XmlTreeWalker;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public class QualysXMLReportExporter
  extends ReportExporter
  implements IScanStatusHandler, IVulnListingHandler
{
  /**
   * Non-null only while export runs; every write helper goes through it, so those helpers work
   * only from export and the callbacks it triggers.
   */
  private BufferedWriter m_wtr;
  /**
   * -1 means no IP element is open; any other value is the asset whose IP, VULNS and CAT elements
   * are still open.
   */
  private long m_lastAssetID = -1L;
  
  /**
   * Scan ID to site name: the keys drive the header KEY blocks, and the values give the asset
   * groups and the sites the site check skips.
   */
  private Map<Long, String> m_scanMap = new HashMap<Long, String>();
  /**
   * Stays null until the first handleScanStatus; each call appends "scan/<id>:<start>/", e.g.
   * scans 12 and 15 starting at 1000 and 2000 give "scan/12:1000/scan/15:2000/".
   */
  private StringBuilder m_scanValue;
  /**
   * Port of the open CAT element; -1 right after a new asset's CAT is opened.
   */
  private int m_lastPort = -1;
  /**
   * Open services keyed by IP string, replaced from the manager before any finding is listed.
   */
  private Map<String, Set<PCIRemoteServiceSpecialNotes>> m_remoteServicesMap = new LinkedHashMap();
  


  /**
   * Synchronized because all output state lives in instance fields that the callbacks share.
   */
  public synchronized void export(final ILegacyReportCreationContext reportCtx)
    throws IOException, ReportException
  {
    CumulativeReportDataStoreManager manager = reportCtx.getCumulativeReportDataStoreManager();
    
    try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(getOuputFile(reportCtx)))) {
      try {
        m_wtr = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
        

        try
        {
          // The manager calls handleScanStatus back for each scan, filling m_scanMap and
          // m_scanValue.
          manager.scanStatus(this);
        }
        catch (SQLException ex) {
          throw new RuntimeException("Error in scanStatus", ex);
        }
        
        write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        newLine();
        // The string already ends in a newline, so newLine adds a blank line.
        write("<!DOCTYPE SCAN SYSTEM \"https://qualysguard.qualys.com/scan-1.dtd\">\n");
        newLine();
        
        // Taken before the site check, so scans added only by that check still leave this true and
        // give header-only output.
        boolean scan = m_scanValue == null;
        
        ReportConfig reportConfig = reportCtx.getReportConfig();
        
        if ((reportConfig.hasMostRecentScanEnabled()) && (!reportConfig.getSites().isEmpty())) {
          Executor threadPool = NexsharedAvoidUsingMeBeanProvider.getTaskExecutor();
          

          // Adds each configured site's last scan unless a scan for a site of the same name is
          // already recorded; the null context and zero end time are accepted because
          // handleScanStatus ignores them.
          Callable<Void> checkSiteScans = new Callable<Void>()
          {
            public Void call() throws Exception {
              SiteRepository siteRepository = NexsharedAvoidUsingMeBeanProvider.getSiteRepository();
              Collection<String> scannedSites = m_scanMap.values();
              for (SiteID siteID : reportConfig.getSites()) {
                Site site = siteRepository.getSite(siteID);
                if ((site.getLastScanID() != null) && (!scannedSites.contains(site.getName())))
                {

                  handleScanStatus(null, ((Long)site.getLastScanID().getID()).longValue(), site.getName(), null, site.getLastScanDate(), 0L, null, null);
                }
              }
              return null;
            }
          };
          
          try
          {
            // Runs in the report's silo as the report owner; get() blocks so m_scanMap is complete
            // before the header is built from it.
            SiloTask<Void> task = new SiloTask(QualysXMLReportExporter.class.getSimpleName(), reportConfig.getID().getSiloID(), new UserID(Integer.valueOf(reportConfig.getOwner())), checkSiteScans);
            threadPool.execute(task);
            task.get();
          } catch (InterruptedException|ExecutionException e) {
            throw new RuntimeException("Error while checking for site's scans.", e);
          }
        }
        
        // Reached when neither scanStatus nor the site check recorded any scan.
        if (m_scanMap.isEmpty()) {
          write("<SCAN value=\"\"><ERROR number=\"7005\"/></SCAN>");
          return;
        }
        

        write("<SCAN");
        attr("value", m_scanValue.toString());
        write(">");
        newLine();
        
        write("<HEADER>");
        newLine();
        
        write(buildHeader(reportCtx.getReportConfig().getID().getSiloID()));
        
        write("</HEADER>");
        newLine();
        
        // True only when scanStatus itself reported no scan, so just the header is written.
        if (scan) {
          write("</SCAN>");
          return;
        }
        
        try {
          // Loaded before reportForNodes because writeServices reads it inside each callback.
          m_remoteServicesMap = manager.pciRemoteServices();
          manager.reportForNodes(this);
        } catch (SQLException ex) {
          throw new RuntimeException("Error in vulnReportForNodes", ex);
        }
        
        // Closes the elements the last finding left open; an asset listed without findings already
        // closed its IP and reset this to -1.
        if (m_lastAssetID != -1L) {
          write("</CAT>");
          newLine();
          
          write("</VULNS>");
          newLine();
          
          write("</IP>");
          newLine();
        }
        
        write("</SCAN>");
        newLine();
      }
      finally {
        // Flushes and closes the writer, ignoring close failures, and clears it so helpers can't
        // write after export; try-with-resources closes the file stream as well.
        if (m_wtr != null) {
          try {
            m_wtr.flush();
            m_wtr.close();
          }
          catch (IOException localIOException) {}
          

          m_wtr = null;
        }
      }
    }
  }
  



  /**
   * Only scanID, siteName and startTime are used. A repeated scanID overwrites its map entry
   * but is appended to the value again.
   */
  public void handleScanStatus(ILegacyReportCreationContext reportCtx, long scanID, String siteName, String username, long startTime, long endTime, String status, String stopReason)
  {
    if (m_scanValue == null) {
      m_scanValue = new StringBuilder();
    }
    
    m_scanValue.append("scan/");
    m_scanValue.append(Long.toString(scanID));
    m_scanValue.append(":");
    m_scanValue.append(Long.toString(startTime));
    m_scanValue.append("/");
    m_scanMap.put(Long.valueOf(scanID), siteName);
  }
  
  /**
   * Writes one VULN per call, first closing and reopening IP, VULNS and CAT elements when the
   * asset or port differs from the previous call. Only the previous asset and port are remembered,
   * so an asset that reappears after another gets a second IP element. IOException and
   * SQLException are rethrown unchecked.
   */
  public void handleVulnListing(final ILegacyReportCreationContext reportCtx, final long assetID, VulnerabilityNaturalID vulnID, short scanid, IAddress<?> ipAddress, String hostname, byte protocol, int port, byte severity, IDocElement proof, byte sev, String sitename)
    throws ReportException
  {
    try
    {
      if (m_lastAssetID != assetID) {
        if (m_lastAssetID != -1L) {
          write("</CAT>");
          newLine();
          
          write("</VULNS>");
          newLine();
          
          write("</IP>");
          newLine();
        }
        
        // A null address gives an empty value attribute and is looked up in the services map under
        // the empty string.
        String ipStr = ipAddress == null ? "" : ipAddress.toString();
        m_lastAssetID = assetID;
        
        write("<IP");
        attr("value", ipStr);
        
        String[] hostnames = reportCtx.getCumulativeReportDataStoreManager().getAssetNames(assetID);
        if ((hostnames != null) && (hostnames.length > 0)) {
          // Only the first asset name becomes the name attribute; the fqdn attribute takes the
          // first dotted name instead.
          attr("name", hostnames[0]);
        }
        
        write(">");
        newLine();
        
        List<ISystemFingerprint> sysFingerPrints = reportCtx.getCumulativeReportDataStoreManager().assetSystemFingerprints(assetID);
        if ((sysFingerPrints != null) && (!sysFingerPrints.isEmpty())) {
          write("<OS>");
          // Only the first fingerprint is written.
          ISystemFingerprint os = (ISystemFingerprint)sysFingerPrints.get(0);
          text(os.toString());
          write("</OS>");
          newLine();
        }
        
        writeServices(ipStr, getFQDN(hostnames));
        
        // A null vulnID lists an asset without findings: its IP holds only OS and services, and
        // resetting to -1 keeps export from writing closing tags and makes any later call for this
        // asset open a fresh IP.
        if (vulnID == null)
        {
          write("</IP>");
          newLine();
          
          m_lastAssetID = -1L;
          return;
        }
        write("<VULNS>");
        newLine();
        
        write("<CAT");
        attr("value", "NeXpose");
        String fqdn = getFQDN(hostnames);
        if ((fqdn != null) && (!fqdn.isEmpty())) {
          attr("fqdn", fqdn);
        }
        // Port 0 omits port and protocol; protocol number 6 (TCP) gives "tcp" and any other number
        // "udp".
        if (port != 0) {
          attr("port", Integer.toString(port));
          attr("protocol", protocol == 6 ? "tcp" : "udp");
        }
        write(">");
        newLine();
        
        // Reset so the port check below does not close the CAT just opened.
        m_lastPort = -1;
      }
      

      // Same asset on a new port closes the CAT and opens another; findings on ports 80, 80, 443
      // give two CAT elements.
      if ((m_lastPort != port) && (m_lastPort != -1)) {
        write("</CAT>");
        newLine();
        
        String[] hostnames = reportCtx.getCumulativeReportDataStoreManager().getAssetNames(assetID);
        write("<CAT");
        attr("value", "NeXpose");
        String fqdn = getFQDN(hostnames);
        if ((fqdn != null) && (!fqdn.isEmpty())) {
          attr("fqdn", fqdn);
        }
        if (port != 0) {
          attr("port", Integer.toString(port));
          attr("protocol", protocol == 6 ? "tcp" : "udp");
        }
        
        write(">");
        newLine();
      }
      
      m_lastPort = port;
      
      Vulnerability vuln = reportCtx.getVulnerability(vulnID);
      

      write("<VULN");
      attr("number", (String)vulnID.getID());
      // Uses the raw PCI severity even outside 1 to 5, while PCI_FLAG uses the derived value from
      // getPCISeverity.
      attr("severity", Integer.toString(vuln.getPCISeverity()));
      String cveID = getCVEID(vuln);
      if (cveID != null) {
        attr("cveid", cveID);
      }
      
      write(">");
      newLine();
      
      write("<TITLE>");
      text(vuln.getName());
      write("</TITLE>");
      newLine();
      
      // CVSS_BASE is omitted when the score is NaN.
      float cvss = (float)vuln.getCVSSScore();
      if (!Float.isNaN(cvss)) {
        write("<CVSS_BASE>");
        text(cvss);
        write("</CVSS_BASE>");
        newLine();
      }
      


      write("<PCI_FLAG>");
      if (getPCISeverity(vuln) >= 3) {
        write("1");
      } else {
        write("0");
      }
      write("</PCI_FLAG>");
      newLine();
      
      // Written only when a CVE exists; the list holds every cve-typed alternate ID, while the
      // cveid attribute carries only the first.
      if (cveID != null) {
        write("<CVE_ID_LIST>");
        newLine();
        for (Iterator<Pair<String, String>> alternates = vuln.getAlternateIds(); alternates.hasNext();) {
          Pair<String, String> curAltID = (Pair)alternates.next();
          String type = (String)curAltID.getA();
          if (type.toLowerCase().equals("cve")) {
            String id = (String)curAltID.getB();
            
            write("<CVE_ID>");
            newLine();
            write("<ID>");
            text(id);
            write("</ID>");
            newLine();
            write("<URL>");
            text(VulnUtils.getAdvisoryURL(type, id));
            write("</URL>");
            newLine();
            write("</CVE_ID>");
            newLine();
          }
        }
        
        write("</CVE_ID_LIST>");
        newLine();
      }
      
      // BID entries are gathered first so the list element is written only when there is at least
      // one.
      ArrayList<Pair<String, String>> bugtraqIDs = new ArrayList<>();
      
      Iterator<Pair<String, String>> alternates = vuln.getAlternateIds();
      while (alternates.hasNext()) {
        Pair<String, String> curAltID = (Pair)alternates.next();
        String type = (String)curAltID.getA();
        if (type.toLowerCase().equals("bid")) {
          bugtraqIDs.add(curAltID);
        }
      }
      
      if (!bugtraqIDs.isEmpty()) {
        write("<BUGTRAQ_ID_LIST>");
        newLine();
        
        for (Pair<String, String> curAltID : bugtraqIDs) {
          String type = (String)curAltID.getA();
          String id = (String)curAltID.getB();
          
          write("<BUGTRAQ_ID>");
          newLine();
          write("<ID>");
          text(id);
          write("</ID>");
          newLine();
          write("<URL>");
          text(VulnUtils.getAdvisoryURL(type, id));
          write("</URL>");
          newLine();
          write("</BUGTRAQ_ID>");
          newLine();
        }
        
        write("</BUGTRAQ_ID_LIST>");
        newLine();
      }
      

      write("<DIAGNOSIS>");
      
      // The description is rendered to HTML, trimmed and wrapped in CDATA.
      writeCDATA(getHTML(vuln.getDescription().getDescriptionData()).trim());
      write("</DIAGNOSIS>");
      newLine();
      
      write("<SOLUTION>");
      newLine();
      writeCDATA(getHTML(VulnerabilityDetailListing.getCombinedSolutionData(reportCtx, vuln, true)).trim());
      write("</SOLUTION>");
      newLine();
      
      // RESULT appears only when proof is given.
      if (proof != null) {
        write("<RESULT>");
        writeCDATA(getHTML(proof).trim());
        write("</RESULT>");
        newLine();
      }
      

      write("</VULN>");
      newLine();
    }
    catch (IOException ex) {
      throw new RuntimeException("Error in handleVulnListing", ex);
    } catch (SQLException ex) {
      throw new RuntimeException("Error in handleVulnListing", ex);
    }
  }
  
  /**
   * Each service of the IP gets its own CAT with one INFO of severity 1 and PCI_FLAG 0, e.g. a
   * result of "ssh on port 22/tcp"; protocols other than the name of protocol 6 are labelled udp,
   * and nothing is written when the IP has no services.
   */
  private void writeServices(String ip, String fqdn) throws IOException {
    Set<PCIRemoteServiceSpecialNotes> services = (Set)m_remoteServicesMap.get(ip);
    if ((services != null) && (!services.isEmpty())) {
      write("<INFOS>");
      newLine();
      
      for (PCIRemoteServiceSpecialNotes service : services) {
        String serviceName = service.getServiceName();
        Long port = service.getPort();
        String protocol = service.getProtocol();
        
        write("<CAT");
        attr("value", "NeXpose");
        if ((fqdn != null) && (!fqdn.isEmpty())) {
          attr("fqdn", fqdn);
        }
        if (port.longValue() != 0L) {
          attr("port", Long.toString(port.longValue()));
          attr("protocol", IPPacket.toProtocolName((byte)6).equals(protocol) ? "tcp" : "udp");
        }
        
        write(">");
        newLine();
        
        write("<INFO");
        attr("number", "generic-service-open");
        attr("severity", "1");
        write(">");
        newLine();
        
        write("<TITLE>");
        text("Service discovered");
        write("</TITLE>");
        newLine();
        
        write("<PCI_FLAG>");
        write("0");
        write("</PCI_FLAG>");
        newLine();
        
        write("<RESULT>");
        writeCDATA(serviceName + " on port " + port + "/" + protocol);
        write("</RESULT>");
        newLine();
        
        write("</INFO>");
        newLine();
        
        write("</CAT>");
        newLine();
      }
      
      write("</INFOS>");
      newLine();
    }
  }
  
  /**
   * A "]]>" inside the data would end the section early, so it is replaced before writing.
   */
  private void writeCDATA(String data) throws IOException {
    write("<![CDATA[");
    write(data.replace("]]>", "&#91;&#91;&lt;"));
    write("]]>");
  }
  
  /**
   * Renders the element with a new HTMLDocumentExporter into a string; IOException is rethrown
   * unchecked.
   */
  private String getHTML(IDocElement element) {
    try {
      HTMLDocumentExporter exporter = new HTMLDocumentExporter();
      StringWriter swtr = new StringWriter();
      exporter.outputElement(element, swtr, "");
      return swtr.toString();
    } catch (IOException e) {
      throw new RuntimeException("Error exporting to HTML", e);
    }
  }
  
  /**
   * Returns the ID of the first alternate ID whose lowercased type is "cve", or null.
   */
  private String getCVEID(Vulnerability vuln)
  {
    for (Iterator<Pair<String, String>> alternates = vuln.getAlternateIds(); alternates.hasNext();) {
      Pair<String, String> curAltID = (Pair)alternates.next();
      String type = (String)curAltID.getA();
      if (type.toLowerCase().equals("cve")) {
        return (String)curAltID.getB();
      }
    }
    return null;
  }
  
  /**
   * A PCI severity in 1 to 5 is returned as is; otherwise the rounded CVSS score, or the
   * vulnerability severity when CVSS is NaN, maps 1 to 2, other values below 5 (zero and negatives
   * too) to 3, 5 to 7 to 4, and 8 or more to 5. CVSS 7.6 rounds to 8 and gives 5; 4.4 rounds to 4
   * and gives 3.
   */
  private int getPCISeverity(Vulnerability vuln) {
    int pciFlag = vuln.getPCISeverity();
    if ((pciFlag < 1) || (pciFlag > 5))
    {
      float cvss = (float)vuln.getCVSSScore();
      int nsSev;
      if (!Float.isNaN(cvss)) {
        nsSev = Math.round(cvss);
      } else {
        nsSev = vuln.getVulnerabilitySeverity();
      }
      if (nsSev == 1) {
        pciFlag = 2;
      } else {
        if (nsSev < 5) {
          pciFlag = 3;
        } else {
          if (nsSev < 8) {
            pciFlag = 4;
          } else {
            pciFlag = 5;
          }
        }
      }
    }
    return pciFlag;
  }
  
  /**
   * Starts the recursive output with no indent.
   */
  public void outputElement(IDocElement element, BufferedWriter writer) throws IOException, ReportInterruptException
  {
    outputElement(element, writer, "");
  }
  
  /**
   * Writes to the given writer, not m_wtr. Text elements become escaped text only; others open on
   * a new line at the indent, with escaped attributes and null values written as empty.
   * BlockElement children are indented one tab deeper. The interrupt check before each element
   * lets a long tree stop with ReportInterruptException.
   */
  public void outputElement(IDocElement element, BufferedWriter writer, String indent) throws IOException, ReportInterruptException
  {
    ReportGenerator.checkInterrupted();
    
    String name = getTagName(element);
    
    if (!(element instanceof Text)) {
      writer.newLine();
      writer.write(indent);
      writer.write("<");
      writer.write(name);
      
      for (Iterator<String> attrs = element.getAttributeNames(); attrs.hasNext();) {
        String curAttr = (String)attrs.next();
        writer.write(" ");
        writer.write(curAttr);
        writer.write("=\"");
        String value = element.getAttribute(curAttr);
        if (value == null) {
          value = "";
        }
        XmlTreeWalker.convertToXmlEntities(value, writer);
        writer.write("\"");
      }
      writer.write(">");
    }
    
    if ((element instanceof Text)) {
      String value = ((Text)element).getText();
      if (value == null) {
        value = "";
      }
      XmlTreeWalker.convertToXmlEntities(value, writer);
    }
    
    for (Iterator<IDocElement> children = element.getChildren().iterator(); children.hasNext();) {
      IDocElement curChild = (IDocElement)children.next();
      if ((curChild instanceof BlockElement)) {
        outputElement(curChild, writer, indent + "\t");
      } else {
        outputElement(curChild, writer, indent);
      }
    }
    
    if (!(element instanceof Text)) {
      writer.write("</");
      writer.write(name);
      writer.write(">");
    }
  }
  




  /**
   * Supplies the tag name for outputElement: the element's own name.
   */
  public String getTagName(IDocElement element)
  {
    return element.getName();
  }
  
  /**
   * Returns the first non-empty name containing a dot, else "", which callers' isEmpty checks turn
   * into no fqdn attribute.
   */
  private String getFQDN(String[] hostnames) {
    if ((hostnames == null) || (hostnames.length == 0)) {
      return "";
    }
    for (String hostname : hostnames) {
      if ((hostname != null) && (!hostname.isEmpty()) && (hostname.contains("."))) {
        return hostname;
      }
    }
    
    return "";
  }
  
  /**
   * Only the value is escaped; the key is written verbatim.
   */
  private void attr(String key, String value) throws IOException
  {
    write(" ");
    write(key);
    write("=\"");
    text(value);
    write("\"");
  }
  
  private void text(float val) throws IOException {
    write(Float.toString(val));
  }
  
  /**
   * Escapes XML entities straight into m_wtr.
   */
  private void text(String txt) throws IOException {
    XmlTreeWalker.convertToXmlEntities(txt, m_wtr);
  }
  
  private void write(String str) throws IOException {
    m_wtr.write(str);
  }
  
  /**
   * Always "\n", whatever the platform separator.
   */
  private void newLine() throws IOException
  {
    m_wtr.write("\n");
  }
  
  /**
   * Runs synchronously as an admin task in the report's silo, and wraps any Throwable unchecked.
   * Each scan gets DATE (start in UTC), DURATION in whole seconds, NBHOST_ALIVE and NBHOST_TOTAL
   * (sum of live, dead, filtered, unresolved and unknown). KEY block order follows HashMap
   * iteration.
   */
  private String buildHeader(final SiloID siloID) { try {
      AdminSiloTask<String> task = new AdminSiloTask("qualysHeader", siloID, new Callable<String>()
      {
        public String call() throws Exception {
          StringBuilder sb = new StringBuilder();
          Calendar cal = Calendar.getInstance();
          DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
          formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
          
          ScanRepository scanRepository = NexsharedAvoidUsingMeBeanProvider.getScanRepository();
          for (Iterator<Long> scanIDs = m_scanMap.keySet().iterator(); scanIDs.hasNext();) { Long scanID = (Long)scanIDs.next();
            long sID = scanID.longValue();
            
            ScanStatistics scanStats = scanRepository.getScanStatistics(new ScanID(sID));
            Pair<ScanTargets, ScanTargets> scanTargets = scanRepository.getScanTargets(new ScanID(sID));
            // Dead count is the included targets minus the excluded ones, minus live nodes: 100
            // targets with 10 excluded and 30 live give 60 dead.
            scanStats.setNodesDead(((ScanTargets)scanTargets.getA()).exclude((ScanTargets)scanTargets.getB()).getScanTargetCount().intValue() - scanStats.getLiveNodeCount());
            
            cal.setTimeInMillis(scanStats.startTime());
            long duration = (scanStats.finishTime() - scanStats.startTime()) / 1000L;
            int totalNodesScanned = scanStats.getLiveNodeCount() + scanStats.getDeadNodeCount() + scanStats.getFilteredNodeCount() + scanStats.getUnresolvedNodeCount() + scanStats.getUnknownNodeCount();
            sb.append("<KEY value=\"DATE\">").append(formatter.format(cal.getTime())).append("</KEY>").append("\n");
            sb.append("<KEY value=\"DURATION\">").append(duration).append("</KEY>").append("\n");
            sb.append("<KEY value=\"NBHOST_ALIVE\">").append(scanStats.getLiveNodeCount()).append("</KEY>").append("\n");
            sb.append("<KEY value=\"NBHOST_TOTAL\">").append(totalNodesScanned).append("</KEY>").append("\n");
            sb.append("\n");
          }
          
          sb.append("<ASSET_GROUPS>").append("\n");
          // The HashSet lists each site once, in no fixed order.
          for (String siteName : new HashSet<String>(m_scanMap.values())) {
            sb.append("<ASSET_GROUP>").append("\n");
            sb.append("<ASSET_GROUP_TITLE>").append(StringUtils.xmlEscape(siteName)).append("</ASSET_GROUP_TITLE>").append("\n");
            sb.append("</ASSET_GROUP>").append("\n");
          }
          sb.append("</ASSET_GROUPS>").append("\n");
          
          return sb.toString();
        }
      });
      return (String)task.runSynchronously();
    } catch (Throwable ex) {
      throw new RuntimeException("Error while building Scan Header", ex);
    }
  }
}
