package com.belbeno.nexpose.report.repo;

import com.belbeno.io.IOTools;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementFactory;
import com.belbeno.nexpose.report.ReportTemplate;
import com.belbeno.nexpose.report.ReportTemplateDescriptor;
import com.belbeno.nexpose.report.ReportTemplateExporter;
import com.belbeno.nexpose.report.ReportTemplateImporter;
import com.belbeno.nexpose.repositories.BaseRepository;
import com.belbeno.util.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.SAXException;

/** A central repository for managing report templates in the data store.
 *
 */
@Deprecated
public class ReportTemplateRepository extends BaseRepository
{
	/**
     * Constructs a template repository without a data store manager.
     */
	ReportTemplateRepository()
	{
		super();
	}

	/** Constructor.
	 *
	 * @param dsm Data store manager.
	 * @throws DataStoreException If a problem occurs with the data store.
	 */
	public ReportTemplateRepository(DataStoreManager dsm)
	throws DataStoreException
	{
		super(dsm, "report-templates.xml");
	}

	/** Retrieves all global report templates.
	 *
	 * @return {@link Collection} of report templates.
	 * @throws ReportTemplateRepositoryException If a problem occurs during data retrieval.
	 */
	public Collection<ReportTemplate> getReportTemplates()
	throws ReportTemplateRepositoryException
	{
		try {
			// Every repository operation locks on m_dsm, so reads and writes through this manager
			// never overlap. Nested calls from the create and remove methods re-enter the same
			// monitor.
			synchronized (m_dsm) {
				final String queryName = "q_getGlobalReportTemplates";
				LegacyPreparedStatementFactory qf = getStatementFactory(queryName);

				ResultSet rs = null;
				// A set drops templates that compare equal and keeps no row order; an empty result
				// gives an empty collection, never null.
				Set<ReportTemplate> reportTemplates = new HashSet<ReportTemplate>();
				try {
					rs = qf.executeQuery(getConnection());
					while (rs.next()) {
						ReportTemplate reportTemplate = extractReportTemplate(rs);
						reportTemplates.add(reportTemplate);
					}
				}
				finally {
					closeResultSet(rs, true);
				}

				return reportTemplates;
			}
		}
		catch (SQLException ex) {
			throw new ReportTemplateRepositoryException(ex);
		}
	}

	/** Retrieves all report templates of a silo.
	 *
	 * @param siloID Identifier of a silo.
	 * @return {@link Collection} of report templates.
	 * @throws ReportTemplateRepositoryException If a problem occurs during data retrieval.
	 */
	public Collection<ReportTemplate> getReportTemplates(SiloID siloID)
	throws ReportTemplateRepositoryException
	{
		if (siloID == null) {
			throw new IllegalArgumentException("Silo ID cannot be null.");
		}

		try {
			synchronized (m_dsm) {
				// The silo query below is given no silo ID parameter, so the login silo check runs
				// first, inside the lock.
				checkLoginSiloID(siloID);

				final String queryName = "q_getSiloReportTemplates";
				LegacyPreparedStatementFactory qf = getStatementFactory(queryName);

				ResultSet rs = null;
				Set<ReportTemplate> reportTemplates = new HashSet<ReportTemplate>();
				try {
					rs = qf.executeQuery(getConnection());
					while (rs.next()) {
						ReportTemplate reportTemplate = extractReportTemplate(rs);
						reportTemplates.add(reportTemplate);
					}
				}
				finally {
					closeResultSet(rs, true);
				}

				return reportTemplates;
			}
		}
		catch (SQLException ex) {
			throw new ReportTemplateRepositoryException(ex);
		}
	}

	/** Retrieves a report template by its identifier.
	 *
	 * @param reportTemplateID Identifier of a report template.
	 * @return Representation of a report template.
	 * @throws ReportTemplateRepositoryException If a problem occurs during data retrieval.
	 */
	public ReportTemplate getReportTemplate(ReportTemplateID reportTemplateID)
	throws ReportTemplateRepositoryException
	{
		if (reportTemplateID == null) {
			throw new IllegalArgumentException("Report template ID cannot be null.");
		}

		try {
			synchronized (m_dsm) {
				final String queryName = "q_getGlobalReportTemplate";
				LegacyPreparedStatementFactory qf = getStatementFactory(queryName);
				qf.setParam("rtTempID", reportTemplateID);

				ResultSet rs = null;
				try {
					rs = qf.executeQuery(getConnection());
					// Only the first matching row is used; if no row matches, the method returns
					// null rather than throwing.
					if (rs.next()) {
						return extractReportTemplate(rs);
					}
				}
				finally {
					closeResultSet(rs, true);
				}

				return null;
			}
		}
		catch (SQLException ex) {
			throw new ReportTemplateRepositoryException(ex);
		}
	}

