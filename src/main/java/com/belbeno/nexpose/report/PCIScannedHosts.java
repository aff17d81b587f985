/*
 * Adds a report section listing the scanned targets: a heading and an intro paragraph, then one
 * bulleted list that holds first the scanned address ranges and then the individual scanned hosts.
 * initialize loads the two display strings from a resource bundle and must run before build, which
 * uses them.
 */
package com.belbeno.nexpose.report;

import com.belbeno.doc.Document;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Text;
import com.belbeno.doc.UnorderedList;
import com.belbeno.net.AddressRange;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

public class PCIScannedHosts extends ReportSection
{
  public String getName() {
    return "Payment Card Industry (PCI) Scanned Hosts/Networks (Legacy (1.0) PCI Report)";
  }

  public String getLicenseOption()
  {
    return "PCI";
  }

  private String m_title;
  private String m_followingIPs;
  private Section m_section;

  public void initialize(ILegacyReportCreationContext reportContext) {
    ResourceBundle r = reportContext.loadResources(PCIScannedHosts.class.getName());
    m_title =  r.getString ("title");
    m_followingIPs =  r.getString ("followingIPs");
    r = null;
  }

  @SuppressWarnings("unchecked")
public void build(ILegacyReportCreationContext reportContext) throws ReportException {
    // Only the exact value "none" suppresses the section. A null or empty property, or any other
    // value, lets it build.
    String technicalLevelProp = getProperty("technicalLevel");
    if ((technicalLevelProp != null) && (technicalLevelProp.length() > 0)) {
      String level = technicalLevelProp;
      if ("none".equals(level)) {
        return;
      }
    }

    Document doc = reportContext.getMainDoc();

    ReportDataStoreManager storeManager = reportContext.getDataStoreManager();
    m_section = new Section(m_title, "PCIScannedHosts");
    m_section.setAttribute("class", "sectionTitle");
    // The section is attached to the document before its contents are filled, so an SQLException
    // later leaves a section holding only what was added up to that point.
    doc.addChild(m_section);

    try {
      Paragraph p = new Paragraph();
      m_section.addChild(p);
      p.addChild(new Text(m_followingIPs));

      // Get the ranges
      List addr_ranges = AddressRange.consolidateRanges(storeManager.scannedRanges(), Collections.emptyList());

      // Create list
      UnorderedList list = new UnorderedList();
      m_section.addChild(list);

      Iterator i = addr_ranges.iterator();
      AddressRange cur;
      while (i.hasNext()) {
        cur = (AddressRange)i.next();

        // A range whose start equals its end is shown as one address. Otherwise both ends are
        // joined with " - ", giving text such as "A - B".
        if (cur.to().equals(cur.from())) {
          newListItem(list, cur.from().toString());
        } else {
          newListItem(list, cur.from() + " - " + cur.to());
        }
      }

      // add the single hosts to the list
      Iterator j = storeManager.scannedHosts().iterator();
      while (j.hasNext()) {
        // Hosts follow all the ranges in the same list, and each element is cast to String.
        newListItem(list, (String)j.next());
      }
    }
    catch (SQLException e) {
      // The SQLException is rethrown as an unchecked RuntimeException that names this section, not
      // as a ReportException.
      throw new RuntimeException("Error encountered creating section: " + getName(), e);
    }
  }
}
