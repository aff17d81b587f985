/*
 * Extends the HTML document exporter to render solution links inline. Each SolutionLink element is
 * replaced by the referenced solution's summary, fix description and additional data, looked up
 * through the solution manager; every other element goes to the base exporter. Nested elements are
 * written back through outputElement, so links inside a solution's content are expanded the same
 * way.
 */
package com.belbeno.nexpose.report;

import com.belbeno.doc.HTMLDocumentExporter;
import com.belbeno.doc.IDocElement;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionFix;
import com.belbeno.nexpose.plugin.SolutionLink;
import com.belbeno.nexpose.vuln.solution.IVulnerabilitySolutionManager;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;
import com.belbeno.xml.XmlTreeWalker;

import java.io.BufferedWriter;
import java.io.IOException;

public class ReportHTMLExporter extends HTMLDocumentExporter
{
    private IVulnerabilitySolutionManager m_solMgr;

    public ReportHTMLExporter( IVulnerabilitySolutionManager solMgr )
    {
        m_solMgr = solMgr;
    }

    @Override
    public void outputElement( IDocElement elem, BufferedWriter writer, String systemId ) throws IOException
    {
        if (elem instanceof SolutionLink)
        {
            output((SolutionLink) elem, writer, systemId);
        }
        else
        {
            super.outputElement(elem, writer, systemId);
        }
    }

    protected void output( SolutionLink link, BufferedWriter writer, String systemId ) throws IOException
    {
        // The div wrapper is written even when the solution ID resolves to nothing, which gives an
        // empty solution block rather than none.
        writer.write("\n<div class=\"solution\">\n");
        VulnerabilitySolution solution = m_solMgr.getSolution(link.getSolutionRef().getSolutionID());

        if (solution != null)
        {
            writer.write("<p><b>");
            // The summary is plain text, so it is escaped into XML entities; the fix description
            // and additional data are document elements and are rendered instead.
            XmlTreeWalker.convertToXmlEntities(solution.getSummary(), writer);
            writer.write("</b></p>\n");

            SolutionFix fix = solution.getFix();
            if (fix != null)
            {
                // Each part is optional: a missing fix, fix description or additional data is
                // skipped.
                if (fix.getDescription() != null)
                    outputElement(solution.getFix().getDescription(), writer, systemId);
            }

            IDocElement addData = solution.getAdditionalData();

            if (addData != null)
            {
                outputElement(addData, writer, systemId);
            }
        }

        writer.write("\n</div>\n");
    }
}
