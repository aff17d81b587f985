/*
 * Builds the SANS Top 20 asset listing: one subsection per asset, each with a summary table
 * (names, MAC, OS, software) and a table of that asset's vulnerabilities. build adds the top
 * section, keeps it in m_section, and hands this object to the data store manager's report card
 * query together with the year suffix. Each listing row then arrives through handleVulnListing.
 * That method tracks the last asset and the last vulnerability in fields. It opens a new
 * subsection and vulnerability table when the asset changes, and it skips a listing that repeats
 * the vulnerability just shown. The technical level property set to none skips the whole section.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.Document;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.doc.XRef;
import com.belbeno.fingerprint.software.ISoftwareFingerprint;
import com.belbeno.fingerprint.system.ISystemFingerprint;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.net.IAddress;
import com.belbeno.net.IPPacket;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.SANSTop20Resources;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class SANSTop20DeviceListing
extends SANSTop20Resources
implements IVulnListingHandler
{
  @Override
  public String getName ()
  {
    return "SANS Top 20 Asset Listing";
  }
  
  @Override
  public void initialize (ILegacyReportCreationContext rcx)
  {
    super.initialize(rcx);
    
    final ResourceBundle rb = rcx.loadResources("com.belbeno.nexpose.report.SANSTop20DeviceListing");
    
    m_title = rb.getString("title");
    m_subtitle = rb.getString("subtitle");
    m_subtitleWithNodeName = rb.getString("subtitleWithNodeName");
    m_names = rb.getString("names");
    m_mac = rb.getString("mac");
    m_os = rb.getString("os");
    m_sw = rb.getString("sw");
    m_category = rb.getString("category");
    m_severity = rb.getString("severity");
    m_name = rb.getString("name");
    m_port = rb.getString("port");
    m_isConfirmed = rb.getString("isConfirmed");
    m_yes = rb.getString("yes");
    m_no = rb.getString("no");
    m_moderate = rb.getString("moderate");
    m_severe = rb.getString("severe");
    m_critical = rb.getString("critical");
    m_portAndProtocol = rb.getString("portAndProtocol");
  }
  
  @Override
  public void build (ILegacyReportCreationContext rcx)
  throws ReportException
  {
    // Any other value, including an unset property, lets the section build.
    final String techLevel = getProperty("technicalLevel");
    
    // User can turn off this section by selecting technical level "none".
    
    if (techLevel != null && techLevel.length() > 0 &&
        "none".equals(techLevel))
    {
      return;
    }
    
    final Document mainDoc = rcx.getMainDoc();
    final CumulativeReportDataStoreManager cdm = rcx.getCumulativeReportDataStoreManager();
    
    // Kept in a field because asset subsections are added to it later, from handleVulnListing.
    m_section = new Section(m_title, "SANSTop20DeviceListing");
    m_section.setAttribute("class", "sectionTitle");
    mainDoc.addChild(m_section);
    
    try
    {
      // Listings reach handleVulnListing through this handler; a SQLException is rethrown
      // unchecked, naming the section.
      cdm.sansReportCard(this, getYearSuffix());
    }
    
    catch (SQLException e)
    {
      throw new RuntimeException(
                  "Error encountered creating section: " + getName(), e);
    }
  }

  /**
   * Listings for one asset need to arrive one after another; an asset that reappears after another
   * asset gets a second subsection.
   */
  @Override
  public void handleVulnListing (ILegacyReportCreationContext rcx,
                                 long deviceID,
                                 VulnerabilityNaturalID vulnID,
                                 short severity,
                                 IAddress<?> deviceIA,
                                 String factName,
                                 byte scanProto,
                                 int scanPort,
                                 byte confirmed,
                                 IDocElement proofNugget,
                                 byte proofFormat,
                                 String proofTraitedDataXML)
  throws ReportException
  {
    String confirmedStr;

    // Only confirmed codes 2 (yes) and 3 (no) are listed. Any other code returns at once, so it
    // neither opens an asset subsection nor updates m_lastVulnID.
    switch (confirmed)
    {
      case 2:
        confirmedStr = m_yes;
        break;
      case 3:
        confirmedStr = m_no;
        break;
      default:
        return;
    }
    
    if (m_lastAssetID != deviceID)
    {
      final String deviceAddress = deviceIA == null ? "" : deviceIA.toString();
      m_lastAssetID = deviceID;

      // Get device details if possible.
      
      final CumulativeReportDataStoreManager cdm = rcx.getCumulativeReportDataStoreManager();
      
      String []deviceNames = null;
      String deviceMAC = null;
      List<ISystemFingerprint> devicesystemFingerprints = null;
      List<ISoftwareFingerprint> deviceSoftwareFingerprints = null;
      
      // The four lookups share one try. If an earlier one throws, the later ones stay null and
      // their summary rows are left out; for example, a failed MAC lookup keeps the names row but
      // drops the OS and software rows.
      try
      {
        deviceNames = cdm.getAssetNames(deviceID);
        deviceMAC = cdm.getAssetMacAddress(deviceID);
        devicesystemFingerprints = cdm.assetSystemFingerprints(deviceID);
        deviceSoftwareFingerprints = cdm.assetSoftwareFingerprints(deviceID);
      }
      
      catch (SQLException e)
      {
        LoggerConstants.DEFAULT_LOGGER.error(
          "Failed to load asset information for asset: " + deviceID + ".", e);
      }
      
      final String subtitlePattern;
      final Object []args;
      
      // The subtitle shows only the first name, and only when node names are enabled.
      if (deviceNames != null && deviceNames.length > 0 && rcx.isNodeNameEnabled())
      {
        subtitlePattern = m_subtitleWithNodeName;
        args = new Object[] { deviceAddress, deviceNames[0] };
      }
      
      else
      {
        subtitlePattern = m_subtitle;
        args = new Object[] { deviceAddress };
      }
      
      // The address is the section's second argument; the synopsis section uses the same address
      // string as its XRef target.
      final Section deviceSection = new Section(
                                             MessageFormat.format(subtitlePattern, args),
                                             deviceAddress);
      
      deviceSection.setAttribute("class", "sectionSubtitle");
      m_section.addChild(deviceSection);
      
      Table t = new Table(null);
      
      // Unlike the subtitle, this row lists every name whatever the node-name setting; names {"a",
      // "b"} become "a, b".
      if (deviceNames != null && deviceNames.length > 0)
      {
        TableRow row = addRow(t);
        addCell(row, m_names).setAttribute("class", "summaryHeader");
        Text c = new Text(deviceNames[0]);
        
        for (int nameIndx = 1; nameIndx < deviceNames.length; ++nameIndx)
        {
          c.append(", ");
          c.append(deviceNames[nameIndx]);
        }
        
        addCell(row, c);
      }
      
      if (deviceMAC != null)
      {
        TableRow row = addRow(t);
        addCell(row, m_mac).setAttribute("class", "summaryHeader");
        addCell(row, deviceMAC);
      }
      
      // Only the first system fingerprint is shown.
      if (devicesystemFingerprints != null && !devicesystemFingerprints.isEmpty())
      {
        TableRow row = addRow(t);
        addCell(row, m_os).setAttribute("class", "summaryHeader");
        addCell(row, devicesystemFingerprints.get(0).toString());
      }
      
      // All software fingerprints are joined with ", ".
      if (deviceSoftwareFingerprints != null && !deviceSoftwareFingerprints.isEmpty())
      {
        TableRow row = addRow(t);
        addCell(row, m_sw).setAttribute("class", "summaryHeader");
        
        Text c = new Text(deviceSoftwareFingerprints.get(0).toString());
        
        for (int swIndx = 1; swIndx < deviceSoftwareFingerprints.size(); ++swIndx) {
          c.append(", ");
          c.append(deviceSoftwareFingerprints.get(swIndx).toString());
        }
        
        addCell(row, c);
      }
      
      // The summary table is attached only if at least one row was added.
      if (t.hasChildren())
      {
        deviceSection.addChild(t);
      }
      
      // A new vulnerability table is made per asset, and the rows below are added to it; the five
      // header widths are 30, 10, 7, 6 and 7.
      final Paragraph paragraph = new Paragraph();
      m_vulnTab = new Table(null);
      paragraph.addChild(m_vulnTab);
      deviceSection.addChild(paragraph);
      
      TableRow row = addRow(m_vulnTab);
      addHeader(row, m_name).setAttribute("width", "30");
      addHeader(row, m_severity).setAttribute("width", "10");
      addHeader(row, m_category).setAttribute("width", "7");
      addHeader(row, m_port).setAttribute("width", "6");
      addHeader(row, m_isConfirmed).setAttribute("width", "7");
    }
    
    else if (vulnID.equals(m_lastVulnID))
    {
      return;
    }
    
    m_lastVulnID = vulnID;
    
    String vulnName = null;
    String sansCat = "";
    final Vulnerability vuln = rcx.getVulnerability(vulnID);
    
    if (vuln != null)
    {
      vulnName = vuln.getName();
      
      // The category comes from the first alternate ID whose type, lowercased, starts with "sans-"
      // plus the year suffix; if none matches, the cell stays empty.
      final Iterator<Pair<String, String>> i = vuln.getAlternateIds();
      
      e: while (i.hasNext())
      {
        final Pair<String, String> altId = i.next();
        
        if (altId.getA() != null)
        {
          if (((String) altId.getA()).toLowerCase().startsWith("sans-" + getYearSuffix()))
          {
            sansCat = (String) altId.getB();
            break e;
          }
        }
      }
    }
    
    else
    {
      // If the vulnerability cannot be found, its raw ID is used as the name.
      System.err.println("*** MISSING VULN: " + vulnID);
      vulnName = (String) vulnID.getID();
    }
    
    TableRow row = addRow(m_vulnTab);
    
    final Map<String, String> keySections = new HashMap<String, String>();
    
    // The name links to the SANS index when that key section is present, and otherwise to the
    // general vulnerability index. The target is the index's section prefix followed by the
    // vulnerability ID; without either index the name is plain text.
    if (getKeySections(rcx, keySections))
    {
      if (keySections.containsKey(SANSTop20VulnerabilityIndex.getSectionPrefix()))
      {
        final String sectID = SANSTop20VulnerabilityIndex.getSectionPrefix();
        addCell(row, new XRef(vulnName, sectID + vulnID));
      }
      
      else if (keySections.containsKey(com.belbeno.nexpose.report.VulnerabilityIndex.getSectionPrefix()))
      {
        final String sectID = com.belbeno.nexpose.report.VulnerabilityIndex.getSectionPrefix();
        addCell(row, new XRef(vulnName, sectID + vulnID));
      }
      
      else
      {
        addCell(row, vulnName);
      }
    }
    
    else
    {
      addCell(row, vulnName);
    }
    
    // Severity bands: below 4 moderate, 4 to 7 severe, 8 and up critical; severity 7 gives the
    // severe pattern with "7" as {0}.
    final String sevStr = Integer.toString(severity);
    
    if (severity < 4)
    {
      addCell(row, MessageFormat.format(m_moderate, sevStr)).setAttribute("class", "vulnModerate");
    }
    
    else if (severity < 8)
    {
      addCell(row, MessageFormat.format(m_severe, sevStr)).setAttribute("class", "vulnSevere");
    }
    
    else
    {
      addCell(row, MessageFormat.format(m_critical, sevStr)).setAttribute("class", "vulnCritical");
    }
    
    addCell(row, sansCat);
    
    // A port of 0 or below gets an empty cell, which keeps the confirmed value in the last column.
    if (scanPort > 0)
    {
      addCell(row,
              MessageFormat.format(m_portAndProtocol,
                                   Integer.toString(scanPort),
                                   IPPacket.toProtocolName(scanProto)));
    }
    
    else
    {
      addCell(row, "");
    }
    
    addCell(row, confirmedStr);
  }
  
  private String m_title;
  private String m_subtitle;
  private String m_subtitleWithNodeName;
  private String m_names;
  private String m_mac;
  private String m_os;
  private String m_sw;
  private String m_category;
  private String m_severity;
  private String m_name;
  private String m_port;
  private String m_isConfirmed;
  private String m_yes;
  private String m_no;
  private String m_moderate;
  private String m_severe;
  private String m_critical;
  private String m_portAndProtocol;
  private Section m_section;
  /**
   * ID of the asset whose subsection is open; a change triggers a new subsection.
   */
  private long m_lastAssetID;
  /**
   * The previous listing's vulnerability, used to drop back-to-back repeats.
   */
  private VulnerabilityNaturalID m_lastVulnID;
  /**
   * Vulnerability table of the current asset's subsection; rows are appended to it.
   */
  private Table m_vulnTab;
}
