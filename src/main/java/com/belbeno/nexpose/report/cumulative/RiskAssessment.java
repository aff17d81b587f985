/*
 * Builds the report's risk assessment section: an intro, a line naming the active risk model, and
 * a table with one row per asset showing its address, its risk score and a bullet list of the
 * factors that adjusted that score. initialize must run first, since it fills every label and
 * pattern field from a resource bundle and builds m_nf from one of them. build adds the section
 * and the empty table, resets the device tracker, then passes this object to the data store
 * manager as the risk adjustment handler. Each adjustment then arrives through
 * handleRiskAdjustment. That method keeps the current row's list in m_riskUL and starts a new row
 * whenever the device ID changes.
 */
package com.belbeno.nexpose.report.cumulative;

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
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.IRiskAdjustmentHandler;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.ReportSection;
import com.belbeno.nexpose.risk.RiskModel;
import com.belbeno.nexpose.risk.RiskUtils;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class RiskAssessment
extends ReportSection
implements IRiskAdjustmentHandler
{
  @Override
  public String getName ()
  {
    return "Risk Assessment";
  }
  
  @Override
  public void initialize (ILegacyReportCreationContext rcx)
  {
    // Every getString call throws MissingResourceException if its key is absent, so one missing
    // key stops initialization.
    final ResourceBundle rb = rcx.loadResources("com.belbeno.nexpose.report.RiskAssessment");
    
    m_title = rb.getString("title");
    m_intro = rb.getString("intro");
    m_riskModelInUse = rb.getString("riskModelInUse");
    m_riskIdxFmt = rb.getString("riskIdxFmt");
    m_address = rb.getString("address");
    m_deviceAddress = rb.getString("deviceAddress");
    m_deviceAddressWithDeviceName = rb.getString("deviceAddressWithDeviceName");
    m_riskIndex = rb.getString("riskIndex");
    m_riskFactors = rb.getString("riskFactors");
    m_oneVuln = rb.getString("oneVuln");
    m_manyVuln = rb.getString("manyVuln");
    m_oneSvc = rb.getString("oneSvc");
    m_manySvc = rb.getString("manySvc");
    m_siteFactor = rb.getString("siteFactor");
    m_assetFactor = rb.getString("assetFactor");
    m_impVeryLow = rb.getString("impVeryLow");
    m_impLow = rb.getString("impLow");
    m_impNormal = rb.getString("impNormal");
    m_impHigh = rb.getString("impHigh");
    m_impVeryHigh = rb.getString("impVeryHigh");
    
    // The risk factor of each adjustment is formatted with the bundle's riskIdxFmt pattern; with a
    // pattern such as 0.00, a factor of 1.5 would print as 1.50.
    m_nf = new DecimalFormat(m_riskIdxFmt);
  }
  
  @Override
  public void build (ILegacyReportCreationContext rcx)
  throws ReportException
  {
    final Document mainDoc = rcx.getMainDoc();
    
    RiskModel activeRiskModel;
    
    try
    {
      // If the active model cannot be loaded, the original exception becomes the cause of the
      // ReportException, and nothing is added to the document, because the section is only created
      // below.
      activeRiskModel = NexsharedAvoidUsingMeBeanProvider.getRiskService().getActiveRiskModel();
    }

    catch (Exception e)
    {
      final ReportException re =
        new ReportException("Failed to load risk strategy: " + e.getMessage());
      re.initCause(e);
      throw re;
    }
    
    final Section riskAssessmentSection = new Section(m_title, "RiskAssessment");
    riskAssessmentSection.setAttribute("class", "riskAssessmentTitle");
    mainDoc.addChild(riskAssessmentSection);
    
    Paragraph p = new Paragraph();
    riskAssessmentSection.addChild(p);
    p.addChild(new Text(m_intro));
    
    // The model-in-use pattern receives the model name as {0} and its description as {1}.
    p = new Paragraph();
    p.addChild(new Text(
        MessageFormat.format(m_riskModelInUse,
                             activeRiskModel.getName(),
                             activeRiskModel.getDescription())));
    riskAssessmentSection.addChild(p);
    
    // The three header widths, 34, 12 and 54, add up to 100.
    m_nodesTable = new Table(null);
    TableRow row = addRow(m_nodesTable);
    addHeader(row, m_address).setAttribute("width", "34");
    addHeader(row, m_riskIndex).setAttribute("width", "12");
    addHeader(row, m_riskFactors).setAttribute("width", "54");
    riskAssessmentSection.addChild(m_nodesTable);
    
    // -1 acts as a "no device yet" marker, so the first adjustment for any other device ID opens a
    // new row.
    m_onDeviceID = -1;
    
    try
    {
      // Adjustments reach handleRiskAdjustment through this handler; a SQLException is rethrown
      // unchecked, carrying the section name.
      rcx.getCumulativeReportDataStoreManager().riskAdjustments(this);
    }
    
    catch (SQLException e)
    {
      throw new RuntimeException(
                  "Error encountered creating section: " + getName(), e);
    }
  }

  /**
   * Consecutive calls with the same device ID append to one row's list. Rows therefore depend on
   * adjustments arriving grouped by device: a device that shows up again after another device gets
   * a second row. Only the risk score from a device's first call is shown.
   */
  @Override
  public void handleRiskAdjustment (ILegacyReportCreationContext rcx,
                                    long onDeviceID,
                                    IAddress<?> address,
                                    float riskScore,
                                    int id,
                                    int count,
                                    String name,
                                    float riskFactor)
  throws ReportException
  {
    if (m_onDeviceID != onDeviceID)
    {
      m_onDeviceID = onDeviceID;
      
      String[] deviceNames = null;
      
      // Names are looked up only when node names are enabled; a failed lookup is logged, and the
      // row falls back to the address-only pattern.
      if (rcx.isNodeNameEnabled())
      {
        try
        {
          deviceNames = rcx.getCumulativeReportDataStoreManager().getDeviceNames (
                              onDeviceID);
        }
        catch (SQLException e)
        {
          LoggerConstants.DEFAULT_LOGGER.error(
            "Failed to load device information for device " + onDeviceID + ".",
            e);
        }
      }
      
      // A null address becomes an empty string, so the format pattern still gets an argument.
      final String deviceAddrStr = address == null ? "" : address.toString();
      
      final TableRow nodeRow;
      
      final String pattern;
      final Object []args;
      
      // Only the first device name is shown, filled into {1} of the name pattern.
      if (deviceNames != null && deviceNames.length > 0 && rcx.isNodeNameEnabled())
      {
        pattern = m_deviceAddressWithDeviceName;
        args = new Object[] { deviceAddrStr, deviceNames[0] };
      }
      
      else
      {
        pattern = m_deviceAddress;
        args = new Object[] { deviceAddrStr };
      }
      
      // The row holds the address text and the formatted score; its third cell is the factor list
      // created below.
      nodeRow = addRow(m_nodesTable,
                       MessageFormat.format(pattern, args),
                       RiskUtils.formatRiskScore(riskScore));
      
      // A fresh list is made for each device, so the list items added below go to the newest row.
      m_riskUL = new UnorderedList();
      m_riskUL.setAttribute("class", "compactList");
      addCell(nodeRow, m_riskUL);
    }
    
    // All factor patterns share these positions: {0} the formatted factor, {1} the name, {2} the
    // count. Case 6 replaces {0} with an importance label.
    final Object []args = new Object[] { m_nf.format(riskFactor), name, new Integer(count) };
    
    String p = null;
    
    // Adjustment kinds: 1-3 vulnerability factors, 4 services, 6 site importance, 7 asset value.
    switch (id)
    {
      case 1:
      case 2:
      case 3:
        
        // A count of zero or less leaves p null, so no list item is added.
        if (count == 1)
        {
          p = MessageFormat.format(m_oneVuln, args);
        }
        
        else if (count > 1)
        {
          p = MessageFormat.format(m_manyVuln, args);
        }
        
        break;
        
      case 4:
        
        if (count == 1)
        {
          p = MessageFormat.format(m_oneSvc, args);
        }
        
        else if (count > 1)
        {
          p = MessageFormat.format(m_manySvc, args);
        }
        
        break;
        
      case 6:
        
        // Bands by factor: up to 0.33 very low, up to 0.66 low, 3.0 or more very high, 2.0 or more
        // high, and anything else normal. For example, 1.0 is normal and 2.5 is high. With
        // Float.compare, NaN ranks above every number, so it lands in very high.
        if (Float.compare(riskFactor, 0.33f) <= 0)
        {
          args[0] = m_impVeryLow;
        }
        
        else if (Float.compare(riskFactor, 0.66f) <= 0)
        {
          args[0] = m_impLow;
        }
        
        else if (Float.compare(riskFactor, 3.0f) >= 0)
        {
          args[0] = m_impVeryHigh;
        }
        
        else if (Float.compare(riskFactor, 2.0f) >= 0)
        {
          args[0] = m_impHigh;
        }
        
        else
        {
          args[0] = m_impNormal;
        }
        
        p = MessageFormat.format(m_siteFactor, args);
        break;
        
      case 7:
        p = MessageFormat.format(m_assetFactor, args);
        break;

      // Any other id, 5 included, adds no item; the row keeps what it already has.
      default:
        break;
    }
    
	  if (p != null)
	  {
	    newListItem(m_riskUL, p);
	  }
  }
  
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
  private Table m_nodesTable;
  /**
   * ID of the device whose row is currently open; compared on each call to decide whether to start
   * a row.
   */
  private long m_onDeviceID;
  /**
   * The factor list in the open row's last cell; replaced whenever a new device row starts.
   */
  private UnorderedList m_riskUL;
  /**
   * Built in initialize from m_riskIdxFmt; used to format {0} of the factor patterns.
   */
  private DecimalFormat m_nf;
}
