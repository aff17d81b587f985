package com.belbeno.nexpose.report;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.doc.Document;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableCell;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * A report document written as an HTML page: title, section heading, paragraph and table, with the
 * report's own text escaped.
 */
class HTMLReportExporterTest
{
    @Test
    void writesThePageWithEscapedText() throws Exception
    {
        Section findings = new Section("Findings");
        findings.addChild(new Paragraph(new Text("Banner <script>alert(1)</script> & more")));
        TableCell cell = new TableCell();
        cell.addChild(new Text("db01"));
        TableRow row = new TableRow();
        row.addChild(cell);
        Table table = new Table("Assets");
        table.addChild(row);
        findings.addChild(table);
        Document report = new Document("Audit <Q4> & risks");
        report.addChild(findings);

        HTMLReportExporter exporter = new HTMLReportExporter();
        exporter.setProperty("HTMLStylesheets", "");
        StringWriter out = new StringWriter();
        exporter.outputElement(report, out);
        String html = out.toString();

        assertTrue(html.contains("<TITLE>Audit &lt;Q4&gt; &amp; risks</TITLE>"), html);
        assertTrue(html.contains("<H1 CLASS=\"Section1\">Findings</H1>"), html);
        assertTrue(html.contains("Banner &lt;script&gt;alert(1)&lt;/script&gt; &amp; more"), html);
        assertFalse(html.contains("<script>"), html);
        assertTrue(html.matches("(?s).*<TABLE[^>]*>\\s*<CAPTION>Assets</CAPTION>.*<TD[^>]*>.*db01.*</TABLE>.*</BODY>\\s*</HTML>\\s*"), html);
    }
}
