/*
 * Builds the SANS Top 20 asset synopsis: a matrix with one row per asset and one column per SANS
 * subcategory, each cell holding that asset's vulnerability count. build writes the header row and
 * then passes the subcategory array, this handler and the year suffix to the data store manager.
 * That makes the header order the same array handleDeviceSynopsis indexes into. Each callback adds
 * one row to m_devTab with the address, OS, aliases and per-category counts.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.Document;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.doc.XRef;
import com.belbeno.fingerprint.system.ISystemFingerprint;
import com.belbeno.log.LoggerConstants;
import com.belbeno.net.IPAddress;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ISANSTop20DeviceSynopsisHandler;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.SANSTop20Resources;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

public class SANSTop20DeviceSynopsis
extends SANSTop20Resources
implements ISANSTop20DeviceSynopsisHandler
{
  @Override
  public String getName ()
  {
    return "SANS Top 20 Asset Synopsis";
  }
  
  @Override
  public void initialize (ILegacyReportCreationContext rcx)
  {
    super.initialize(rcx);
    
    final ResourceBundle rb = rcx.loadResources("com.belbeno.nexpose.report.SANSTop20DeviceSynopsis");
    
    m_title = rb.getString("title");
    m_matrixInfo = rb.getString("matrixInfo");
    m_ipAddress = rb.getString("ipAddress");
    m_os = rb.getString("os");
    m_osUnknown = rb.getString("osUnknown");
    m_aliases = rb.getString("aliases");
  }
  
  @Override
  public void build (ILegacyReportCreationContext rcx)
  throws ReportException
  {
    // Any technical level other than none, or none set at all, builds the section.
    final String techLevel = getProperty("technicalLevel");
    
    // User can turn off this section by selecting technical level "none".
    
    if (techLevel != null && techLevel.length() > 0 &&
        "none".equals(techLevel))
    {
      return;
    }
    
    final Document mainDoc = rcx.getMainDoc();
    final CumulativeReportDataStoreManager cdm = rcx.getCumulativeReportDataStoreManager();
    
    final Section devSynSect = new Section(m_title, "SANSTop20DeviceSynopsis");
    devSynSect.setAttribute("class", "sectionTitle");
    mainDoc.addChild(devSynSect);
    
    Paragraph p = new Paragraph();
    p.addChild(new Text(m_matrixInfo));
    devSynSect.addChild(p);
    
    try
    {
      final String []sansCats = getSubCategories();
      m_devTab = new Table(null);
      devSynSect.addChild(m_devTab);
      
      TableRow row = addRow(m_devTab);
      addHeader(row, m_ipAddress).setAttribute("width", "14");
      addHeader(row, m_os).setAttribute("width", "13");
      addHeader(row, m_aliases).setAttribute("width", "13");
      
      // One narrow column per subcategory, in the same order as the array passed to
      // sansDeviceSynopsis, so vulnCount[i] lines up with header i.
      for (int i = 0; i < sansCats.length; ++i)
      {
        addHeader(row, sansCats[i]).setAttribute("width", "3");
      }
      
      // Rows arrive through handleDeviceSynopsis; a SQLException here or above is rethrown
      // unchecked.
      cdm.sansDeviceSynopsis(sansCats, this, getYearSuffix());
    }
    
    catch (SQLException e)
    {
      throw new RuntimeException(
                  "Error encountered creating section: " + getName(), e);
    }
  }

  /**
   * vulnCount must have at least as many entries as sansCats; the cell loop reads one count per
   * category.
   */
  @Override
  public void handleDeviceSynopsis (ILegacyReportCreationContext rcx,
                                    IPAddress ipAddress,
                                    List<String> aliases,
                                    long osID,
                                    String []sansCats,
                                    int []vulnCount)
  throws ReportException
  {
    final TableRow row = addRow(m_devTab);
    
    // Counts {0, 2, 1} give a total of 3, so the address becomes a link.
    int total = 0;
    
    for (int i = 0; i < vulnCount.length; ++i)
    {
      total += vulnCount[i];
    }
    
    final String deviceAddrStr = ipAddress == null ? "" : ipAddress.toString();
  
    // The link target is the address itself, the same string the asset listing passes as its
    // section's second argument; an asset with a total of zero gets plain text.
    if (total > 0)
    {
      addCell(row, new XRef(deviceAddrStr, deviceAddrStr));
    }
    
    else
    {
      addCell(row, new Text(deviceAddrStr));
    }
    
    ISystemFingerprint sysID = null;
    
    try
    {
      // An OS ID of -1 skips the lookup; that case and a failed lookup both show the unknown-OS
      // label.
      if (osID != -1)
      {
        sysID = rcx.getCumulativeReportDataStoreManager().getSystemFP(osID);
      }
    }
    
    catch (SQLException e)
    {
      LoggerConstants.DEFAULT_LOGGER.error(
        "Failed to load OS ID " + osID + ".", e);
    }
    
    addCell(row, sysID == null ? m_osUnknown : sysID.toString());
    
    // Aliases are joined with ", "; a null or empty list gives an empty cell, which keeps the
    // count columns aligned.
    if (aliases != null && aliases.size() > 0)
    {
      Iterator<String> i = aliases.iterator();
      Text aliasStr = new Text(i.next());
      
      while (i.hasNext())
      {
        aliasStr.append(", ");
        aliasStr.append(i.next());
      }
      
      addCell(row, aliasStr);
    }
    
    else
    {
      addCell(row, "");
    }
    
    for (int vxIndx = 0; vxIndx < sansCats.length; ++vxIndx)
    {
      final String countStr = Integer.toString(vulnCount[vxIndx]);
      
      // A zero count shows "-" styled passedSANS; any other count shows the number styled
      // failedSANS.
      if (vulnCount[vxIndx] == 0)
      {
        addCell(row, "-").setAttribute("class", "passedSANS");
      }
      
      else
      {
        addCell(row, countStr).setAttribute("class", "failedSANS");
      }
    }
  }
  
  private String m_title;
  private String m_matrixInfo;
  private String m_ipAddress;
  private String m_os;
  private String m_osUnknown;
  private String m_aliases;
  /**
   * Matrix table created in build; each handleDeviceSynopsis call appends one row to it.
   */
  private Table m_devTab;
}
