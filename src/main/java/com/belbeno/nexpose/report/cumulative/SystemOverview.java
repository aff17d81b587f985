/*
 * Builds the discovered-systems section: a table with one row per device showing host, operating
 * system, risk score and aliases, plus trend tables of new and missing devices. The data store
 * calls handleDeviceSynopsis for each device, and the handler writes into whichever table
 * addSysTable created last, so addSysTable must precede each synopsis query. m_addedRows is reset
 * by addSysTable and set by the handler, and tells the trend code whether a query produced rows.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.Document;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableCell;
import com.belbeno.doc.TableRow;
import com.belbeno.fingerprint.system.ISystemFingerprint;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ITrendAnalysisHelper;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.ReportSection;
import com.belbeno.nexpose.risk.RiskUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.ResourceBundle;

public class SystemOverview extends ReportSection implements ITrendAnalysisHelper
{
  public String getName()
  {
    return "Discovered System Information";
  }

  /**
   * Loads all titles and column headers from the SystemOverview bundle; getString throws on any
   * missing key.
   */
  public void initialize(ILegacyReportCreationContext reportCreationContext)
  {
    final ResourceBundle rb = reportCreationContext.loadResources("com.belbeno.nexpose.report.SystemOverview");
    m_title = rb.getString("title");
    m_trendTitle = rb.getString("trendTitle");
    m_newSubTitle = rb.getString("newSubTitle");
    m_missingSubTitle = rb.getString("missingSubTitle");
    m_node = rb.getString("node");
    m_os = rb.getString("os");
    m_risk = rb.getString("risk");
    m_unknown = rb.getString("unknown");
    m_aliases = rb.getString("aliases");
  }

  public void build(ILegacyReportCreationContext reportCreationContext)
    throws ReportException
  {
    final Document doc = reportCreationContext.getMainDoc();
    // The section is given an ID, which the table of contents needs in order to list it.
    final Section sysSec = new Section(m_title, "SystemOverview");
    sysSec.setAttribute("class", "sectionTitle");
    doc.addChild(sysSec);
    addSysTable(sysSec);
    try {
      reportCreationContext.getCumulativeReportDataStoreManager().deviceSynopsis(this);
    } catch (SQLException e) {
      throw new RuntimeException("Error encountered creating section: " + getName(), e);
    }
  }

  /**
   * Replaces m_tabDevices with a new table whose header widths sum to 100, attaches it to
   * parentSec and clears m_addedRows. Later handler calls fill this table.
   */
  private void addSysTable(Section parentSec)
  {
    m_tabDevices = new Table(null);
    final TableRow head = addRow(m_tabDevices);
    addHeader(head, m_node).setAttribute("width", "34");
    addHeader(head, m_os).setAttribute("width", "26");
    addHeader(head, m_risk).setAttribute("width", "14");
    addHeader(head, m_aliases).setAttribute("width", "26");
    parentSec.addChild(m_tabDevices);
    m_addedRows = false;
  }

  public void handleDeviceSynopsis(ILegacyReportCreationContext reportCreationContext, String host, List<String> aliases, long fpID, float riskScore)
    throws ReportException
  {
    m_addedRows = true;
    // The row starts with the host; the following cells match the header order of OS, risk and
    // aliases.
    final TableRow row = addRow(m_tabDevices, host);
    ISystemFingerprint fp = null;
    // An fpID of -1 means no fingerprint. That case and a lookup returning null both show the
    // unknown label.
    if (fpID != -1) {
      try {
        fp = reportCreationContext.getCumulativeReportDataStoreManager().getSystemFP(fpID);
      } catch (SQLException e) {
        throw new RuntimeException("Error encountered loading FP in section: " + getName(), e);
      }
    }
    if (fp == null) {
      addCell(row, m_unknown);
    } else {
      addCell(row, fp.getDescription());
    }
    addCell(row, RiskUtils.formatRiskScore(riskScore));
    if (aliases.size() == 0) {
      addCell(row, "");
    } else {
      // The host is removed from the list passed in. If it was the only alias, the list is now
      // empty and an empty array still goes to newList.
      if (aliases.contains(host)) {
        aliases.remove(host);
      }
      final String[] arr;
      // A single alias is copied directly; otherwise toArray fills an array of exactly the right
      // size.
      if (aliases.size() == 1) {
        arr = new String[1];
        arr[0] = aliases.get(0);
      } else {
        arr = new String[aliases.size()];
        aliases.toArray(arr);
      }
      final com.belbeno.doc.List list = newList(arr, false);
      list.setAttribute("class", "compactList");
      final TableCell cell = new TableCell();
      cell.addChild(list);
      row.addChild(cell);
    }
  }

  /**
   * Runs the new-device and missing-device queries into separate tables, each created just before
   * its query. A subsection is attached only if its query added at least one row.
   */
  public void addTrendAnalysisData(ILegacyReportCreationContext reportCreationContext, Section trendSec)
    throws ReportException
  {
    final Section sysTrendSec = new Section(m_trendTitle);
    sysTrendSec.setAttribute("class", "sectionSubtitle");
    trendSec.addChild(sysTrendSec);
    try {
      final CumulativeReportDataStoreManager mgr = reportCreationContext.getCumulativeReportDataStoreManager();
      final Section sect = new Section(m_newSubTitle);
      addSysTable(sect);
      mgr.newDeviceSynopsis(this);
      if (m_addedRows) {
        sysTrendSec.addChild(sect);
      }
      final Section missingSect = new Section(m_missingSubTitle);
      addSysTable(missingSect);
      mgr.missingDeviceSynopsis(this);
      if (m_addedRows) {
        sysTrendSec.addChild(missingSect);
      }
    } catch (SQLException e) {
      throw new RuntimeException("Error encountered creating trend section: " + getName(), e);
    }
  }

  private Table m_tabDevices;
  private boolean m_addedRows;
  private String m_title;
  private String m_trendTitle;
  private String m_newSubTitle;
  private String m_missingSubTitle;
  private String m_node;
  private String m_os;
  private String m_risk;
  private String m_unknown;
  private String m_aliases;
}