	/** Retrieves a report template by its identifier.
	 *
	 * @param siloID Identifier of a silo.
	 * @param reportTemplateID Identifier of a report template.
	 * @return Representation of a report template.
	 * @throws ReportTemplateRepositoryException If a problem occurs during data retrieval.
	 */
	public ReportTemplate getReportTemplate(SiloID siloID, ReportTemplateID reportTemplateID)
	throws ReportTemplateRepositoryException
	{
		if (siloID == null) {
			throw new IllegalArgumentException("Silo ID cannot be null.");
		}
		if (reportTemplateID == null) {
			throw new IllegalArgumentException("Report template ID cannot be null.");
		}

		try {
			synchronized (m_dsm) {
				checkLoginSiloID(siloID);

				final String queryName = "q_getSiloReportTemplate";
				LegacyPreparedStatementFactory qf = getStatementFactory(queryName);
				qf.setParam("rtTempID", reportTemplateID);

				ResultSet rs = null;
				try {
					rs = qf.executeQuery(getConnection());
					if (rs.next()) {
						return extractReportTemplate(rs);
					}
				}
				finally {
					closeResultSet(rs, true);
				}

				return null;
			}
		}
		catch (SQLException ex) {
			throw new ReportTemplateRepositoryException(ex);
		}
	}

	/** Retrieves a report template ID by name.
	 *
	 * @param name Name of a report template.
	 * @return Identifier of a report template.
	 * @throws ReportTemplateRepositoryException If a problem occurs during data retrieval.
	 */
	public String getReportTemplateID(String name)
	throws ReportTemplateRepositoryException
	{
		if (name == null) {
			throw new IllegalArgumentException("Report template name cannot be null.");
		}

		try {
			synchronized (m_dsm) {
				final String queryName = "q_getGlobalReportTemplateID";
				LegacyPreparedStatementFactory qf = getStatementFactory(queryName);
				qf.setParam("rtTempNm", name);

				ResultSet rs = null;
				try {
					rs = qf.executeQuery(getConnection());
					// Returns the first column of the first row only, or null when no template has
					// this name.
					if (rs.next()) {
						return rs.getString(1);
					}
				}
				finally {
					closeResultSet(rs, true);
				}

				return null;
			}
		}
		catch (SQLException ex) {
			throw new ReportTemplateRepositoryException(ex);
		}
	}

	/** Retrieves a report template ID by name for a particular silo.
	 *
	 * @param siloID Identifier of a silo.
	 * @param name Name of a report template.
	 * @return Identifier of a report template.
	 * @throws ReportTemplateRepositoryException If a problem occurs during data retrieval.
	 */
	public String getReportTemplateID(SiloID siloID, String name)
	throws ReportTemplateRepositoryException
	{
		if (siloID == null) {
			throw new IllegalArgumentException("Silo ID cannot be null.");
		}

		try {
			synchronized (m_dsm) {
				checkLoginSiloID(siloID);

				final String queryName = "q_getSiloReportTemplateID";
				LegacyPreparedStatementFactory qf = getStatementFactory(queryName);
				qf.setParam("rtTempNm", name);

				// The result set is opened before the try, so a failing query leaves nothing to
				// close here.
				ResultSet rs = qf.executeQuery(getConnection());
				try {
					if (rs.next()) {
						return rs.getString(1);
					}
				}
				finally {
					closeResultSet(rs, true);
				}

				return null;
			}
		}
		catch (SQLException ex) {
			throw new ReportTemplateRepositoryException(ex);
		}
	}

	/** Stores a new custom report template in the database.
	 *
	 * @param reportTemplate Representation of a report template.
	 * @throws ReportTemplateRepositoryException If a problem occurs during data write.
	 */
	public void createCustomReportTemplate(ReportTemplate reportTemplate)
	throws ReportTemplateRepositoryException
	{
		if (reportTemplate == null) {
			throw new IllegalArgumentException("Report template object cannot be null");
		}

		try {
			synchronized (m_dsm) {
				ReportTemplateDescriptor descriptor = reportTemplate.getDescriptor();
				String name = descriptor.getName();
				// The name lookup and the insert run under the same lock on m_dsm. The nested call
				// re-enters that monitor, which Java allows. Another caller locking m_dsm
				// therefore cannot add the same name between the check and the write; a duplicate
				// name is rejected with an exception.
				String existingTemplateID = getReportTemplateID(name);
				if (existingTemplateID != null) {
					throw new ReportTemplateRepositoryException("A template by the specified name "  + name + " already exists.");
				}
				setUpQueryParam("q_newGlobalReportTemplate", reportTemplate).executeUpdate(getConnection());
			}
		}
		catch (SQLException ex) {
			throw new ReportTemplateRepositoryException(ex);
		}
	}

