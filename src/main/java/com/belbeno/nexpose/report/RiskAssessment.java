/*
 * Builds the risk assessment part of a report. initialize loads the localized strings and the
 * number format for factors, and it must run before build. build adds a titled section that names
 * the active risk model and holds a three-column table. It then passes this object as the handler
 * to the data store manager's riskAdjustments. Each handleRiskAdjustment callback opens a new
 * table row when the device ID differs from the previous call, then adds one list item that
 * describes the adjustment. The table, the last device ID and the current list are the state that
 * build and the callbacks share.
 */
package com.belbeno.nexpose.report;

import com.belbeno.doc.Document;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.doc.UnorderedList;
import com.belbeno.log.LoggerConstants;
import com.belbeno.net.IAddress;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.risk.RiskModel;
import com.belbeno.nexpose.risk.RiskUtils;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Document section describing the calculated risk for the report.
 */
public class RiskAssessment extends ReportSection implements IRiskAdjustmentHandler {
  /**
   * Localized strings from the resource bundle, set in initialize; some are MessageFormat
   * patterns, others plain text or labels, and riskIdxFmt is a DecimalFormat pattern.
   */
  private String m_title;
  private String m_intro;
  private String m_riskModelInUse;
  private String m_riskIdxFmt;
  private String m_address;
  private String m_deviceAddress;
  private String m_deviceAddressWithDeviceName;
  private String m_riskIndex;
  private String m_riskFactors;
  private String m_oneVuln;
  private String m_manyVuln;
  private String m_oneSvc;
  private String m_manySvc;
  private String m_siteFactor;
  private String m_assetFactor;
  private String m_impVeryLow;
  private String m_impLow;
  private String m_impNormal;
  private String m_impHigh;
  private String m_impVeryHigh;

  /**
   * State shared with the callbacks: the table built in build, the device of the last callback (-1
   * before the first), and the factor list in that device's row.
   */
  private Table m_nodesTable;
  private long m_onDeviceID;
  private UnorderedList m_riskUL;
  private DecimalFormat m_nf;

  @Override
  public String getName() {
    return "Risk Assessment";
  }

  @Override
  public void initialize(ILegacyReportCreationContext context) {
    // Each key must exist in the bundle, since ResourceBundle.getString throws
    // MissingResourceException otherwise.
    ResourceBundle res = context.loadResources("com.belbeno.nexpose.report.RiskAssessment");
    
    m_title = res.getString("title");
    m_intro = res.getString("intro");
    m_riskModelInUse = res.getString("riskModelInUse");
    m_riskIdxFmt = res.getString("riskIdxFmt");
    m_address = res.getString("address");
    m_deviceAddress = res.getString("deviceAddress");
    m_deviceAddressWithDeviceName = res.getString("deviceAddressWithDeviceName");
    m_riskIndex = res.getString("riskIndex");
    m_riskFactors = res.getString("riskFactors");
    m_oneVuln = res.getString("oneVuln");
    m_manyVuln = res.getString("manyVuln");
    m_oneSvc = res.getString("oneSvc");
    m_manySvc = res.getString("manySvc");
    m_siteFactor = res.getString("siteFactor");
    m_assetFactor = res.getString("assetFactor");
    m_impVeryLow = res.getString("impVeryLow");
    m_impLow = res.getString("impLow");
    m_impNormal = res.getString("impNormal");
    m_impHigh = res.getString("impHigh");
    m_impVeryHigh = res.getString("impVeryHigh");
    // The factor of every adjustment is printed through this pattern.
    m_nf = new DecimalFormat(m_riskIdxFmt);
  }

  @Override
  public void build(ILegacyReportCreationContext context) throws ReportException {  
    Document doc = context.getMainDoc();
    
    RiskModel strategy;
    // If the active model can't be obtained, the section stops with a ReportException that keeps
    // the original exception as its cause.
    try {
      strategy = NexsharedAvoidUsingMeBeanProvider.getRiskService().getActiveRiskModel();
    } catch (Exception e) {
      ReportException re = new ReportException("Failed to load risk strategy: " + e.getMessage());
      re.initCause(e);
      throw re;
    }
    
    Section sec = new Section(m_title, "RiskAssessment");
    sec.setAttribute("class", "riskAssessmentTitle");
    doc.addChild(sec);
    
    Paragraph p = new Paragraph();
    sec.addChild(p);
    p.addChild(new Text(m_intro));
    
    // info text about the risk model in use
    Paragraph p2 = new Paragraph();
    p2.addChild(new Text(MessageFormat.format(m_riskModelInUse, new Object[] {strategy.getName(), strategy.getDescription()})));
    sec.addChild(p2);
    
    // The header widths add up to 100. Data rows get their first two cells from addRow, and
    // handleRiskAdjustment adds the third cell, a list.
    m_nodesTable = new Table(null);
    TableRow row = addRow(m_nodesTable);
    addHeader(row, m_address).setAttribute("width", "34");
    addHeader(row, m_riskIndex).setAttribute("width", "12");
    addHeader(row, m_riskFactors).setAttribute("width", "54");
    sec.addChild(m_nodesTable);

    // Reset so that the first callback opens a row for any device ID other than -1; this must come
    // before the riskAdjustments call.
    m_onDeviceID = -1;
    try {
      // SQL errors escape as unchecked exceptions, wrapped with the section name.
      context.getDataStoreManager().riskAdjustments(this);
    } catch (SQLException sqlx) {
      throw new RuntimeException("Error encountered creating section: " + this.getName(), sqlx);
    }
  }

