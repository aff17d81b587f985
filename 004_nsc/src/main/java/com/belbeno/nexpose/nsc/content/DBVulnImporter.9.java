package com.belbeno.nexpose.nsc.content;

import com.google.common.base.Strings;
import com.belbeno.db.postgres.Postgres;
import com.belbeno.db.postgres.PostgresCopyOutputStream;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Text;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionID;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionNaturalID;
import com.belbeno.nex.system.db.schema.Schema;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.plugin.VulnerabilityManager;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolutionManager;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBVulnImporter
{
	private final VulnerabilityManager m_vulnMgr;
	private final VulnerabilitySolutionManager m_solutionMgr;
	private int m_solutionIDSequence = 0;
	private int m_resourceIDSequence = 0;
	private int m_localizedResourceIDSequence = 0;

	void syncVulnerabilityDescriptions(int languageId, final Connection connection) throws SQLException
	{
		try (final Statement stmt = connection.createStatement();
			final PreparedStatement update = connection.prepareStatement("UPDATE vuln_defs SET description = ? WHERE vuln_id = ?");
			final PreparedStatement insertResourceStatement = connection.prepareStatement("INSERT INTO resource_strings(resource_natural_key, column_name) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS);
			final PreparedStatement insertLocalizedResourceStatement = connection.prepareStatement("INSERT INTO localized_resource_strings(localized_string) VALUES (?)", Statement.RETURN_GENERATED_KEYS);
			final PreparedStatement insertResourceMapStatement = connection.prepareStatement("INSERT INTO languages_resource_localization_map(language_id, resource_string_id, localized_resource_string_id) VALUES (?, ?, ?)"))
		{
			final long startTime = System.currentTimeMillis();
			// Only the statements needed for inserting localized fields are supplied. The other
			// slots are left null.
			final DBImporterPreparedStatements dbImporterPreparedStatements = new DBImporterPreparedStatements(
				null,
				null,
				null,
				null,
				null,
				insertResourceStatement,
				insertLocalizedResourceStatement,
				null,
				insertResourceMapStatement);

			// Only vulnerabilities whose description is still NULL are processed. Those unknown to
			// the manager are skipped and stay NULL for a later run.
			try (final ResultSet rs = stmt.executeQuery("SELECT vuln_id, vuln_nexid FROM vuln_defs WHERE description IS NULL"))
			{
				while (rs.next())
				{
					final int vulnId = rs.getInt(1);
					final VulnerabilityNaturalID vulnNexid = new VulnerabilityNaturalID(rs.getString(2));
					final Vulnerability vuln = m_vulnMgr.getVulnerability(vulnNexid);

					if (vuln != null)
					{
						// The resource rows are inserted immediately, while the description
						// updates are only batched. The resource rows exist even if the batch
						// later fails.
						final int resourceId = insertLocalizedField(languageId, (String)vulnNexid.getID(), "description", vuln.getDescriptionAsHTML(), dbImporterPreparedStatements);

						// A vulnerability with no description text gets NULL again, so the query
						// above selects it again on the next sync.
						if (resourceId == -1)
							update.setNull(1, Types.INTEGER);
						else
							update.setInt(1, resourceId);

						update.setInt(2, vulnId);
						update.addBatch();
					}
				}
			}

			int updateCount = 0;
			// The batch runs after the result set is closed. Each vuln_id is updated at most once,
			// so the counts add up to the number of rows changed.
			for (final int count : update.executeBatch())
				updateCount += count;

			if (updateCount > 0)
				LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Updated descriptions for {} vulnerabilities.", new String[]{LogUtils.withTime(startTime)}), updateCount);
		}
	}

	private void updateProgress(int percent)
	{
	}

	private void incrementProgressIndicator()
	{
	}

	/**
	 * Each non-empty part is preceded by one space, so the result starts with a space, or is empty
	 * when nothing is found. Alternate ids contribute only the second element of each pair.
	 */
	static String aggregateWordsFromVulnToIndex(Vulnerability vuln)
	{
		StringBuilder builder = new StringBuilder();
		append(builder, vuln.getID().getID());
		append(builder, vuln.getName());
		addPhrasesFromElement(builder, vuln.getDescription().getDescriptionData());

		for (VulnerabilitySolution solution : vuln.getSolutions())
		{
			append(builder, solution.getID().getID());
		}

		for (Iterator<Pair<String, String>> it = vuln.getAlternateIds(); it.hasNext(); )
		{
			append(builder, it.next().getB());
		}
		return builder.toString();
	}

	static void addPhrasesFromElement(StringBuilder builder, IDocElement element)
	{
		// The tree is walked depth-first. Children's text comes before the element's own text.
		if (element == null)
			return;

		if (element.hasChildren())
			for (IDocElement childElement : element.getChildren())
				addPhrasesFromElement(builder, childElement);

		if (element instanceof Text)
			append(builder, ((Text) element).getText());
	}

	static void append(StringBuilder builder, String s)
	{
		// Null and empty strings add nothing, not even a separator.
		if (!Strings.isNullOrEmpty(s))
			builder.append(' ').append(s);
	}

	private SolutionID storeSolutionRecords(PostgresCopyOutputStream solutionOutputStream,
											PostgresCopyOutputStream solutionPrerequisiteOutputStream,
											PostgresCopyOutputStream solutionSupersedesOutputStream,
											PostgresCopyOutputStream resourceOutputStream,
											PostgresCopyOutputStream localizedResourceOutputStream,
											PostgresCopyOutputStream resourceMapOutputStream,
											String languageId,
											VulnerabilitySolution solution,
											Map<SolutionNaturalID, SolutionID> parsedSolutions,
											List<Set<SolutionNaturalID>> visited) throws IOException
	{
		final SolutionNaturalID solutionId = solution.getID();
		// Solutions shared by several vulnerabilities or chains get one row. The cache is filled
		// only after the row is written, at the end of this method.
		if (parsedSolutions.get(solutionId) != null)
			return parsedSolutions.get(solutionId);

		// The id is reserved before any prerequisite or superseded solution is written, so the
		// link rows can name it, but this solution's own row is written only after all of them. A
		// solution's definition therefore always follows the definitions it links to.
		final SolutionID newSolutionId = new SolutionID(++m_solutionIDSequence);
		VulnerabilitySolution superceded, prereq;

		// insert prerequisites first, stop if we detect a cycle
		for (final SolutionNaturalID prereqId : solution.getPrerequisites())
		{
			// Edges are kept as unordered pairs, so A→B and B→A count as the same edge, and a
			// second visit to that pair is skipped rather than followed. A pair naming the
			// solution itself has one element. Pairs are never removed from visited, so an edge
			// already followed on another path is also skipped.
			final Set<SolutionNaturalID> node = new HashSet<>();
			node.add(solutionId);
			node.add(prereqId);
			if (visited.contains(node))
			{
				LoggerConstants.DEFAULT_LOGGER.error("Detected cycle while processing solution {}, path={}", node, visited);
				continue;
			}
			visited.add(node);
			prereq = m_solutionMgr.getSolution(prereqId);
			if (prereq != null)
			{
				final SolutionID prereqRowId = storeSolutionRecords(
					solutionOutputStream,
					solutionPrerequisiteOutputStream,
					solutionSupersedesOutputStream,
					resourceOutputStream,
					localizedResourceOutputStream,
					resourceMapOutputStream,
					languageId,
					prereq,
					parsedSolutions,
					visited);

				solutionPrerequisiteOutputStream.write(getPairRow((Integer)newSolutionId.getID(), (Integer)prereqRowId.getID()));
			}
			else
			{
				LoggerConstants.DEFAULT_LOGGER.warn("Could not load the prerequisite solution with identifier {}.", prereqId);
			}
		}

		// now insert superceded solutions
		for (final SolutionNaturalID supercededId : solution.getSupercedes())
		{
			final Set<SolutionNaturalID> node = new HashSet<>();
			node.add(solutionId);
			node.add(supercededId);
			if (visited.contains(node))
			{
				LoggerConstants.DEFAULT_LOGGER.error("Detected cycle while processing solution {}, path={}", node, visited);
				continue;
			}
			visited.add(node);
			superceded = m_solutionMgr.getSolution(supercededId);
			if (superceded != null)
			{
				final SolutionID supercededRowId = storeSolutionRecords(
					solutionOutputStream,
					solutionPrerequisiteOutputStream,
					solutionSupersedesOutputStream,
					resourceOutputStream,
					localizedResourceOutputStream,
					resourceMapOutputStream,
					languageId,
					superceded,
					parsedSolutions,
					visited);

				solutionSupersedesOutputStream.write(getPairRow((Integer)newSolutionId.getID(), (Integer)supercededRowId.getID()));
			}
			else
			{
				LoggerConstants.DEFAULT_LOGGER.warn("Could not load superceded solution with identifier {}.", supercededId);
			}
		}

		// finally, write main solution definition
		final int fixLocalizedId = storeLocalizedField(languageId, (String)solutionId.getID(), "fix", solution.getFixDescriptionAsHTML(),resourceOutputStream, localizedResourceOutputStream, resourceMapOutputStream);
		final int titleLocalizedId = storeLocalizedField(languageId, (String)solutionId.getID(), "summary", solution.getSummary(), resourceOutputStream, localizedResourceOutputStream, resourceMapOutputStream);
		final int additionalDataLocalizedId = storeLocalizedField(languageId, (String)solutionId.getID(), "additional_data", solution.getAdditionalDataAsHTML(), resourceOutputStream, localizedResourceOutputStream, resourceMapOutputStream);

		solutionOutputStream.write(getSolutionDefsRow(newSolutionId, solution, fixLocalizedId, titleLocalizedId, additionalDataLocalizedId));

		// cache it so we don't parse again
		parsedSolutions.put(solutionId, newSolutionId);

		return newSolutionId;
	}

	private int storeLocalizedField(String languageId, final String naturalKey, final String columnName, final String localizedString, PostgresCopyOutputStream resourceOutputStream, PostgresCopyOutputStream localizedResourceOutputStream, PostgresCopyOutputStream resourceMapOutputStream) throws IOException
	{
		// A null string writes no rows and returns -1. Callers store -1 as the column value.
		if (localizedString == null)
			return -1;

		// Both counters are pre-incremented on every call, so they stay equal and start at 1. For
		// example, the first call writes resource 1, localized string 1, and map row (language, 1,
		// 1).
		final String resourceIdStr = Integer.toString(++m_resourceIDSequence);
		final String localizedResourceIdStr = Integer.toString(++m_localizedResourceIDSequence);
		resourceOutputStream.write(Postgres.buildCopyRow(resourceIdStr, naturalKey, columnName));
		localizedResourceOutputStream.write(Postgres.buildCopyRow(localizedResourceIdStr, localizedString));
		resourceMapOutputStream.write(Postgres.buildCopyRow(languageId, resourceIdStr, localizedResourceIdStr));

		// This is the resource id, not the localized one. It is what the solution row references.
		return m_resourceIDSequence;
	}

	private int insertLocalizedField(final int languageId, final String naturalKey, final String columnName, final String localizedString, DBImporterPreparedStatements dbImporterPreparedStatements) throws SQLException
	{
		if (localizedString == null)
			return -1;

		// The three inserts must run in this order. The map row needs the generated keys of both
		// earlier rows.
		int resourceId = -1;
		dbImporterPreparedStatements.m_insertResourceStatement.setString(1, naturalKey);
		dbImporterPreparedStatements.m_insertResourceStatement.setString(2, columnName);
		dbImporterPreparedStatements.m_insertResourceStatement.executeUpdate();
		try (final ResultSet rs = dbImporterPreparedStatements.m_insertResourceStatement.getGeneratedKeys())
		{
			if (rs.next())
				resourceId = rs.getInt(1);
			else
				throw new RuntimeException(String.format("Could not insert localized resource for (Language: %d) (Natural Key: %s) (Column Name: %s) (Value: %s)", languageId, naturalKey, columnName, localizedString));
		}

		int localizedResourceId = -1;
		dbImporterPreparedStatements.m_insertLocalizedResourceStatement.setString(1, localizedString);
		dbImporterPreparedStatements.m_insertLocalizedResourceStatement.executeUpdate();
		try (final ResultSet rs = dbImporterPreparedStatements.m_insertLocalizedResourceStatement.getGeneratedKeys())
		{
			if (rs.next())
				localizedResourceId = rs.getInt(1);
			else
				throw new RuntimeException(String.format("Could not insert localized resource for (Language: %d) (Natural Key: %s) (Column Name: %s) (Value: %s)", languageId, naturalKey, columnName, localizedString));
		}

		dbImporterPreparedStatements.m_insertResourceMapStatement.setInt(1, languageId);
		dbImporterPreparedStatements.m_insertResourceMapStatement.setInt(2, resourceId);
		dbImporterPreparedStatements.m_insertResourceMapStatement.setInt(3, localizedResourceId);
		dbImporterPreparedStatements.m_insertResourceMapStatement.executeUpdate();

		return resourceId;
	}

	private void syncLocalizedField(int resourceId, int localizedResourceId, final String localizedString, DBImporterPreparedStatements dbImporterPreparedStatements) throws SQLException
	{
		dbImporterPreparedStatements.m_updateLocalizedResourceStatement.setString(1, localizedString);
		dbImporterPreparedStatements.m_updateLocalizedResourceStatement.setInt(2, resourceId);
		dbImporterPreparedStatements.m_updateLocalizedResourceStatement.setInt(3, localizedResourceId);
		dbImporterPreparedStatements.m_updateLocalizedResourceStatement.executeUpdate();
	}

	private void deleteLocalizedField(final int localizedResourceId, DBImporterPreparedStatements dbImporterPreparedStatements)
	{
	}

	/**
	 * Deletes tags that are no longer assigned to any vulnerability, along with their category links.
	 */
	private void removeOrphanTags(final Connection connection) throws SQLException
	{
		final long startTime = System.currentTimeMillis();
		try (final Statement stmt = connection.createStatement())
		{
			// The category links are removed before the tag definitions, so no vcat_tags row is
			// left pointing at a deleted tag. A tag is an orphan when no vuln_tags row references
			// it.
			stmt.executeUpdate("DELETE " +
								   "FROM vcat_tags vct WHERE vct.vtag_id IN ( " +
								   "  SELECT vtd.vtag_id " +
								   "   FROM vtag_defs vtd " +
								   "      LEFT OUTER JOIN vuln_tags vt ON vt.vtag_id = vtd.vtag_id " +
								   "   WHERE vt.vuln_id IS NULL)");

			stmt.executeUpdate("DELETE " +
								   "FROM vtag_defs vtdd WHERE vtdd.vtag_id IN ( " +
								   "  SELECT vtd.vtag_id " +
								   "   FROM vtag_defs vtd " +
								   "      LEFT OUTER JOIN vuln_tags vt ON vt.vtag_id = vtd.vtag_id " +
								   "   WHERE vt.vuln_id IS NULL)");
		}
		LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format("Deleted obsolete vulnerability tags.", new String[]{LogUtils.withTime(startTime)}));
	}

	private List<SiloID> getSiloIDs(Statement stmt) throws SQLException
	{
		final List<SiloID> ids = new ArrayList<>();

		// The query runs on the caller's statement. Under JDBC this closes any result set that
		// statement still has open.
		try (final ResultSet rs = stmt.executeQuery("SELECT silo_id FROM " + Schema.ADMIN_SCHEMA + ".silos"))
		{
			while (rs.next())
				ids.add(new SiloID(rs.getString(1)));
		}

		return ids;
	}

	private boolean isInitialPCIImport(final Connection connection) throws SQLException
	{
		try (final Statement requiresPciUpdate = connection.createStatement())
		{
			// EXISTS always yields exactly one row, so next() needs no check. The result is true
			// while any vulnerability still lacks a PCI-adjusted score.
			try (final ResultSet pciSet = requiresPciUpdate.executeQuery("SELECT EXISTS (SELECT 1 FROM vuln_defs WHERE pci_adjusted_cvss_score IS NULL) AS requires_pci_update"))
			{
				pciSet.next();
				return pciSet.getBoolean("requires_pci_update");
			}
		}
	}
}