	/** Stores a new custom report template in the database.
	 *
	 * @param siloID Identifier of a silo.
	 * @param reportTemplate Representation of a report template.
	 * @throws ReportTemplateRepositoryException If a problem occurs during data write.
	 */
	public void createCustomReportTemplate(SiloID siloID, ReportTemplate reportTemplate)
	throws ReportTemplateRepositoryException
	{
		if (siloID == null) {
			throw new IllegalArgumentException("Silo ID cannot be null.");
		}

		try {
			synchronized (m_dsm) {
				checkLoginSiloID(siloID);

				String name = reportTemplate.getDescriptor().getName();
				// The duplicate-name check is scoped to the silo, so the same name may exist in
				// another silo or globally.
				String existingTemplateID = getReportTemplateID(siloID, name);
				if (existingTemplateID != null) {
					throw new ReportTemplateRepositoryException("A template by the specified name "  + name + " already exists.");
				}
				setUpQueryParam("q_newSiloReportTemplate", reportTemplate).executeUpdate(getConnection());
			}
		}
		catch (SQLException ex) {
			throw new ReportTemplateRepositoryException(ex);
		}
	}

	/** Updates a custom report template in the database.
	 *
	 * @param reportTemplate Representation of a report template.
	 * @throws ReportTemplateRepositoryException If a problem occurs during data write.
	 */
	public void updateCustomReportTemplate(ReportTemplate reportTemplate)
	throws ReportTemplateRepositoryException
	{
		if (reportTemplate == null) {
			throw new IllegalArgumentException("Report template object cannot be empty");
		}

		try {
			synchronized (m_dsm) {
				setUpQueryParam("q_updateGlobalReportTemplate", reportTemplate).executeUpdate(getConnection());
			}
		}
		catch (SQLException ex) {
			throw new ReportTemplateRepositoryException(ex);
		}
	}

	/** Updates a custom report template in the database.
	 *
	 * @param siloID Identifier of a silo.
	 * @param reportTemplate Representation of a report template.
	 * @throws ReportTemplateRepositoryException If a problem occurs during data write.
	 */
	public void updateCustomReportTemplate(SiloID siloID, ReportTemplate reportTemplate)
	throws ReportTemplateRepositoryException
	{
		if (siloID == null) {
			throw new IllegalArgumentException("Silo ID cannot be null.");
		}
		if (reportTemplate == null) {
			throw new IllegalArgumentException("Report template object cannot be null");
		}

		try {
			synchronized (m_dsm) {
				checkLoginSiloID(siloID);

				setUpQueryParam("q_updateSiloReportTemplate", reportTemplate).executeUpdate(getConnection());
			}
		}
		catch (SQLException ex) {
			throw new ReportTemplateRepositoryException(ex);
		}
	}

	/** Removes a custom template from the database.
	 *
	 * @param reportTemplateID Identifier of a report template.
	 * @throws ReportTemplateRepositoryException If a problem occurs during data write.
	 */
	public void removeCustomReportTemplate(ReportTemplateID reportTemplateID)
	throws ReportTemplateRepositoryException
	{
		if (reportTemplateID == null) {
			throw new IllegalArgumentException("Report template identifier cannot be null.");
		}

		try {
			synchronized (m_dsm) {
				ReportTemplate rt = getReportTemplate(reportTemplateID);
				if (rt == null) {
					throw new ReportTemplateRepositoryException("The report template " + reportTemplateID + " does not exist.");
				}

				final String queryName = "q_removeGlobalReportTemplate";
				LegacyPreparedStatementFactory qf = getStatementFactory(queryName);
				qf.setParam("rtTempID", reportTemplateID);
				// The existence check above turns a missing ID into a "does not exist" error
				// instead of a silent zero-row delete.
				int numRowsDeleted = qf.executeUpdate(getConnection());

				// A negative count is reported as the template being in use by reports; a count of
				// zero is not treated as an error.
				if (numRowsDeleted < 0) {
					throw new ReportTemplateRepositoryException("The report template cannot be deleted. It is in use by one or more reports.");
				}
			}
		}
		catch (SQLException ex) {
			throw new ReportTemplateRepositoryException(ex);
		}
	}

	/** Removes a custom template from the database.
	 *
	 * @param siloID Identifier of a silo.
	 * @param reportTemplateID Identifier of a report template.
	 * @throws ReportTemplateRepositoryException If a problem occurs during data write.
	 */
	public void removeCustomReportTemplate(SiloID siloID, ReportTemplateID reportTemplateID)
	throws ReportTemplateRepositoryException
	{
		if (siloID == null) {
			throw new IllegalArgumentException("Silo ID cannot be null.");
		}

		if (reportTemplateID == null) {
			throw new IllegalArgumentException("Report template identifier cannot be null.");
		}

		try {
			synchronized (m_dsm) {
				checkLoginSiloID(siloID);

				ReportTemplate rt = getReportTemplate(siloID, reportTemplateID);
				if (rt == null) {
					throw new ReportTemplateRepositoryException("The report template " + reportTemplateID + " does not exist.");
				}

				final String queryName = "q_removeSiloReportTemplate";
				LegacyPreparedStatementFactory qf = getStatementFactory(queryName);
				qf.setParam("rtTempID", reportTemplateID);
				int numRowsDeleted = qf.executeUpdate(getConnection());

				// A negative count is reported as the template being in use by reports; a count of
				// zero is not treated as an error.
				if (numRowsDeleted < 0) {
					throw new ReportTemplateRepositoryException("The report template cannot be deleted. It is in use by one or more reports.");
				}
			}
		}
		catch (SQLException ex) {
			throw new ReportTemplateRepositoryException(ex);
		}
	}

