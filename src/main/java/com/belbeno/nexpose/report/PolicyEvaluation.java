/*
 * Builds a report section of policy evaluation results. build adds a top section, then has the
 * data store manager replay each result through handlePolicyEvalResult. Each run of consecutive
 * results for one device gets a subsection with an intro paragraph and, once a row is shown, a
 * results table. Counters kept in fields become a summary sentence through appendSummary when the
 * next device starts, and once more at the end of build. initialize must run first, because every
 * label and template comes from the bundle it loads.
 */
package com.belbeno.nexpose.report;

import com.belbeno.doc.Document;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.log.LoggerConstants;
import com.belbeno.net.IAddress;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class PolicyEvaluation extends ReportSection
  implements IPolicyEvalResultHandler
{
  /**
   * Localized labels and MessageFormat patterns, all set by initialize.
   */
  private String m_title;
  private String m_noEvalsPerformed;
  private String m_evalTitle;
  private String m_evalTitleWithNodeName;
  private String m_evalIntro;
  private String m_sentenceSep;
  private String m_conformanceNoErrors;
  private String m_conformanceOneError;
  private String m_conformanceMultErrors;
  private String m_oneViolationNoErrors;
  private String m_oneViolationOneError;
  private String m_oneViolationMultErrors;
  private String m_multViolationsNoErrors;
  private String m_multViolationsOneError;
  private String m_multViolationsMultErrors;
  private String m_resultsTitle;
  private String m_policyElementHdr;
  private String m_resultHdr;
  private String m_additionalInfoHdr;
  private String m_resultError;
  private String m_resultVio;
  private String m_resultSkip;
  private String m_resultCnf;
  /**
   * Top-level section; each device subsection is added under it.
   */
  private com.belbeno.doc.Section m_peSec;
  private com.belbeno.doc.Section m_evalSec;
  /**
   * Intro paragraph of the current device; appendSummary appends the summary sentence here.
   */
  private Paragraph m_introPara;
  /**
   * Results table of the current device, null until that device's first shown row.
   */
  private Table m_resTable;
  /**
   * Address string of the device being processed, compared on every call to detect a device
   * change.
   */
  private String m_lastDevice;
  private int m_lastPolicyID;
  private int m_numViolations;
  private int m_numErrors;
  private int m_numConformances;
  /**
   * Detail level from parseTechLevel: 0 skips the section, and 3 or more also lists results 1 and
   * 4.
   */
  private int m_techLevel;
  private String m_policy;
  private String m_policyElement;
  
  public String getName()
  {
    return "Policy Evaluation";
  }
  
  public void initialize(ILegacyReportCreationContext context)
  {
    // ResourceBundle.getString throws MissingResourceException for any absent key, so the bundle
    // must define every key read here.
    ResourceBundle bundle = context.loadResources("com.belbeno.nexpose.report.PolicyEvaluation");
    this.m_title = bundle.getString("title");
    this.m_noEvalsPerformed = bundle.getString("noEvalsPerformed");
    this.m_evalTitle = bundle.getString("evalTitle");
    this.m_evalTitleWithNodeName = bundle.getString("evalTitleWithNodeName");
    this.m_evalIntro = bundle.getString("evalIntro");
    this.m_sentenceSep = bundle.getString("sentenceSep");
    this.m_conformanceNoErrors = bundle.getString("conformanceNoErrors");
    this.m_conformanceOneError = bundle.getString("conformanceOneError");
    this.m_conformanceMultErrors = bundle.getString("conformanceMultErrors");
    this.m_oneViolationNoErrors = bundle.getString("oneViolationNoErrors");
    this.m_oneViolationOneError = bundle.getString("oneViolationOneError");
    this.m_oneViolationMultErrors = bundle.getString("oneViolationMultErrors");
    this.m_multViolationsNoErrors = bundle.getString("multViolationsNoErrors");
    this.m_multViolationsOneError = bundle.getString("multViolationsOneError");
    this.m_multViolationsMultErrors = bundle.getString("multViolationsMultErrors");
    this.m_resultsTitle = bundle.getString("resultsTitle");
    this.m_policyElementHdr = bundle.getString("policyElementHdr");
    this.m_resultHdr = bundle.getString("resultHdr");
    this.m_additionalInfoHdr = bundle.getString("additionalInfoHdr");
    this.m_resultError = bundle.getString("resultError");
    this.m_resultVio = bundle.getString("resultVio");
    this.m_resultSkip = bundle.getString("resultSkip");
    this.m_resultCnf = bundle.getString("resultCnf");
    this.m_policy = bundle.getString("policy");
    this.m_policyElement = bundle.getString("policyElement");
  }
  
  public void build(ILegacyReportCreationContext context)
    throws ReportException
  {
    this.m_techLevel = parseTechLevel(context);
    // At level 0 nothing is added, not even the empty-result notice.
    if (this.m_techLevel == 0) {
      return;
    }
    Document mainDoc = context.getMainDoc();
    ReportDataStoreManager dataStoreManager = context.getDataStoreManager();
    this.m_peSec = new com.belbeno.doc.Section(this.m_title, "PolicyEvaluation");
    mainDoc.addChild(this.m_peSec);
    try
    {
      // All device subsections are built inside this call, as the data store calls back into
      // handlePolicyEvalResult.
      dataStoreManager.policyEvaluations(this);
    }
    catch (SQLException e)
    {
      // The checked SQL error is rethrown unchecked with the section name for context.
      throw new RuntimeException("Error encountered creating section: " + getName(), e);
    }
    // Still null means no result reached the handler, so a notice replaces the device subsections.
    if (this.m_lastDevice == null)
    {
      Paragraph paragraph = new Paragraph();
      this.m_peSec.addChild(paragraph);
      paragraph.addChild(new Text(this.m_noEvalsPerformed));
    }
    else
    {
      // The last device has no following device to trigger its summary.
      appendSummary();
    }
  }
  
  /**
   * Handles one result row, starting a new device subsection when the address differs from the
   * previous call and then recording the result. Devices are told apart only against the previous
   * call, so results for one device must arrive consecutively to share one subsection.
   */
  public void handlePolicyEvalResult(ILegacyReportCreationContext context, long nodeId, IAddress<?> address, int policyElementID, int policyID, int result, String message)
    throws ReportException
  {
    String device = address.toString();
    if ((this.m_lastDevice != null) && (this.m_lastDevice.equals(device)))
    {
      // A policy change on the same device does not start a new section.
      if (this.m_lastPolicyID != policyID) {}
    }
    else
    {
      if (this.m_lastDevice != null)
      {
        // Closes out the previous device before the counters are reset below.
        appendSummary();
      }
      this.m_lastDevice = device;
      this.m_lastPolicyID = policyID;
      // Cleared so the next shown row builds a fresh table rather than adding to the previous
      // device's table.
      this.m_resTable = null;
      // Counts are per device.
      this.m_numViolations = 0;
      this.m_numErrors = 0;
      this.m_numConformances = 0;
      
      String[] names = null;
      if (context.isNodeNameEnabled()) {
        try
        {
          names = context.getDataStoreManager().getNodeNames(nodeId);
        }
        catch (SQLException e)
        {
          // A lookup failure is only logged; names stays null and the plain title is used.
          LoggerConstants.DEFAULT_LOGGER.error("Failed to load node information for node " + nodeId + ".", e);
        }
      }
      String title;
      Object[] args;
      if ((names != null) && (names.length > 0) && (context.isNodeNameEnabled()))
      {
        title = this.m_evalTitleWithNodeName;
        args = new Object[] { device, names[0] };
      }
      else
      {
        title = this.m_evalTitle;
        args = new Object[] { device };
      }
      title = MessageFormat.format(title, args);
      // The formatted title doubles as the section id, so two devices with the same title get the
      // same id.
      String sid = title;
      this.m_evalSec = new com.belbeno.doc.Section(title, sid);
      this.m_peSec.addChild(this.m_evalSec);
      this.m_introPara = new Paragraph();
      this.m_evalSec.addChild(this.m_introPara);
      ReportDataStoreManager dataStoreManager = context.getDataStoreManager();
      String policyName;
      try
      {
        // The intro names the policy of the device's first result; later results with other policy
        // ids do not change it.
        policyName = dataStoreManager.getPolicyName(this.m_lastPolicyID);
      }
      catch (SQLException e)
      {
        // On a lookup failure the generic localized policy label stands in.
        policyName = this.m_policy;
      }
      String intro = MessageFormat.format(this.m_evalIntro, new Object[] { device, policyName });
      this.m_introPara.addChild(new Text(intro));
    }
    // Results 2 and 3 always give a row and are counted; result 1 is counted but shown only at
    // level 3 or more; result 4 is shown at level 3 or more and never counted. Example: at level 2
    // a result 1 only raises m_numConformances.
    String resText = null;
    if (result == 2)
    {
      resText = this.m_resultVio;
      this.m_numViolations += 1;
    }
    else if (result == 3)
    {
      resText = this.m_resultError;
      this.m_numErrors += 1;
    }
    else if (result == 1)
    {
      this.m_numConformances += 1;
      if (this.m_techLevel >= 3) {
        resText = this.m_resultCnf;
      }
    }
    else if ((result == 4) && 
      (this.m_techLevel >= 3))
    {
      resText = this.m_resultSkip;
    }
    // Other result values leave resText null, so they add no row and change no counter.
    if (resText != null)
    {
      if (this.m_resTable == null)
      {
        // Built on demand, so a device whose results are all hidden gets no empty table.
        this.m_resTable = new Table(null);
        TableRow dtr = addRow(this.m_resTable);
        // The three column widths add up to 100.
        addHeader(dtr, this.m_policyElementHdr).setAttribute("width", "36");
        addHeader(dtr, this.m_resultHdr).setAttribute("width", "12");
        addHeader(dtr, this.m_additionalInfoHdr).setAttribute("width", "52");
        this.m_resTable.setTitle(this.m_resultsTitle);
        this.m_evalSec.addChild(this.m_resTable);
      }
      ReportDataStoreManager dataStoreManager = context.getDataStoreManager();
      String peKey;
      try
      {
        peKey = dataStoreManager.getPolicyElementKey(policyElementID);
      }
      catch (SQLException e)
      {
        // Falls back to the generic policy element label when the key cannot be read.
        peKey = this.m_policyElement;
      }
      addRow(this.m_resTable, peKey, resText, message);
    }
  }

  /**
   * Appends a separator and one summary sentence to the intro paragraph, choosing the template by
   * violation count (0, 1, more) crossed with error count (0, 1, more). It needs m_introPara from
   * the current device, so it runs only after at least one result has been handled.
   */
  private void appendSummary()
  {
    // Example: 0 violations, 0 errors and 5 conformances formats conformanceNoErrors with 5.
    if (this.m_numViolations == 0)
    {
      if (this.m_numErrors == 0)
      {
        this.m_introPara.addChild(new Text(this.m_sentenceSep));
        this.m_introPara.addChild(new Text(MessageFormat.format(this.m_conformanceNoErrors, new Object[] {
          new Integer(this.m_numConformances) })));
      }
      else if (this.m_numErrors == 1)
      {
        this.m_introPara.addChild(new Text(this.m_sentenceSep));
        // With errors but no violations, the error count is the only argument.
        this.m_introPara.addChild(new Text(MessageFormat.format(this.m_conformanceOneError, new Object[] {
          new Integer(this.m_numErrors) })));
      }
      else
      {
        this.m_introPara.addChild(new Text(this.m_sentenceSep));
        this.m_introPara.addChild(new Text(MessageFormat.format(this.m_conformanceMultErrors, new Object[] {
          new Integer(this.m_numErrors) })));
      }
    }
    else if (this.m_numViolations == 1)
    {
      if (this.m_numErrors == 0)
      {
        this.m_introPara.addChild(new Text(this.m_sentenceSep));
        this.m_introPara.addChild(new Text(MessageFormat.format(this.m_oneViolationNoErrors, new Object[] {
          new Integer(this.m_numViolations) })));
      }
      else if (this.m_numErrors == 1)
      {
        this.m_introPara.addChild(new Text(this.m_sentenceSep));
        // With one violation and one error, only the error count is passed.
        this.m_introPara.addChild(new Text(MessageFormat.format(this.m_oneViolationOneError, new Object[] {
          new Integer(this.m_numErrors) })));
      }
      else
      {
        this.m_introPara.addChild(new Text(this.m_sentenceSep));
        this.m_introPara.addChild(new Text(MessageFormat.format(this.m_oneViolationMultErrors, new Object[] {
          new Integer(this.m_numErrors) })));
      }
    }
    else if (this.m_numErrors == 0)
    {
      this.m_introPara.addChild(new Text(this.m_sentenceSep));
      // Two or more violations with no errors or one error pass only the violation count.
      this.m_introPara.addChild(new Text(MessageFormat.format(this.m_multViolationsNoErrors, new Object[] {
        new Integer(this.m_numViolations) })));
    }
    else if (this.m_numErrors == 1)
    {
      this.m_introPara.addChild(new Text(this.m_sentenceSep));
      this.m_introPara.addChild(new Text(MessageFormat.format(this.m_multViolationsOneError, new Object[] {
        new Integer(this.m_numViolations) })));
    }
    else
    {
      this.m_introPara.addChild(new Text(this.m_sentenceSep));
      // Example: 3 violations and 2 errors format multViolationsMultErrors with {0}=3 and {1}=2.
      this.m_introPara.addChild(new Text(MessageFormat.format(this.m_multViolationsMultErrors, new Object[] {
        new Integer(this.m_numViolations), new Integer(this.m_numErrors) })));
    }
  }
}
