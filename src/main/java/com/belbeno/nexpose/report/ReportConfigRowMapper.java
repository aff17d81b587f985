/*
 * Maps a report configuration row to a ReportConfig bound to a fixed silo, resolving its template
 * through the repository and copying the delivery, SMTP, owner, timezone, language and ad hoc
 * columns.
 */
package com.belbeno.nexpose.report;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.nex.system.localization.LocalizationUtils;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

public class ReportConfigRowMapper extends BaseRowMapper<ReportConfig>
{
	private final SiloID m_siloID;

	private ReportTemplateRepository m_reportTemplateRepository;
	
	public ReportConfigRowMapper(SiloID siloID, ReportTemplateRepository reportTemplateRepository)
	{
		m_siloID = Objects.requireNonNull(siloID, "The silo ID parameter cannot be null.");
		m_reportTemplateRepository = Objects.requireNonNull(reportTemplateRepository, "The report template repository parameter cannot be null.");
	}
	
	/**
	 * @see com.belbeno.spring.jdbc.mapper.BaseRowMapper#processRow(java.sql.ResultSet)
	 */
	@Override
	public ReportConfig processRow(ResultSet resultSet)
	throws SQLException
	{
		ReportTemplateID templateID = new ReportTemplateID(resultSet.getString("rtmpl_id"));
		// The template is looked up per row, and a row pointing at an unknown template fails the
		// mapping with IllegalStateException instead of yielding a config with no template.
		ReportTemplate template = m_reportTemplateRepository.getReportTemplate(templateID);
		
		if (template == null){
			throw new IllegalStateException("The report template " + templateID + " does not exist.");
		}
		
		ReportConfig config = new ReportConfig(new ReportConfigID(m_siloID, resultSet.getInt("rpt_id")), resultSet.getString("rpt_name"), resultSet.getInt("delivery_bits"), template);
		config.setSMTPServer(resultSet.getString("smtp_relay"));
		config.setEmailSender(resultSet.getString("smtp_from"));
		config.setOwner(resultSet.getInt("created_by"));
        String tz = resultSet.getString("timezone");
        // wasNull reports on the last column read, so this check must follow the timezone read
        // directly; a SQL NULL leaves the config's existing timezone in place.
        if (!resultSet.wasNull()) {
        	config.setTimezone(tz);
        }
        config.setLanguage(LocalizationUtils.toLocale(resultSet.getString("language")));
        config.setAdHoc(resultSet.getBoolean("ad_hoc"));
        
        return config;
	}
}