	@Override
	protected Timestamp getTimeStamp()
	{
		// Each call gives the current wall-clock time, so every create or update stamps the row
		// with the moment its parameters were built.
		return new Timestamp(System.currentTimeMillis());
	}

	private LegacyPreparedStatementFactory setUpQueryParam(final String queryName, final ReportTemplate reportTemplate)
	throws ReportTemplateRepositoryException
	{
		try {
			ReportTemplateDescriptor descriptor = reportTemplate.getDescriptor();
			LegacyPreparedStatementFactory qf = getStatementFactory(queryName);

			StringWriter writer = new StringWriter();
			ReportTemplateExporter xmlExporter = new ReportTemplateExporter();
			xmlExporter.export(reportTemplate, writer);
			String xml = writer.toString();

			// The MD5 is taken over the same exported string that is stored as reportTemplateXML,
			// so the two parameters always describe identical text. If the stored XML is ever
			// produced differently, the hash has to be recomputed from that same string.
			String md5Hex = StringUtils.toHexString(IOTools.digestReader(new StringReader(xml), "MD5"));

			// Every query built here receives the same seven named parameters, so the new and
			// update queries for both global and silo scope must all accept these names.
			qf.setParam("rtTempID", reportTemplate.getID());
			qf.setParam("rtTempName", descriptor.getName());
			qf.setParam("rtTempDesc", descriptor.getDescription());
			qf.setParam("reportTemplateXML", writer.toString());
			qf.setParam("reportTemplateMd5", md5Hex.toString());
			// The timestamp is taken once per statement, after the XML and hash, so it reflects
			// when this write was prepared.
			qf.setParam("timeStamp", getTimeStamp());
			qf.setParam("deprecated", Boolean.valueOf(reportTemplate.isDeprecated()));

			return qf;
		}
		catch (NoSuchAlgorithmException ex) {
			throw new ReportTemplateRepositoryException(ex);
		}
		catch (SQLException ex) {
			throw new ReportTemplateRepositoryException(ex);
		}
		catch (IOException ex) {
			throw new ReportTemplateRepositoryException(ex);
		}
	}

	// Builds a report template from the current row of the result set
	private ReportTemplate extractReportTemplate(ResultSet rs)
	throws ReportTemplateRepositoryException
	{
		try {
			ReportTemplateID reportTemplateID = new ReportTemplateID(rs.getString("rtmpl_id"));
			String name = rs.getString("rtmpl_name");
			String description = rs.getString("rtmpl_desc");
			String xml = rs.getString("rtmpl_xml");
			Boolean deprecated = rs.getBoolean("deprecated");
			ReportTemplateImporter importer = new ReportTemplateImporter();

			// XML read and details copy
			ReportTemplate reportTemplate = null;
			StringReader reader = new StringReader(xml);
			// A stored XML of exactly "PLACEHOLDER" marks a row with no template body, so the
			// template is built from the name and description columns alone. Any other value is
			// parsed as template XML, and the ID and name then come from that XML rather than from
			// the rtmpl_id and rtmpl_name columns.
			if ("PLACEHOLDER".equals(xml)) {
				// Create EMPTY template by copying details from column
				ReportTemplateDescriptor rtd = new ReportTemplateDescriptor();
				rtd.setName(name);
				rtd.setDescription(description);
				reportTemplate = new ReportTemplate();
				reportTemplate.setID(reportTemplateID);
				reportTemplate.addDescriptor(rtd);
			}
			else {
				// Create complex template
				importer.parse(reader);
				reportTemplate = importer.getReportTemplate();
			}

			// The deprecated column always overrides whatever the XML carried. JDBC getBoolean
			// yields false for an SQL NULL, so a null column reads as not deprecated.
			reportTemplate.setDeprecated(deprecated);

			return reportTemplate;
		}
		catch (SQLException ex) {
			throw new ReportTemplateRepositoryException(ex);
		}
		catch (SAXException ex) {
			throw new ReportTemplateRepositoryException(ex);
		}
		catch (IOException ex) {
			throw new ReportTemplateRepositoryException(ex);
		}
	}
}
