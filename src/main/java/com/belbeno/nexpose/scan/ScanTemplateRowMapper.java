/*
 * Maps one template row to a BaseScanTemplate. It parses the stored XML with a new
 * ScanTemplateImporter or, when the XML is the placeholder marker, builds an empty ScanTemplate
 * carrying the row's ID. Either way the name is then taken from stmpl_name. Parse failures are
 * rethrown unchecked because processRow may only declare SQLException.
 */
package com.belbeno.nexpose.scan;

import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.io.IOException;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.xml.sax.SAXException;

public class ScanTemplateRowMapper extends BaseRowMapper<BaseScanTemplate> {
    @Override
    public BaseScanTemplate processRow(ResultSet rs) throws SQLException {

        final String id = rs.getString("stmpl_id");
        final String name = rs.getString("stmpl_name");
        final String xml = rs.getString("stmpl_xml");
        final ScanTemplateImporter importer = new ScanTemplateImporter(new ScanTemplateCiphers());
        BaseScanTemplate result = null;

        StringReader reader = null;
        try {
            reader = new StringReader(xml);

            if(ms_xmlPlaceHolder.equals(xml)) {
                //Do not parse placeholder templates as it will result in an exception being thrown
                result = new ScanTemplate();
                result.setID(id);
                result.setName(name);
            } else {
                importer.parse(reader);
                result = importer.getScanTemplate();
                // Because setName runs after parsing, the stmpl_name column replaces whatever name
                // the XML produced.
                result.setName(name);
            }
            return result;
        } catch (SAXException | IOException e) {
            throw new RuntimeException("Error parsing stored scan template", e);
        }
    }

    private static final String ms_xmlPlaceHolder = "PLACEHOLDER";
}
