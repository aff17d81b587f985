/*
 * Builds a fixed explanatory section titled "PCI Scoring System" that describes pass/fail scoring
 * and severity levels. The constructor only sets the title and base name. initialize then reads
 * every text from a resource bundle, fills two of them with the product name, and appends all
 * content as children in a fixed order. The two getters expose those product-specific strings for
 * use elsewhere and return null until initialize has run.
 */
package com.belbeno.nexpose.report;

import com.belbeno.doc.ListItem;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Text;
import com.belbeno.doc.UnorderedList;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class PCIScoringSystem extends Section
{
  /**
   * All text fields stay null until initialize assigns them.
   */
  private String m_intro = null;
  private String m_pciNetwork = null;
  private String m_fail = null;
  private String m_pass = null;
  private String m_asv = null;
  private String m_cvss = null;
  private String m_legacyPCI = null;
  private String m_level5 = null;
  private String m_level4 = null;
  private String m_level3 = null;
  private String m_level2 = null;
  private String m_level1 = null;
  private String m_nexpose = null;
  private String m_quote = null;
  private String m_end = null;

  private static final String PCI_SCORING_SYSTEM = "PCI Scoring System";

  public PCIScoringSystem(String baseName) {
    super(PCI_SCORING_SYSTEM, baseName);
  }

  public void initialize(ILegacyReportCreationContext reportContextBase) {
    ResourceBundle r = reportContextBase.loadResources(PCIScoringSystem.class.getName());
    String productName = reportContextBase.getOEMConfig().getProductName();
    m_intro = r.getString ("intro");
    m_pciNetwork = r.getString ("pciNetwork");
    m_pass = r.getString("pass");
    m_fail = r.getString("fail");
    m_asv = r.getString("asv");
    m_cvss = r.getString("cvss");
    // MessageFormat replaces {0} with the product name, so a pattern "Generated by {0}" with
    // product name "X" gives "Generated by X". Single quotes in the resource pattern are treated
    // as quoting and must be doubled to appear.
    m_legacyPCI = MessageFormat.format(r.getString("legacyPCI"), new Object[] {productName});
    m_level5 = r.getString("level5");
    m_level4 = r.getString("level4");
    m_level3 = r.getString("level3");
    m_level2 = r.getString("level2");
    m_level1 = r.getString("level1");
    m_nexpose = MessageFormat.format(r.getString("nexpose"), new Object[] {productName});
    m_quote = r.getString("quote");
    m_end = r.getString("end");

    addChild(new Paragraph(new Text(m_intro)));
    // A paragraph holding one space acts as a blank spacer between text blocks, and the same
    // pattern recurs below.
    addChild(new Paragraph(new Text(" ")));
    addChild(new Paragraph(new Text(m_pciNetwork)));
    // The PASSED and FAILED labels are fixed English text, not taken from the bundle, and are
    // styled through the passedPCI and failedPCI class attributes.
    Text pass = new Text("    PASSED ");
    pass.setAttribute("class", "passedPCI");
    Text fail = new Text("    FAILED ");
    fail.setAttribute("class", "failedPCI");
    UnorderedList list = new UnorderedList();
    addChild(list);
    Paragraph list_p = new Paragraph();
    list_p.addChild(pass);
    list_p.addChild(new Text(m_pass));
    // Each list item wraps one paragraph that puts the styled label before its resource
    // description.
    ListItem list_i = new ListItem();
    list_i.addChild(list_p);
    list.addChild(list_i);
    // list_p and list_i are reassigned to new objects, so the second item gets fresh nodes instead
    // of sharing the first item's.
    list_p = new Paragraph();
    list_p.addChild(fail);
    list_p.addChild(new Text(m_fail));
    list_i = new ListItem();
    list_i.addChild(list_p);
    list.addChild(list_i);
    addChild(new Paragraph(new Text(" ")));
    addChild(new Paragraph(new Text(m_asv)));
    addChild(new Paragraph(new Text(" ")));
    addChild(new Paragraph(new Text(m_cvss)));
    addChild(new Paragraph(new Text(" ")));
    addChild(new Paragraph(new Text(m_legacyPCI)));
    addChild(new Paragraph(new Text(" ")));
    // Severity descriptions are appended from level 5 down to level 1.
    addChild(new Paragraph(new Text(m_level5)));
    addChild(new Paragraph(new Text(m_level4)));
    addChild(new Paragraph(new Text(m_level3)));
    addChild(new Paragraph(new Text(m_level2)));
    addChild(new Paragraph(new Text(m_level1)));
    addChild(new Paragraph(new Text(" ")));
    addChild(new Paragraph(new Text(m_nexpose)));
    addChild(new Paragraph(new Text(" ")));
    addChild(new Paragraph(new Text(m_quote)));
    addChild(new Paragraph(new Text(" ")));
    addChild(new Paragraph(new Text(m_end)));
  }

  public String getLegacyPCIResourceValue(){
    return m_legacyPCI;
  }

  public String getNexposeResourceValue(){
    return m_nexpose;
  }
}