  @Override
  public void handleRiskAdjustment(ILegacyReportCreationContext context, long deviceID, IAddress<?> address, float riskScore, int riskAdjType, int itemCount, String itemName, float factor) throws ReportException {
    String msg = null;

    // A row starts whenever the device changes from the previous callback, so one device's
    // adjustments must arrive together; a device that comes back later gets a second row.
    if (m_onDeviceID != deviceID) {
      m_onDeviceID = deviceID;
        
      String nodeName[] = null;
      // Device names are read only when node names are enabled. A failed lookup is only logged,
      // and the row then uses the address-only pattern.
      if(context.isNodeNameEnabled())
      {
        try {
          nodeName = context.getDataStoreManager().getDeviceNames(deviceID);
        } catch (SQLException sqlx) {
          LoggerConstants.DEFAULT_LOGGER.error("Failed to load device information for device " + deviceID + ".", sqlx);
        }
      } 
      
      String nodeNameFormat;
      Object[] nodeNameParams;
      // A null address prints as an empty string.
      String addressStr = (address == null) ? "" : address.toString();
      // A null or empty name array also falls back to the address-only pattern; only the first
      // name is shown.
      if (nodeName != null && nodeName.length > 0 && context.isNodeNameEnabled()) {
        nodeNameFormat = m_deviceAddressWithDeviceName;
        nodeNameParams =
          new Object[] {addressStr, nodeName[0]};
      } else {
        nodeNameFormat = m_deviceAddress;
        nodeNameParams =
          new Object[] {addressStr};
      }  
      
      String node = MessageFormat.format(nodeNameFormat, nodeNameParams);
      
      // The risk score comes from the callback that opens the row; later callbacks for the same
      // device don't change it.
      TableRow row = addRow(m_nodesTable, node, RiskUtils.formatRiskScore(riskScore));
      m_riskUL = new UnorderedList();
      m_riskUL.setAttribute("class", "compactList");
      addCell(row, m_riskUL);
    }
    // Parameters are {0} the factor formatted with m_nf, {1} the item name and {2} the item count;
    // case 6 replaces {0} with an importance label.
    Object[] nameParams = new Object[] {m_nf.format(factor), itemName, new Integer(itemCount)};
    
    // 1-3: vulnerability adjustments, 4: service, 6: site importance, 7: asset factor
    switch (riskAdjType) {
      case 1:
      case 2:
      case 3:
        // An item count of zero or less leaves msg null, so no list item is added; the same holds
        // for type 5 and for any type not listed.
        if (itemCount == 1) {
          msg = MessageFormat.format(m_oneVuln, nameParams);
        } else if(itemCount > 1) {
          msg = MessageFormat.format(m_manyVuln, nameParams);
        }
        break;
      case 4:
        if (itemCount == 1) {
          msg = MessageFormat.format(m_oneSvc, nameParams);
        } else if(itemCount > 1) {
          msg = MessageFormat.format(m_manySvc, nameParams);
        }
        break;
      case 6:
        // Bands are checked in order: at most 0.33 is very low, at most 0.66 low, at least 3 very
        // high, at least 2 high, otherwise normal. For example, 0.5 gives low, 1.0 normal and 2.5
        // high. Float.compare sorts NaN above every value, so NaN gives very high.
        if (Float.compare(factor, 0.33f) <= 0) {
          nameParams[0] = m_impVeryLow;
        } else if (Float.compare(factor, 0.66f) <= 0) {
          nameParams[0] = m_impLow;
        } else if (Float.compare(factor, 3) >= 0) {
          nameParams[0] = m_impVeryHigh;
        } else if (Float.compare(factor, 2) >= 0) {
          nameParams[0] = m_impHigh;
        } else {
          nameParams[0] = m_impNormal;
        }
        msg = MessageFormat.format(m_siteFactor, nameParams);
        break;
      case 7:
        msg = MessageFormat.format(m_assetFactor, nameParams);
        break;
    }
    
    if (msg != null) {
      // The item goes into the list of the device whose row is currently open.
      newListItem(m_riskUL, msg);
    }
  }
}
