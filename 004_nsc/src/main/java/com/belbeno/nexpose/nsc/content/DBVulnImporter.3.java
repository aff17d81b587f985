package com.belbeno.nexpose.nsc.content;

import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityID;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionID;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionNaturalID;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolutionManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DBVulnImporter {

	private final VulnerabilitySolutionManager m_solutionMgr;
	
	/**
	 * The resource ID fields are mutable and use -1 for "none"; updateSolution rewrites them in
	 * place.
	 */
	public static class SolutionRecord {
		
		final SolutionID m_solID;
		final SolutionNaturalID m_solNexID;
		final boolean m_requiresUpdate;
		final VulnerabilitySolution m_solution;
		
		int m_fixResourceID;
		int m_summaryResourceID;
		int m_additionalDataResourceID;
		
		public SolutionRecord(final SolutionID solID, 
				final SolutionNaturalID solNexID, 
				final VulnerabilitySolution solution, 
				final int fixResourceID,
				final int summaryResourceID,
				final int additionalDataResourceID,
				final boolean requiresUpdate) {
			m_solNexID = solNexID;
			m_solID = solID;
			m_requiresUpdate = requiresUpdate;
			m_solution = solution;
			
			m_fixResourceID = fixResourceID;
			m_summaryResourceID = summaryResourceID;
			m_additionalDataResourceID = additionalDataResourceID;
		}
	}
	
	/**
	 * As with SolutionRecord, the three resource IDs use -1 for "none".
	 */
	static class VulnerabilityRecord {
		final VulnerabilityID m_vulnID;
		final VulnerabilityNaturalID m_nexID;
		final Vulnerability m_vuln;
		final boolean m_requiresUpdate;
		
		int m_titleResourceID;
		int m_descResourceID;
		int m_specialNoteResourceID;

		public VulnerabilityRecord(final VulnerabilityID vulnID, 
				final VulnerabilityNaturalID nexID, 
				final Vulnerability vuln, 
				final int titleResourceID, 
				final int descResourceID,
				final int specialNoteResourceID,
				final boolean requiresUpdate) {
			m_vulnID = vulnID;
			m_nexID = nexID;
			m_vuln = vuln;
			m_titleResourceID = titleResourceID;
			m_descResourceID = descResourceID;
			m_specialNoteResourceID = specialNoteResourceID;
			m_requiresUpdate = requiresUpdate;
		}
		
	}
	
	/**
	 * Walks every solution resource name the manager knows. Solutions missing from knownSolutions
	 * are inserted and added to the map in place; known ones are rewritten only when flagged. A
	 * failure on one solution is logged and does not stop the others. SQLException escapes only
	 * from preparing or closing the statements.
	 */
	void syncSolutions(final Map<SolutionNaturalID, SolutionRecord> knownSolutions,
			final int localeID,
			final Connection conn) throws SQLException {
		
		final long start = System.currentTimeMillis();
		int insertCount = 0;
		int updateCount = 0;
		int errorCount = 0;
		
		// Try-with-resources closes all six statements on every exit, including the breaks below.
		try (
				final PreparedStatement insertSolutionStatement = conn.prepareStatement("INSERT INTO solutions "
						+ "(solution_nexid, "
						+ "estimate, "
						+ "url, "
						+ "solution_type, "
						+ "fix, "
						+ "checksum, "
						+ "summary, "
						+ "additional_data, "
						+ "applies_to) "
						+ "VALUES (?, ?::interval, ?, ?::solution_type, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
				
				final PreparedStatement updateSolutionStatement = conn.prepareStatement("UPDATE solutions SET "
						+ "estimate = ?::interval, "
						+ "url = ?, "
						+ "solution_type = ?::solution_type, "
						+ "checksum = ?, "
						+ "applies_to = ?, "
						+ "fix = ?, "
						+ "summary = ?, "
						+ "additional_data =? "
						+ "WHERE solution_id = ?");
				
				final PreparedStatement insertResourceStatement = conn.prepareStatement("INSERT INTO resource_strings"
						+ "(resource_natural_key, column_name) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS);
				final PreparedStatement insertLocalizedStringStatement = conn.prepareStatement("INSERT INTO localized_resource_strings"
						+ "(localized_string) VALUES (?)", Statement.RETURN_GENERATED_KEYS);
				final PreparedStatement updateLocalizedStringStatement = conn.prepareStatement("UPDATE localized_resource_strings "
						+ "SET localized_string = ? WHERE localized_resource_string_id = (   "
						+ "SELECT localized_resource_string_id    FROM languages_resource_localization_map    "
						+ "WHERE language_id = ? AND resource_string_id = ?);");
				final PreparedStatement insertLocalizationMapStatement = conn.prepareStatement("INSERT INTO "
						+ "languages_resource_localization_map(language_id, resource_string_id, localized_resource_string_id) "
						+ "VALUES (?, ?, ?)");
				) {
			// Only the solution and localized-string statements are prepared here; the three other
			// slots are left null.
			final DBImporterPreparedStatements statements = new DBImporterPreparedStatements(
					insertSolutionStatement,
					updateSolutionStatement,
					null,
					null,
					null,
					insertResourceStatement,
					insertLocalizedStringStatement,
					updateLocalizedStringStatement,
					insertLocalizationMapStatement);

			
			final Iterator<?> solDefIter = m_solutionMgr.getResourceNames();
			
			while (solDefIter.hasNext()) {
				final String solDefResName = (String) solDefIter.next();
				
				// The map is keyed by the solution's own ID, not by the resource name. If a second
				// name resolves to an ID already inserted in this pass, that solution takes the
				// update branch.
				final VulnerabilitySolution solution = m_solutionMgr.getSolution(new SolutionNaturalID(solDefResName));

				// A name that resolves to no solution is skipped without counting as an error.
				if (solution != null) {
					final SolutionNaturalID key = solution.getID();

					try {
						// Check if we know the solution from the DB
						if (knownSolutions.containsKey(key)) {
							final SolutionRecord solRecord = knownSolutions.get(key);

							if (solRecord.m_requiresUpdate) {
								updateSolution(solRecord, localeID, statements);
								++updateCount;
							}
						} else {
							// The new record is flagged as requiring update. Any later pass over
							// this map that filters on m_requiresUpdate therefore treats freshly
							// inserted solutions the same as modified ones.
							knownSolutions.put(key, insertSolution(solution, localeID, statements));
							++insertCount;
						}
						// The counter resets after every solution that loads, so the loop gives up
						// only after 11 failures in a row. For example, 10 failures, one success
						// and then 10 more failures never trigger the break.
						errorCount = 0;
					} catch (OutOfMemoryError err) {
						LoggerConstants.DEFAULT_LOGGER.error("Ran out of memory while loading {}.", solDefResName, err);
						// Running out of memory ends the whole pass at once. The logged insert and
						// update counts still include the solutions handled before the break.
						break;
						
					} catch (Exception ex) {
						++errorCount;
						LoggerConstants.DEFAULT_LOGGER.error("Unexpected error while loading {}.", solDefResName, ex);
						
						if (errorCount > 10) {
							LoggerConstants.DEFAULT_LOGGER.error("Too many errors while loading solutions.");
							break;
						}
					}
				}
			}
		}
		
		LoggerConstants.DEFAULT_LOGGER.info("Inserted {} solutions.", insertCount);
		LoggerConstants.DEFAULT_LOGGER.info("Updated {} solutions.", updateCount);
		
		LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format("Completed synchronization of solutions.",
				new String[] {LogUtils.withTime(start)}));
	}
	
	private void updateSolution(final SolutionRecord solRec, 
			final int localeID, 
			final DBImporterPreparedStatements statements) throws SQLException {
		final VulnerabilitySolution solution = solRec.m_solution;
		
		// Each call can insert, keep or delete the localized string, so it may return a new ID or
		// -1. The record is overwritten so the IDs bound to columns 6 to 8 below match what is
		// stored.
		solRec.m_fixResourceID = updateLocalizedField(localeID, 
				solRec.m_fixResourceID, 
				(String) solRec.m_solNexID.getID(), 
				"fix",
				solution.getFixDescriptionAsHTML(), 
				statements);

		solRec.m_summaryResourceID = updateLocalizedField(localeID, 
				solRec.m_summaryResourceID, 
				(String) solRec.m_solNexID.getID(), 
				"summary",
				solution.getSummary(), 
				statements);
		
		solRec.m_additionalDataResourceID = updateLocalizedField(localeID, 
				solRec.m_additionalDataResourceID, 
				(String) solRec.m_solNexID.getID(), 
				"additional_data",
				solution.getAdditionalDataAsHTML(), 
				statements);
		
		// The count is sent as text and cast by ?::interval, e.g. 3600 becomes "3600 seconds".
		statements.m_updateSolutionStatement.setString(1, Long.toString(solution.getTimeSeconds()) + " seconds");
		
		final String fixURL = solution.getFixUrl();

		if (fixURL == null) {
			statements.m_updateSolutionStatement.setNull(2, Types.VARCHAR);
		} else {
			statements.m_updateSolutionStatement.setString(2, fixURL);
		}

		statements.m_updateSolutionStatement.setString(3, solution.getFixType());
		
		final String checksum = solution.getChecksum();

		if (checksum == null) {
			statements.m_updateSolutionStatement.setNull(4, Types.VARCHAR);
		} else {
			statements.m_updateSolutionStatement.setString(4, checksum);
		}
		
		final String appliesTo = solution.getAppliesTo();

		if (appliesTo == null) {
			statements.m_updateSolutionStatement.setNull(5, Types.VARCHAR);
		} else {
			statements.m_updateSolutionStatement.setString(5, appliesTo);
		}

		// -1 is the "no localized string" marker and is stored as SQL NULL, never as -1.
		if (solRec.m_fixResourceID != -1) {
			statements.m_updateSolutionStatement.setInt(6, solRec.m_fixResourceID);
		} else {
			statements.m_updateSolutionStatement.setNull(6, Types.INTEGER);
		}
		
		if (solRec.m_summaryResourceID != -1) {
			statements.m_updateSolutionStatement.setInt(7, solRec.m_summaryResourceID);
		} else {
			statements.m_updateSolutionStatement.setNull(7, Types.INTEGER);
		}
		
		if (solRec.m_additionalDataResourceID != -1) {
			statements.m_updateSolutionStatement.setInt(8, solRec.m_additionalDataResourceID);
		} else {
			statements.m_updateSolutionStatement.setNull(8, Types.INTEGER);
		}
		
		// Parameter 9 is the WHERE key; the other eight are the SET columns in statement order.
		statements.m_updateSolutionStatement.setInt(9, (Integer) solRec.m_solID.getID());
		statements.m_updateSolutionStatement.executeUpdate();
	}
	
	/**
	 * Update a localized field.  Field will be inserted if it does not exist yet, otherwise it is synchronized with
	 * the given value.  If the value is null, an existing field will be deleted.
	 * 
	 * @return the resource ID of the field, or -1 if there is none
	 */
	private int updateLocalizedField(final int localeID,
			final int fieldResID,
			final String resourceName,
			final String fieldName,
			final String fieldValue,
			final DBImporterPreparedStatements statements) throws SQLException {
		// Four cases: a value with no resource is inserted; a value with a resource is synced and
		// keeps its ID; null with a resource deletes it; null with no resource leaves nothing.
		// Only the deleted and absent cases return -1.
		if (null != fieldValue) {
			if (fieldResID == -1) {
				return insertLocalizedField(localeID, resourceName, fieldName, fieldValue, statements);
			} else {
				syncLocalizedField(localeID, fieldResID, fieldValue, statements);
				return fieldResID;
			}
		} else if (fieldResID != -1) {
			this.deleteLocalizedField(fieldResID, statements);
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * Builds a comma-separated list from the string form of each flagged solution's ID.
	 * Prerequisite and supercedence rows for those solutions are then deleted. When nothing is
	 * flagged, no statement runs, so an empty "IN ()" is never sent.
	 */
	private void removeModifiedSolutionAssociations(final Map<SolutionNaturalID, SolutionRecord> solutions,
			final Connection connection) throws SQLException {
		final StringBuilder sb = new StringBuilder();
		
		for (final SolutionRecord sol : solutions.values()) {
			if (sol.m_requiresUpdate) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(sol.m_solID);
			}
		}

		final String parmStr = sb.toString();

		if (!parmStr.isEmpty()) {
			try (final Statement statement = connection.createStatement()) {
				statement.execute(new StringBuilder("DELETE FROM solution_prerequisites WHERE solution_id IN (")
				.append(parmStr).append(")").toString());

				statement.execute(new StringBuilder("DELETE FROM solution_supercedence WHERE solution_id IN (")
				.append(parmStr).append(")").toString());
			}
		}
	}
	
	/**
	 * Same pattern for vulnerabilities. Flagged IDs have their refs, search, tag and
	 * solution-bridge rows cleared across four deletes on one statement.
	 */
	private void removeModifiedVulnerabilityAssociations(final Map<VulnerabilityNaturalID, VulnerabilityRecord> vulns,
			final Connection connection) throws SQLException {
		final StringBuilder sb = new StringBuilder();
		
		for (final VulnerabilityRecord rec : vulns.values()) {
			if (rec.m_requiresUpdate) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(rec.m_vulnID);
			}
		}

		final String parmStr = sb.toString();
		
		if (!parmStr.isEmpty()) {
			try (final Statement stmt = connection.createStatement()) {
				stmt.execute(new StringBuilder("DELETE FROM vuln_refs WHERE vuln_id IN (")
							.append(parmStr).append(")").toString());
				stmt.execute(new StringBuilder("DELETE FROM vuln_search WHERE vuln_id IN (")
							.append(parmStr).append(")").toString());
				stmt.execute(new StringBuilder("DELETE FROM vuln_tags WHERE vuln_id IN (")
							.append(parmStr).append(")").toString());
				stmt.execute(new StringBuilder("DELETE FROM vuln_solution_brg WHERE vuln_id IN (")
							.append(parmStr).append(")").toString());
			}
		}
	}
	
	private SolutionRecord insertSolution(final VulnerabilitySolution solution, 
			final int localeID, 
			final DBImporterPreparedStatements statements) throws SQLException {
		
		statements.m_insertSolutionStatement.setString(1, (String) solution.getID().getID());
		statements.m_insertSolutionStatement.setString(2, Long.toString(solution.getTimeSeconds()) + " seconds");
		final String fixURL = solution.getFixUrl();
		
		if (fixURL == null) {
			statements.m_insertSolutionStatement.setNull(3, Types.VARCHAR);
		} else {
			statements.m_insertSolutionStatement.setString(3, fixURL);
		}

		statements.m_insertSolutionStatement.setString(4, solution.getFixType());
		
		// The localized strings are inserted before the solution row is executed, so their IDs can
		// be bound to the fix, summary and additional_data columns. A -1 result becomes NULL.
		final int fixResourceID = this.insertLocalizedField(localeID, (String) solution.getID().getID(), "fix",
				solution.getFixDescriptionAsHTML(), statements);

		if (fixResourceID == -1) {
			statements.m_insertSolutionStatement.setNull(5, Types.INTEGER);
		} else {
			statements.m_insertSolutionStatement.setInt(5, fixResourceID);
		}

		final String checksum = solution.getChecksum();

		if (checksum == null) {
			statements.m_insertSolutionStatement.setNull(6, Types.VARCHAR);
		} else {
			statements.m_insertSolutionStatement.setString(6, checksum);
		}

		final int summaryResourceID = this.insertLocalizedField(localeID, (String) solution.getID().getID(), "summary",
				solution.getSummary(), statements);

		if (summaryResourceID == -1) {
			statements.m_insertSolutionStatement.setNull(7, Types.INTEGER);
		} else {
			statements.m_insertSolutionStatement.setInt(7, summaryResourceID);
		}

		final int additionalDataResourceID = this.insertLocalizedField(localeID, (String) solution.getID().getID(),
				"additional_data", solution.getAdditionalDataAsHTML(), statements);

		if (additionalDataResourceID == -1) {
			statements.m_insertSolutionStatement.setNull(8, Types.INTEGER);
		} else {
			statements.m_insertSolutionStatement.setInt(8, additionalDataResourceID);
		}

		final String appliesTo = solution.getAppliesTo();

		if (appliesTo != null) {
			statements.m_insertSolutionStatement.setString(9, appliesTo);
		} else {
			statements.m_insertSolutionStatement.setNull(9, Types.VARCHAR);
		}
		
		statements.m_insertSolutionStatement.executeUpdate();
		
		// The generated key becomes the record's solution_id. The record keeps the localized IDs
		// so a later update can reuse them.
		try (final ResultSet rs = statements.m_insertSolutionStatement.getGeneratedKeys()) {

			if (rs.next()) {
				return new SolutionRecord(new SolutionID(rs.getInt(1)), solution.getID(), solution, fixResourceID,
						summaryResourceID, additionalDataResourceID, true);
			} else {
				// This is an unchecked exception. In syncSolutions it lands in the generic handler
				// and counts toward the consecutive-error limit.
				throw new RuntimeException(String.format("Could not insert solution %s.", solution.getID()));
			}
		}
	}
	
	private Map<String, Integer> loadVulnTags(final Connection conn) throws SQLException {
		try (final Statement statement = conn.createStatement()) {
			Map<String, Integer> tags = new HashMap<String, Integer>();
			
			try (final ResultSet tagResultSet = statement.executeQuery("SELECT vtag_id, vtag_name FROM vtag_defs")) {
				
				while (tagResultSet.next()) {
					// Maps tag name to vtag_id. If two rows share a name, the one read last wins.
					tags.put(tagResultSet.getString(2), tagResultSet.getInt(1));
				}
			} 
		
			return tags;
		}
	}
	
	/**
	 * Fills the caller's map in place, grouped by source and then by info. Entries already in the
	 * map are kept and merged. A repeated (source, info) pair keeps the ref_id read last.
	 */
	private void loadVulnRefs(final Map<String, Map<String, Integer>> knownVulnRefs,
			final Connection conn) throws SQLException {

		final long start = System.currentTimeMillis();

		try (final Statement refStatement = conn.createStatement()) {
			
			try (final ResultSet resultSet = refStatement.executeQuery("SELECT ref_id, source, info FROM ref_defs")) {
				
				Map<String, Integer> infoSet;
				
				// Insert retrieved refs into references map.
				while (resultSet.next()) {
					final int refID = resultSet.getInt(1);
					final String source = resultSet.getString(2);
					final String info = resultSet.getString(3);

					infoSet = knownVulnRefs.get(source);

					if (infoSet == null) {
						infoSet = new HashMap<String, Integer>();
						knownVulnRefs.put(source, infoSet);
					}

					infoSet.put(info, refID);
				}
			}
		}
		
		LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format("Completed loading vulnerability references.",
				new String[] {LogUtils.withTime(start)}));
	}
}
