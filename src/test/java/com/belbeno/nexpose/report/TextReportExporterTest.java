package com.belbeno.nexpose.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.doc.Document;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableCell;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * A report document written as plain text: sections with their titles, paragraphs wrapped at 80
 * columns, and tables with columns as wide as their widest cell.
 */
class TextReportExporterTest
{
    private static TableRow row(String... cells)
    {
        TableRow row = new TableRow();
        for (String cell : cells)
        {
            TableCell tableCell = new TableCell();
            tableCell.addChild(new Text(cell));
            row.addChild(tableCell);
        }
        return row;
    }

    @Test
    void writesSectionsWrappedParagraphsAndTables() throws Exception
    {
        Section summary = new Section("Executive Summary");
        summary.addChild(new Paragraph(new Text(String.join(" ", Collections.nCopies(30, "vulnerable")))));
        Table table = new Table();
        table.addChild(row("Asset", "Risk"));
        table.addChild(row("db01", "912"));
        summary.addChild(table);
        Document report = new Document("Audit");
        report.addChild(summary);

        StringWriter out = new StringWriter();
        new TextReportExporter().outputElement(report, out);
        List<String> lines = Arrays.stream(out.toString().split("\\R")).map(String::stripTrailing).filter(line -> !line.isBlank())
            .collect(Collectors.toList());

        assertEquals("Executive Summary", lines.get(0));
        assertTrue(lines.get(1).startsWith("  vulnerable vulnerable"));
        assertTrue(lines.stream().allMatch(line -> line.length() <= 80), String.join("\n", lines));
        assertEquals(List.of("  --------------", "  |Asset |Risk |", "  --------------", "  |db01  |912  |", "  --------------"),
            lines.subList(lines.size() - 5, lines.size()));
    }
}
