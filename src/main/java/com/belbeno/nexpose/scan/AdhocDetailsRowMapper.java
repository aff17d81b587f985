/*
 * Builds an AdhocScanDetails from one result-set row, reading the template ID, template name and
 * engine ID columns.
 */
package com.belbeno.nexpose.scan;

import com.belbeno.nex.nsc.scan.ScanTemplateID;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

public class AdhocDetailsRowMapper extends BaseRowMapper<AdhocScanDetails> {

	@Override
	public AdhocScanDetails processRow(ResultSet rs) throws SQLException {
		ScanTemplateID sTemplateID = new ScanTemplateID(getString(rs, "stmpl_id"));
		String sTemplateName = getString(rs, "stmpl_name");
		// JDBC getInt yields 0 when engine_id is SQL NULL.
		int scanEngineID = rs.getInt("engine_id");
		
		return new AdhocScanDetails(sTemplateID, sTemplateName, scanEngineID);
	}
}
