package com.belbeno.nexpose.report;

import com.belbeno.doc.IDocElement;
import com.belbeno.fingerprint.IFingerprint;
import com.belbeno.fingerprint.IVersion;
import com.belbeno.fingerprint.service.IServiceFingerprint;
import com.belbeno.fingerprint.system.ISystemFingerprint;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.net.IPPacket;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.util.DateFormatISO8601;
import com.belbeno.util.ObjectUtils;
import com.belbeno.xml.XmlTreeWalker;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Exports Nexpose scan data to a simple XML file, grouping the vulnerabilities of each device
 * into host based vulnerabilities and per-service vulnerabilities.
 */
public class NeXposeSimpleXMLReportExporter extends ReportExporter implements IVulnExportHandler {
  
  /**
   * The last node that was exported to the files.  Each node will have more than
   * one set of results and they will all bunched together in the query result.
   * We will keep track of the node so we'll know when the set of vulnerabilities
   * has ended for the current node.
   */
  private String m_lastNode = "";
  
  /**
   * Whether the host based vulnerabilities tag has been opened for the current device.
   */
  private boolean m_hostVulnWritten = false;

  /**
   * Writes out the report.
   */
  private BufferedWriter m_wtr;
  
  /**
   * Collects the vulns per service type of the current host.
   */
  private Map<ServiceType, List<VulnerabilityType>> m_serviceVulnMap;
  
  /**
   * The decimal formatter for the certainty.
   */
  private DecimalFormat m_certaintyFormat;

  /**
   * Generates the reports
   * @param ctx - the report generation context
   */
  @Override
  public synchronized void export(final ILegacyReportCreationContext ctx) throws IOException, ReportException {
    try (OutputStream os = new BufferedOutputStream(new FileOutputStream(getOuputFile(ctx)))) {
      m_wtr = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
      
      /*
       * Service vulnerability map is used to collect the vulns per service type
       * of the current host.
       */
      m_serviceVulnMap = new HashMap<>();
      // Two fixed decimals, e.g. 0.857 is written as "0.86" and 1 as "1.00".
      m_certaintyFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
  
      // Write the document
      try{        
        write("<NeXposeSimpleXML"); attr("version", "1.0"); write('>'); newLine();
        
        write("<generated>");
        try {
          write(new DateFormatISO8601().format(Calendar.getInstance().getTime()));
        } catch(Exception e) {
          write("Unable to format system time.");
          LoggerConstants.DEFAULT_LOGGER.error("Unable to format system time", e);
        }
        write("</generated>"); newLine();

        write("<devices>");
        newLine();

        try {
          // Visit every vulnerability
          ctx.getDataStoreManager().vulnExport(this);
        } catch (SQLException e) {
          throw new RuntimeException(e.toString(), e.getCause());
        }

        // Write the last node
        if (!m_lastNode.isEmpty()){
          closePreviousDeviceTag();
        }
        
        write("</devices>"); newLine();
        write("</NeXposeSimpleXML>");
        
      } finally {
        
        // Flush any buffered writes and close the writer
        if (m_wtr != null){
          try{
            m_wtr.flush();
            m_wtr.close();
          } catch (IOException ex){
            LoggerConstants.DEFAULT_LOGGER.error("Problem closing out writer", ex);
          }
          m_wtr = null;
        }
        
      }
    } finally {
      // Per-export state lives in fields, which is why export is synchronized. The reset lets the
      // next export start with no device open and no host vulnerabilities element pending.
      m_serviceVulnMap = null;
      m_certaintyFormat = null;
      m_lastNode = "";
      m_hostVulnWritten = false;
    }    
  }
  
