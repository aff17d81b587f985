/*
 * Turns one report-template row into a ReportTemplate. A row whose rtmpl_xml column holds the
 * marker PLACEHOLDER gets a bare template built only from its ID, name and description columns,
 * while any other row is rebuilt by parsing its XML with ReportTemplateImporter. The deprecated
 * column is applied in both cases. When the XML cannot be read or parsed, the error is logged with
 * the template's ID and name and the row maps to null.
 */
package com.belbeno.nexpose.report;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.io.IOException;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.xml.sax.SAXException;

public class ReportTemplateRowMapper extends BaseRowMapper<ReportTemplate>
{
    @Override
    protected ReportTemplate processRow(ResultSet rs) throws SQLException
    {
        ReportTemplate template = null;

        String xml = rs.getString("rtmpl_xml");
        ReportTemplateID id = new ReportTemplateID(rs.getString("rtmpl_id"));
        String name = rs.getString("rtmpl_name");
        String description = rs.getString("rtmpl_desc");
        // JDBC getBoolean returns false for a SQL NULL, so a missing flag means not deprecated.
        Boolean deprecated = rs.getBoolean("deprecated");

        StringReader reader = new StringReader(xml);
        try
        {
            if ("PLACEHOLDER".equals(xml))
            {
                ReportTemplateDescriptor descriptor = new ReportTemplateDescriptor();
                descriptor.setName(name);
                descriptor.setDescription(description);
                template = new ReportTemplate();
                template.setID(id);
                template.addDescriptor(descriptor);
            }
            else
            {
                ReportTemplateImporter importer = new ReportTemplateImporter();
                importer.parse(reader);
                template = importer.getReportTemplate();
            }
            template.setDeprecated(deprecated);
        }
        catch (IOException | SAXException e)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Unable to parse the xml of report template {}-{} xml.", new String[] {id.getID(), name}, e);
        }

        return template;
    }
}
