/*
 * Writes the given report configurations as a three-column DynTable XML document: a hidden numeric
 * configuration ID, the name and the time of its latest generated report. Rows follow the
 * iteration order of the supplied collection.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nexpose.report.ReportConfigSummary;
import com.belbeno.nexpose.report.ReportSummary;
import com.belbeno.nexpose.report.service.ReportServiceException;

import java.io.IOException;
import java.util.Collection;

public class ReportsForCreatorExporter
{
  public ReportsForCreatorExporter()
  {
  }

  public void export(BufferedFormattedWriter out,
                     String id,
                     int userID,
                     Collection<ReportConfigSummary> reports) throws IOException, ReportServiceException
  {
    out.write("<DynTable>");

    out.write("<MetaData cols=\"3\" id=\"");
    out.writeEscaped(id);
    out.write("\">");

    out.write("<Column name=\"Report ID\" type=\"number\" hidden=\"true\"/>");
    out.write("<Column name=\"Report Name\" type=\"istring\"/>");
    out.write("<Column name=\"Most Recent Report\" type=\"date\"/>");

    out.write("</MetaData>");

    out.write("<Data>");

    for (ReportConfigSummary summary : reports)
    {
      ReportSummary mostRecentReportConfig = summary.getMostRecentReportSummary();

      out.write("<tr><td>");
      // The configuration ID is an int written as plain digits, suiting the hidden number column.
      out.write(Integer.toString(summary.getID().getConfigID()));

      out.write("</td><td>");
      out.writeEscaped(summary.getName());

      out.write("</td><td>");
      // A configuration with no generated report gets -1 in the date column; otherwise the
      // generation time value is written as a long.
      if(mostRecentReportConfig == null)
      {
        out.write(Long.toString(-1));
      }
      else
      {
        out.write(Long.toString(mostRecentReportConfig.getGeneratedOn()));
      }

      out.write("</td></tr>");
    }

    out.write("</Data>");
    out.write("</DynTable>");

    // Flushes after the closing tags so the caller receives the complete table.
    out.flush();
  }
}