  @Override
  public void handleVulnExport(final ILegacyReportCreationContext ctx,
      final long hostId, 
      final long assetId, 
      final VulnerabilityNaturalID vulnId,
      final short serviceSequenceId, 
      final String node, 
      final String serviceType,
      final byte protocol, 
      final int port, 
      final byte vulnStatus, 
      final IDocElement paramString,
      final byte isVendorAdmin, 
      final String exploitNotes, 
      final long serviceId, 
      final String vkey, 
      final String contentHash) throws ReportException {

    assert m_lastNode != null;
    try{
      final boolean havePreviousNode = node != null && !node.isEmpty();
      final ReportDataStoreManager dsm = ctx.getDataStoreManager();

      // Start a new node and close off the previous one
      if (!m_lastNode.equals(node) && havePreviousNode) {

        if (m_lastNode.isEmpty()) {
          // This is the first node so just tag the device
        } else {
          // Next node
          // Write the last node
          closePreviousDeviceTag();
          // The map is cleared only after the previous device has been written, so it only ever
          // holds the services of the device currently open.
          m_serviceVulnMap.clear();
        }

        // Write data for a device
        write("<device");
        attr("address", node);
        attr("id", Long.toString(assetId));
        write('>');
        newLine();

        // Write the device's fingerprints
        m_lastNode = node;
        try{
          final ISystemFingerprint chosenFP = dsm.chosenSystemFP(hostId);
          if (chosenFP != null){
            writeFingerprint(chosenFP, chosenFP.getCertainty());
          }
        } catch (Exception e){
          LoggerConstants.DEFAULT_LOGGER.error("Failed to load system fingerprints for " + node, e);
        }
      } // Node changed

      // Visit every vulnerability
      if (havePreviousNode){
        try{
          
          // A service id of -1 marks a host-level finding. Host vulns are written immediately,
          // while service vulns are held back until the device closes, because the services
          // element follows the host vulnerabilities element.
          if (serviceId != -1){
            buildServiceVulnerabilityMap(ctx, vulnId, dsm.getServiceFPs(serviceId),
                serviceType, port, protocol, vkey, vulnStatus);
          } else {
            final Vulnerability vuln = getVulnerability(ctx,  vulnId);
            if (vuln != null){
              writeHostBasedVuln(new VulnerabilityType(vuln, vkey, vulnStatus));
            }
          }
        } catch (Exception e){
          LoggerConstants.DEFAULT_LOGGER.error("Failed to load service fingerprints for " + node, e);
        }
      }
    } catch (IOException e){
      LoggerConstants.DEFAULT_LOGGER.error("Failed to write XML record", e);
    }
  }
  
  /**
   * Writes out the host based vulns to the device tag.
   * @param vt
   * @throws IOException
   */
  private void writeHostBasedVuln(final VulnerabilityType vt) throws IOException{
    if (!m_hostVulnWritten){
      m_hostVulnWritten = true;
      write("<vulnerabilities>"); newLine();
    } 
    
    writeOutVulnerability(vt);
  }

  /**
   * Loads the vulnerability for the vulnerability id.
   * @param ctx
   * @param vulnId
   * @return the loaded vulnerability.
   */
  private Vulnerability getVulnerability(final ILegacyReportCreationContext ctx,
      final VulnerabilityNaturalID vulnId) {

    Vulnerability vulnerability = null;
    // A null id returns null without a lookup. A vuln that is not found is logged, and the caller
    // skips the row.
    if (vulnId != null){
      vulnerability = ctx.getVulnerability(vulnId);
      if (vulnerability == null) {
        LoggerConstants.DEFAULT_LOGGER.warn("Failed to load vuln: " + vulnId);
      }
    }
    return vulnerability;
  }
  
  /**
   * Builds the mapping for the service vulnerabilities.
   * @param ctx
   * @param vulnId
   * @param serviceFPs
   */
  private void buildServiceVulnerabilityMap(final ILegacyReportCreationContext ctx,
      final VulnerabilityNaturalID vulnId,      
      final IServiceFingerprint[] serviceFPs, 
      final String serviceType,
      final int port,
      final byte protocol, 
      final String vkey, 
      final byte vulnStatus){
    
    // Rows with no service type are dropped, and are not written as host vulns either.
    if ( serviceType != null && !serviceType.isEmpty()){
      // Find the most certain fingerprint
      IServiceFingerprint mostCertainFp = null;
      if( serviceFPs != null && serviceFPs.length > 0) {
        double maxCertainty = -1;
        for (IServiceFingerprint serviceFP : serviceFPs) {
          final double certainty = serviceFP.getCertainty();
          // Strictly greater means the first fingerprint wins ties. Starting at -1 means a
          // fingerprint with certainty 0 is still chosen. If the array is null or empty, the key
          // carries no fingerprint.
          if (certainty > maxCertainty) {
            maxCertainty = certainty;
            mostCertainFp = serviceFP;
            // Nothing can beat full certainty, so stop scanning.
            if (maxCertainty >= 1.0)
              break;
          }
        }
      } 
      // The chosen fingerprint is part of the key. The same name, port and protocol with a
      // different most-certain fingerprint gives a separate service entry.
      final ServiceType serviceTypeKey = new ServiceType(serviceType, mostCertainFp, port, protocol);
      
      // The entry is created before the vuln is loaded. A service whose vulns all fail to load
      // still appears, with an empty vulnerabilities element.
      List<VulnerabilityType> vulns = m_serviceVulnMap.get(serviceTypeKey);
      if (vulns == null){
        vulns = new ArrayList<>();
        m_serviceVulnMap.put(serviceTypeKey, vulns);
      }
      
      final Vulnerability vuln = getVulnerability(ctx, vulnId);
      if (vuln != null){
        vulns.add(new VulnerabilityType(vuln, vkey, vulnStatus));
      }
    }
  }
  
