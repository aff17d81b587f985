/*
 * Creates the table-of-contents section in build and fills it in finish by walking the main
 * document. build adds an empty table, using the PCI_V12 template when any report section's class
 * name ends in "V12". finish adds a cross-reference row for each section with an ID, down to two
 * levels below the document, and depends on the m_toc and m_tab that build sets.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.Document;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableCell;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.XRef;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.IReportSection;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.ReportSection;

import java.util.Iterator;
import java.util.ResourceBundle;

public class TOC extends ReportSection
{
  public String getName()
  {
    return "Table of Contents";
  }

  public void initialize(ILegacyReportCreationContext reportCreationContext)
  {
    final ResourceBundle rb = reportCreationContext.loadResources("com.belbeno.nexpose.report.TOC");
    m_rbToc = rb.getString("toc");
    m_tableOfContents = rb.getString("tableOfContents");
  }

  public void build(ILegacyReportCreationContext reportCreationContext)
    throws ReportException
  {
    final Document doc = reportCreationContext.getMainDoc();
    m_toc = new Section(m_tableOfContents, m_rbToc);
    m_toc.setAttribute("noNumbering", "yes");
    doc.addChild(m_toc);
    m_tab = new Table(null);
    boolean isV12 = false;
    for (Iterator<? extends IReportSection> i=reportCreationContext.getSections();i.hasNext();) {
      Object o = i.next();
      // Class.toString gives "class " plus the full name, so this matches class names ending in
      // V12; the loop stops at the first match.
      isV12 = o.getClass().toString().endsWith("V12");
      if(isV12)
        break;
    }
    if(isV12)
      m_tab.setAttribute("template", "PCI_V12");
    m_toc.addChild(m_tab);
  }

  public void finish(ILegacyReportCreationContext reportCreationContext)
  {
    final Document doc = reportCreationContext.getMainDoc();
    addTOC(doc, 1); // skip the document
  }

  /**
   * Level 1 covers the document's children and level 2 their children, so deeper sections are
   * never listed. Non-section children are descended into as well.
   */
  private void addTOC(IDocElement elem, int level)
  {
    for (Iterator<IDocElement> i=elem.getChildren().iterator();i.hasNext();) {
      IDocElement kid = i.next();
      if (kid instanceof Section) {
        Section sec = (Section)kid;
        // The continue also skips recursion, so nothing inside the TOC section is listed.
        if (sec == m_toc) {
          continue;
        }
        final String id = sec.getID();
        if (id != null) {
          String ttl = sec.getTitle();
          // Optional attributes named after the element carry numbering and level. A non-empty
          // number prefixes the title, as in "2.1 Title", and a level sets a cell class such as
          // "toc2".
          final String tmpTitle = sec.getAttribute(sec.getName() + "Number");
          if(tmpTitle != null && tmpTitle.length() != 0){
            ttl = tmpTitle + " " + ttl;
          }
          TableRow row = addRow(m_tab);
          TableCell cell = addCell(row, new XRef(ttl, id));
          final String lvl = sec.getAttribute(sec.getName() + "Level");
          if (lvl != null && lvl.length() != 0) {
            cell.setAttribute("class", "toc" + lvl);
          }
        }
      }
      if (level < 2) {
        addTOC(kid, level + 1);
      }
    }
  }

  private Section m_toc;
  private Table m_tab;
  private String m_rbToc;
  private String m_tableOfContents;
}
