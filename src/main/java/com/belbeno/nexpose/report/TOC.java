/*
 * Builds the table-of-contents section and an empty table in build, and fills that table in finish
 * from whatever sections the main document holds at that point. finish walks the document's
 * children and grandchildren, and each Section with an ID becomes a row holding a cross-reference
 * to it, its number placed before its title. build also sets a template attribute on the table
 * when any registered section's class name ends in "V12".
 */
package com.belbeno.nexpose.report;

import com.belbeno.doc.Document;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableCell;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.XRef;

import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * TOC adds the table of contents section to the report.  Its rows
 * are filled in by the finish method.
**/
public class TOC extends ReportSection {
    /**
     * Kept so addTOC can recognize the TOC's own section by identity and leave it out.
     */
    private Section m_toc;
    private Table m_tab;
    private String m_rbToc;
    private String m_tableOfContents;

    @Override
    public String getName() {
        return "Table of Contents";
    }

    @Override
    public void initialize(ILegacyReportCreationContext context) {
        ResourceBundle rb = context.loadResources("com.belbeno.nexpose.report.TOC");
        m_rbToc = rb.getString("toc");
        m_tableOfContents = rb.getString("tableOfContents");
        rb = null;
    }

    @Override
    public void build(ILegacyReportCreationContext context) throws ReportException {
        Document doc = context.getMainDoc();

        m_toc = new Section(m_tableOfContents, m_rbToc);
        m_toc.setAttribute("noNumbering", "yes");
        doc.addChild(m_toc);
        m_tab = new Table(null);
        for (Iterator it = context.getSections() ; it.hasNext() ; ) {
            ReportSection sect = (ReportSection) it.next();
            // Class.toString gives "class " plus the fully qualified name, so the suffix test
            // looks at the end of the simple name.
            String str = sect.getClass().toString();
            if (str.endsWith("V12")) {
                m_tab.setAttribute("template", "PCI_V12");
                // One matching section is enough to set the template, so the scan stops there.
                break;
            }
        }
        m_toc.addChild(m_tab);
    }

    @Override
    public void finish(ILegacyReportCreationContext context) {
        // Starts at level 1 so that only two levels below the document are visited.
        addTOC(context.getMainDoc(), 1);
    }

    private void addTOC(IDocElement element, int iLevel) {
        for (Iterator it = element.getChildren().iterator(); it.hasNext();) {
            IDocElement child = (IDocElement) it.next();
            if (child instanceof Section) {
                Section section = (Section) child;
                // continue also skips the recursion below, so nothing nested inside the TOC
                // section is listed.
                if (section == m_toc) {
                    continue;
                }
                String sID = section.getID();
                // A section without an ID gets no row, but its children are still visited below.
                if (sID != null) {
                    String sTitle = section.getTitle();
                    // The number attribute key is the element name plus "Number"; a section named
                    // "section" with sectionNumber "3.1" and title "Scope" yields the row text
                    // "3.1 Scope".
                    String sNumber = section.getAttribute(section.getName() + "Number");
                    if ((sNumber != null) && (sNumber.length() != 0)) {
                        sTitle = sNumber + " " + sTitle;
                    }
                    TableRow row = addRow(m_tab);
                    TableCell cell = addCell(row, new XRef(sTitle, sID));
                    String sLevel = section.getAttribute(section.getName() + "Level");
                    if ((sLevel != null) && (sLevel.length() != 0)) {
                        // The level attribute becomes a CSS-style class such as "toc2" on the
                        // cell.
                        cell.setAttribute("class", "toc" + sLevel);
                    }
                }
            }
            // Children of the document are visited at level 1 and recurse once to level 2; level-2
            // elements do not recurse, so deeper sections never appear.
            if (iLevel < 2) {
                addTOC(child, iLevel+1);
            }
        }
    }
}