  /**
   * Writes the fingerprint out to the file.
   * @param fp
   * @param certainty
   * @throws IOException
   */
  private void writeFingerprint(final IFingerprint fp, final double certainty) throws IOException{
    write("<fingerprint"); attr("certainty", m_certaintyFormat.format(certainty)); write('>'); newLine();
    write("<description>"); text(fp.getDescription()); write("</description>"); newLine();
    write("<vendor>"); text(fp.getVendor()); write("</vendor>"); newLine();
    write("<family>"); text(fp.getFamily()); write("</family>"); newLine();
    write("<product>"); text(fp.getProduct()); write("</product>"); newLine();
    write("<version>"); 
    final IVersion ifpVersion = fp.getVersion();
    if (ifpVersion != null) {
        text(ifpVersion.getVersionString()); 
    }
    write("</version>"); newLine();
    
    if (fp instanceof ISystemFingerprint) {
      final ISystemFingerprint sfp = (ISystemFingerprint) fp;
      write("<device-class>"); text(sfp.getDeviceClass()); write("</device-class>"); newLine();
      write("<architecture>"); text(sfp.getArchitecture()); write("</architecture>"); newLine();
    }
    write("</fingerprint>"); newLine();    
  }
  
  /**
   * Writes out services and services fingerprints. It also writes all of the vulns per service
   * for that specific host.
   * @throws IOException
   */
  private void closePreviousDeviceTag() throws IOException{
    // The host vulnerabilities element is always present, even when empty. If no host vuln opened
    // it, open it here so the close below stays balanced.
    if (!m_hostVulnWritten){
      write("<vulnerabilities>"); newLine();
    }
    write("</vulnerabilities>"); newLine();
    // Reset for the next device, so that its first host vuln opens a new element.
    m_hostVulnWritten = false;
    
    write("<services>"); newLine();
    for (Map.Entry<ServiceType, List<VulnerabilityType>> serviceEntry : m_serviceVulnMap.entrySet()){
      
      final ServiceType serviceType = serviceEntry.getKey();
      final IServiceFingerprint sfp = serviceType.getServiceFingerprint();
      
      write("<service"); attr("name", serviceType.getServiceType());
      attr("port", String.valueOf(serviceType.getPort()));
      attr("protocol", IPPacket.toProtocolName(serviceType.getProtocol()));
      write('>'); newLine();
      
      if (sfp != null){
        writeFingerprint(sfp, serviceType.getServiceFingerprint().getCertainty());
      }
      
      write("<vulnerabilities>"); newLine();
      
      for (VulnerabilityType vt : serviceEntry.getValue()){
        writeOutVulnerability(vt);
      }
      
      write("</vulnerabilities>"); newLine();
      write("</service>"); newLine();
    }
    write("</services>"); newLine();
    write("</device>"); newLine();
  }
  
  /**
   * A list of alternate ids that we're going to put to the report file
   */
  private static final String[] ms_altIDs = new String[]{ "CVE", "BID", "OSVDB", "SECUNIA", "URL" };
  
  /**
   * Writes out a vulnerability to the report file.
   * @param vt
   * @throws IOException
   */
  private void writeOutVulnerability(final VulnerabilityType vt) throws IOException{
    final Vulnerability vuln = vt.getVulnerability();
    
    write("<vulnerability"); attr("id", vuln.getID().getID());
    attr("resultCode", vt.getVulnStatus()); 
    
    write('>'); newLine();
    for (String altId : ms_altIDs){
      // The tag's type attribute is the lower-case form, e.g. "CVE" becomes "cve".
      writeAlternateID(vuln.getAlternateIds(altId), altId.toLowerCase());
    }
    
    final String vkey = vt.getVkey();
    if (vkey != null){
      write("<key>"); text(vkey); write("</key>"); newLine();
    }
    write("</vulnerability>"); newLine();
  }
  
