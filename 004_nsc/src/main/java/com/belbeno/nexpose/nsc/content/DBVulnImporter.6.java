package com.belbeno.nexpose.nsc.content;
import com.belbeno.db.postgres.ISchema;
import com.belbeno.db.postgres.Postgres;
import com.belbeno.db.postgres.SearchPath;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityID;
import com.belbeno.nex.system.db.schema.Schema;
import com.belbeno.nex.system.db.schema.SchemaProvider;
import com.belbeno.nex.system.db.schema.SchemaType;
import com.belbeno.nex.system.db.schema.SiloSchema;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.util.SortedList;
import com.belbeno.xml.XmlDocumentBuilder;
import com.belbeno.xml.XmlTreeWalker;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DBVulnImporter
{
	/** All vulnerabilities that were modified in the current import process. Key is the modified vulnerability, value is the unmodified vulnerability */
	private Map<Vulnerability, Vulnerability> m_modifiedVulns = new ConcurrentHashMap<>();
	private SchemaProvider m_schemaProvider;

	/**
	 * Only the resource ids can change after construction. m_requiresUpdate decides whether the
	 * stored state is fetched into m_modifiedVulns.
	 */
	static class VulnerabilityRecord {
		final VulnerabilityID m_vulnID;
		final VulnerabilityNaturalID m_nexID;
		final Vulnerability m_vuln;
		final boolean m_requiresUpdate;

		int m_titleResourceID;
		int m_descResourceID;
		int m_specialNoteResourceID;

		public VulnerabilityRecord(VulnerabilityID vulnID, VulnerabilityNaturalID nexID, Vulnerability vuln, int titleResourceID, int descResourceID, int specialNoteResourceID, boolean requiresUpdate) {
			m_vulnID = vulnID;
			m_nexID = nexID;
			m_vuln = vuln;

			m_titleResourceID = titleResourceID;
			m_descResourceID = descResourceID;
			m_specialNoteResourceID = specialNoteResourceID;

			m_requiresUpdate = requiresUpdate;
		}
	}


	void storeCategories(Connection conn, File... categoryFiles) throws SQLException, IOException {
		int totalCategories = 0;
		int totalVulns = 0;
		int totalTags = 0;

		SortedList<String> tagNames = new SortedList<>(new ArrayList<>(60));
		SortedList<String> vulnNexIDs = new SortedList<>(new ArrayList<>(50));
		for (int i = 0; i < categoryFiles.length; i++) {
			Document doc;
			try {
				doc = XmlDocumentBuilder.createXmlDocument(categoryFiles[i], false);
			} catch(SAXException e) {
				LoggerConstants.DEFAULT_LOGGER.warn("Problem loading category file {}.", categoryFiles[i], e);
				continue;
			}

			Element rootEl = doc.getDocumentElement();
			String name = rootEl.getAttribute("name");
			// DOM returns an empty string for a missing attribute, so the length check is what
			// catches an absent name.
			if (name == null || name.length() == 0) {
				LoggerConstants.DEFAULT_LOGGER.warn("Missing vulnerability category name in category file {}.", categoryFiles[i]);
				continue;
			}

			// lookup the vuln category
			int categoryID = -1;
			try (PreparedStatement pstmt = conn.prepareStatement("SELECT vcat_id FROM vcat_defs WHERE vcat_name = ?")) {
				pstmt.setString(1, name);
				try (ResultSet rs = pstmt.executeQuery()) {
					if (rs.next()) {
						categoryID = rs.getInt(1);
					}
				}
			}

			// clear the cache
			tagNames.clear();
			vulnNexIDs.clear();

			if (categoryID == -1) {
				// category doesn't exist yet, create it
				try (PreparedStatement pstmt = conn.prepareStatement("INSERT INTO vcat_defs (vcat_name) VALUES (?)", Statement.RETURN_GENERATED_KEYS)) {
					pstmt.setString(1, name);
					totalCategories += pstmt.executeUpdate();

					try (ResultSet results = pstmt.getGeneratedKeys()) {
						if (results.next()) {
							categoryID = results.getInt(1);
						} else {
							LoggerConstants.DEFAULT_LOGGER.warn("Problem adding vulnerability category {}.", name);
							// Skips this file's vulnerabilities and tags when no key comes back;
							// the statement and result set are still closed.
							continue;
						}
					}
				}
			} else {
				//try to reduce the number of db queries by caching what each category already has
				try (PreparedStatement pstmt = conn.prepareStatement(
						"SELECT v.vuln_nexid FROM vuln_cats c, vuln_defs v WHERE c.vcat_id = ? AND c.vuln_id = v.vuln_id")) {
					pstmt.setInt(1, categoryID);
					try (ResultSet results = pstmt.executeQuery()) {
						while (results.next()) {
							vulnNexIDs.add(results.getString(1));
						}
					}
				}

				try (PreparedStatement pstmt = conn.prepareStatement(
						"SELECT t.vtag_name FROM vcat_tags c, vtag_defs t WHERE c.vcat_id = ? AND c.vtag_id = t.vtag_id")) {
					pstmt.setInt(1, categoryID);
					try (ResultSet results = pstmt.executeQuery()) {
						while (results.next()) {
							tagNames.add(results.getString(1));
						}
					}
				}
			}

			XmlTreeWalker walker = new XmlTreeWalker(rootEl);
			Element el = walker.getNextElement(null, 8);
			while (el != null) {
				String nodeName = el.getTagName();
				if (nodeName.equals("vuln")) {
					String nexVulnID = el.getAttribute("id").toLowerCase();
					// Ids are lowercased before the cache lookup, so the comparison only matches
					// stored vuln_nexid values that are lowercase. The cache is not updated after
					// an insert.
					if (!vulnNexIDs.contains(nexVulnID)) {
						// insert the vuln/cat assoc
						try (PreparedStatement pstmt = conn.prepareStatement("INSERT INTO vuln_cats (vuln_id, vcat_id) SELECT vuln_id, ? FROM vuln_defs WHERE vuln_nexid = ?")) {
							pstmt.setInt(1, categoryID);
							pstmt.setString(2, nexVulnID);
							totalVulns += pstmt.executeUpdate();
						}
					}
				} else if (nodeName.equals("tag")) {
					String tag = XmlTreeWalker.getElementData(el);
					if (!tagNames.contains(tag)) {
						// insert the cat/tag assoc
						try (PreparedStatement pstmt = conn.prepareStatement("INSERT INTO vcat_tags (vtag_id, vcat_id) SELECT vtag_id, ? FROM vtag_defs WHERE vtag_name = ?")) {
							pstmt.setInt(1, categoryID);
							pstmt.setString(2, tag);
							totalTags += pstmt.executeUpdate();
						}
					}
				}

				el = walker.getNextElement(null, 4);
			}
		}

		LoggerConstants.DEFAULT_LOGGER.info("Imported {} new categories, categorized {} vulnerabilities and {} tags.", totalCategories, totalVulns, totalTags);
	}

	/**
	 * Re-creates, or drops when dropTable is set, the indexes on oldTable and the foreign keys
	 * that reference it, first in the global schema and then in each silo schema. oldTable is
	 * spliced into both patterns as a regular expression, not as a literal name.
	 */
	private void alterTableConstraints(List<SiloID> siloIDList, Statement statement, String oldTable, boolean dropTable) throws SQLException, IOException {
		// regular expression to strip out index names
		Pattern indexPat = Pattern.compile("create\\s+(?:unique\\s+)?index\\s+([^\\s]+)\\s+on\\s+(?:" + oldTable + ")\\s+.+",  Pattern.CASE_INSENSITIVE);
		Pattern constrPat = Pattern.compile("alter\\s+table\\s+([^\\s]+)\\s+add\\s+constraint\\s+([^\\s]+)\\s+.+\\sreferences\\s+(?:" + oldTable + ")\\s+.+",  Pattern.CASE_INSENSITIVE);

		// remember the current search path so it can be restored afterwards
		SearchPath path = Postgres.getSearchPath(statement.getConnection());
		// The finally block restores the saved search path even when a command fails part way
		// through a silo.
		try {
			// alter all the table indexes
			try (Reader ddl = m_schemaProvider.getSchemaDDL(SchemaType.GLOBAL)) {
				DBCommandRunner runner;
				if (dropTable)
					runner = getDropIndexCommandRunner(Schema.GLOBAL_SCHEMA, ddl, statement, indexPat);
				else
					runner = getCommandRunner(Schema.GLOBAL_SCHEMA, ddl, statement);

				runner.runCommands(indexPat);
			}

			// alter all the table constraints
			try (Reader ddl = m_schemaProvider.getSchemaDDL(SchemaType.GLOBAL)) {
				DBCommandRunner runner;
				if (dropTable)
					runner = getDropConstraintCommandRunner(Schema.GLOBAL_SCHEMA, ddl, statement, constrPat);
				else
					runner = getCommandRunner(Schema.GLOBAL_SCHEMA, ddl, statement);

				runner.runCommands(constrPat);
			}

			for (SiloID siloId : siloIDList) {
				LoggerConstants.DEFAULT_LOGGER.info("Processing SQL for {} silo.", siloId.getID());

				// switch to the silo schema
				SiloSchema siloSchema = new SiloSchema(siloId);
				// Silo first, then global, so unqualified names in the silo DDL resolve to silo
				// tables before global ones.
				Postgres.setSearchPath(statement.getConnection(), new ISchema[]{siloSchema, Schema.GLOBAL_SCHEMA});

				// alter all the table indexes
				try (Reader ddl = m_schemaProvider.getSchemaDDL(SchemaType.SILO)) {
					DBCommandRunner runner;
					if (dropTable)
						runner = getDropIndexCommandRunner(siloSchema, ddl, statement, indexPat);
					else
						runner = getCommandRunner(siloSchema, ddl, statement);

					runner.runCommands(indexPat);
				}

				// alter all the table constraints
				try (Reader ddl = m_schemaProvider.getSchemaDDL(SchemaType.SILO)) {
					DBCommandRunner runner;
					if (dropTable)
						runner = getDropConstraintCommandRunner(siloSchema, ddl, statement, constrPat);
					else
						runner = getCommandRunner(siloSchema, ddl, statement);

					runner.runCommands(constrPat);
				}
			}
		} finally {
			Postgres.setSearchPath(statement.getConnection(), path);				
		}
	}

	/** Populates {@link #m_modifiedVulns} with the database state of every record that requires an update */
	private void getModifiedVulnsFromDatabase(Collection<VulnerabilityRecord> vulnerabilityRecords, Connection connection) throws SQLException {
		// The statement is prepared once and reused for every record. The LEFT JOINs keep a row
		// for vulnerabilities with no references or tags, leaving those arrays null.
		PreparedStatement statement = connection.prepareStatement(
            // get the categories and references through array_aggregates
            "WITH vulns AS ( " +
                "  SELECT vuln_id, severity, dt_published, dt_added, dt_modified, cvss_score, " +
                "  get_localized_string(get_default_language_id(), vuln_defs.title) as title " +
                "  FROM vuln_defs " +
                "   WHERE vuln_nexid = ? " +
                "  ), cves AS ( " +
                "  SELECT vuln_id, array_agg(source) AS cve_sources, array_agg(info) AS cve_ids " +
                "  FROM ref_defs " +
                "  JOIN vuln_refs USING (ref_id) " +
                "  JOIN vulns USING (vuln_id) " +
				"  GROUP BY vuln_id " +
                "), vuln_categories AS ( " +
                "  SELECT vuln_id, array_agg(vtag.vtag_name) AS categories " +
                "  FROM vtag_defs vtag " +
                "  JOIN vuln_tags USING (vtag_id) " +
                "  JOIN vulns USING (vuln_id) " +
                "  GROUP BY vuln_id " +
                ") SELECT vuln_id, severity, cvss_score, title, cve_sources, cve_ids, categories" +
                " FROM vulns" +
                " LEFT JOIN cves USING (vuln_id)" +
                " LEFT JOIN vuln_categories USING (vuln_id)"
        );

		for (VulnerabilityRecord record: vulnerabilityRecords) {
			if (!record.m_requiresUpdate)
				continue;

			// An SQL failure only loses this record's entry. The RuntimeException for a missing
			// row is not caught here and ends the loop.
			try {
				Vulnerability dbVuln = getVulnFromDatabase(statement, record.m_nexID);
				// Keyed by the incoming vulnerability, with the state still stored in the database
				// as the value.
				m_modifiedVulns.put(record.m_vuln, dbVuln);
			} catch (SQLException e) {
				LoggerConstants.DEFAULT_LOGGER.error("Problem retrieving vulnerability {} from the database", record.m_nexID, e);
			}
		}
    }
	 
	private Vulnerability getVulnFromDatabase(PreparedStatement statement, VulnerabilityNaturalID nexID) throws SQLException {
		statement.setString(1, nexID.getID());
		ResultSet results = statement.executeQuery();
		if (!results.next())
						throw new RuntimeException("Vuln id " + nexID + " was supposed to already exist in the database, but it could not be found");
		
		String title = results.getString("title");
		int severity = results.getInt("severity");
		// JDBC returns 0 for a NULL cvss_score or severity.
		double cvss = results.getDouble("cvss_score");
		// NULL arrays from the LEFT JOINs become empty arrays, so the loops below run zero times.
		Array categoriesSQLArray = results.getArray("categories");
		String[] categories = categoriesSQLArray == null ? new String[0] : (String[])categoriesSQLArray.getArray();

		Array referencesSources = results.getArray("cve_sources");
		String[] referencesSourcesArray = referencesSources == null ? new String[0] : (String[]) referencesSources.getArray();
		Array referencesIds = results.getArray("cve_ids");
		String[] referencesIDsArray = referencesIds == null ? new String[0] : (String[]) referencesIds.getArray();

		Vulnerability vuln = new Vulnerability(nexID, title, severity);
		vuln.setVulnerabilitySeverity(severity);
		vuln.setCVSSScore(cvss);
		for (String tag : categories)
			vuln.addTag(tag);
		
		// Sources and ids are aggregated over the same joined rows in one query, so equal indexes
		// belong to the same reference.
		for (int i = 0; i < referencesSourcesArray.length; i++) {
			String source = referencesSourcesArray[i];
			String id = referencesIDsArray[i];
			vuln.addAlternateId(source, id);
		}
		
		return vuln;
	}
}