  /**
   * Writes out the alternate IDs
   * @param altIDIt
   * @param type
   * @throws IOException
   */
  private void writeAlternateID(final Iterator<?> altIDIt, 
      final String type) throws IOException {

    // The type is escaped once and reused for every id of that type.
    final String tagStart = "<id type=\"" + XmlTreeWalker.convertToXmlEntities(type) + "\">";
    
    while(altIDIt.hasNext()) {
      // String.valueOf accepts any element type. A null element is written as "null".
      final String altId = String.valueOf(altIDIt.next());
      write(tagStart); text(altId); write("</id>"); newLine();
    }
  }
  
  /**
   * Writes out an attribute
   * @param attr
   * @param param
   * @throws IOException
   */
  private void attr(final String attr, final String param) throws IOException{
    write(' ');
    write(attr);
    write("=\"");
    text(param);
    write("\"");
  }
  
  /**
   * Writes out a string to the writer, skipping null.
   * @param s
   */
  private void write(final String s) throws IOException{
    // A null string writes nothing. Text and attribute values go through text() instead, which
    // escapes XML entities.
    if (s != null) {
      m_wtr.write(s);
    }
  }
  
  /**
   * Writes out a character to the writer.
   * @param c
   */
  private void write(final char c) throws IOException{
    m_wtr.write(c);
  }
  
  /**
   * Writes out a new line to the writer.
   */
  private void newLine() throws IOException{
    m_wtr.newLine();
  }
  
  /**
   * Writes the XML content of the string to the text
   * @param s
   */
  private void text(final String s) throws IOException{
    XmlTreeWalker.convertToXmlEntities(s, m_wtr);
  }
  
  private class VulnerabilityType{
    
    private final Vulnerability m_vulnerability;
    private final String m_vkey;
    private final String m_vulnStatus;
    
    public VulnerabilityType(final Vulnerability vulnerability, final String vkey, final byte vulnStatus){
      m_vkey = vkey;
      m_vulnerability = vulnerability;
      // Any status other than 9, 2 or 3 is written as "UNKNOWN".
      switch (vulnStatus) {
        case 9:
          m_vulnStatus = "VP";
          break;
        case 2:
          m_vulnStatus = "VE";
          break;
        case 3:
          m_vulnStatus = "VV";
          break;
        default:
          m_vulnStatus = "UNKNOWN";
          break;
      }
    }
    
    public Vulnerability getVulnerability(){
      return m_vulnerability;
    }
    
    public String getVkey(){
      return m_vkey;
    }
    
    public String getVulnStatus(){
      return m_vulnStatus;
    }
  }
  
  private class ServiceType{
    
    private final int m_port;
    private final byte m_protocol;
    private final String m_serviceType;
    private final IServiceFingerprint m_sfp;
    
    public ServiceType(final String serviceType, final IServiceFingerprint serviceFingerprint,
        final int port, final byte protocol){
      m_serviceType = serviceType;
      m_sfp = serviceFingerprint;
      m_port = port;
      m_protocol = protocol;
    }
    
    public String getServiceType(){
      return m_serviceType;
    }
    
    public IServiceFingerprint getServiceFingerprint(){
      return m_sfp;
    }
    
    public int getPort(){
      return m_port;
    }
    
    public byte getProtocol(){
      return m_protocol;
    }
    
    @Override
    public int hashCode() {
      // String concatenation runs left to right, e.g. "http" + 80 + 6 gives "http806". Objects
      // that are equal build the same string and share the same fingerprint, so they hash alike,
      // as equals requires.
      return (m_serviceType + m_port + m_protocol).hashCode() + 
          (( m_sfp == null ) ? 0 : m_sfp.hashCode());
    }
    
    @Override
    public boolean equals(final Object o) {

      if (o == this) {
        return true;
      }
      if (o == null){
        return false;
      }
      
      if (o instanceof ServiceType) {
        boolean result = true;
        final ServiceType st = (ServiceType) o;
        
        result &= ObjectUtils.equalsOrNull( m_serviceType,st.m_serviceType);
        result &= ObjectUtils.equalsOrNull( m_sfp,st.m_sfp);
        result &= (m_port == st.m_port);
        result &= (m_protocol == st.m_protocol);
        return result;
      } else {
        return false;
      }
    }
  }
}
