/*
 * Reads and writes report templates and report section names by fetching named SQL statements with
 * getSQL and running them on m_queryExecutor, with separate global and silo statements for
 * template lookup, create, update and remove. Every create and update goes through
 * buildTemplateParameters, which exports the template to XML and binds that XML with its MD5 hex
 * digest, name, description, deprecation flag and the current time. Template rows are turned back
 * into objects by ReportTemplateRowMapper. The create methods look the name up first and refuse a
 * duplicate, and the remove methods load the template first and refuse one that is not found.
 */
package com.belbeno.nexpose.report;

import com.belbeno.contracts.Contracts;
import com.belbeno.io.IOTools;
import com.belbeno.lang.Pair;
import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.nex.nsc.report.dao.ReportTemplateIDRowMapper;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nexpose.report.repo.ReportTemplateRepositoryException;
import com.belbeno.spring.jdbc.mapper.StringRowMapper;
import com.belbeno.spring.jdbc.query.parameters.Parameters;
import com.belbeno.util.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.stereotype.Repository;

@Repository
public class ReportTemplateRepository extends DatabaseRepository<ReportTemplateRepository>
{
    /**
     * Returns this instance to satisfy the self-type parameter given to DatabaseRepository.
     */
    @Override
    protected ReportTemplateRepository self()
    {
        return this;
    }

    /**
     * This method retrieves all the rsec_name from q_getAllReportSections SQL.
     */
    public List<ReportSectionData> getAllReportSectionData()
    {
        // Builds one ReportSectionData per row with only the section name set, and returns an
        // empty list when the query yields no rows.
        List<ReportSectionData> reportSectionDataList = new ArrayList<>();

        SqlRowSet reportSectionRowSet = m_queryExecutor.queryForRowSet(getSQL("q_getAllReportSections"), new MapSqlParameterSource());

        while (reportSectionRowSet.next())
        {
            ReportSectionData reportSectionData = new ReportSectionData();
            reportSectionData.setReportSectioName(reportSectionRowSet.getString("rsec_name"));

            reportSectionDataList.add(reportSectionData);

        }
        return reportSectionDataList;
    }

    public void updateSiloReportTemplate(ReportTemplate reportTemplate) throws ReportTemplateRepositoryException
    {
        Objects.requireNonNull("Report template object cannot be null");

        try
        {
            // Export and hashing happen before the statement runs, so a template that cannot be
            // serialized never reaches the database.
            MapSqlParameterSource mapSqlParameterSource = buildTemplateParameters(reportTemplate);
            m_queryExecutor.update(getSQL("q_updateSiloReportTemplate"), mapSqlParameterSource);
        }
        catch (IOException | NoSuchAlgorithmException e)
        {
            // Serialization and digest failures reach callers as the repository's own checked
            // exception.
            throw new ReportTemplateRepositoryException(e);
        }
    }

    public void updateGlobalReportTemplate(ReportTemplate reportTemplate) throws ReportTemplateRepositoryException
    {
        Objects.requireNonNull("Report template object cannot be empty");

        try
        {
            MapSqlParameterSource parameters = buildTemplateParameters(reportTemplate);
            // Same parameter set as the silo update; only the statement differs.
            m_queryExecutor.update(getSQL("q_updateGlobalReportTemplate"), parameters);
        }
        catch (IOException | NoSuchAlgorithmException e)
        {
            throw new ReportTemplateRepositoryException(e);
        }
    }

    public ReportTemplateID getGlobalReportTemplateID(String reportTemplateName) throws ReportTemplateRepositoryException
    {
        Objects.requireNonNull("Report template name cannot be null.");

        Parameters parameters = Parameters.params().set("rtTempNm", reportTemplateName);
        // A null result here is what createGlobalReportTemplate reads as no global template having
        // this name.
        return m_queryExecutor.query(getSQL("q_getGlobalReportTemplateID"), parameters, new ReportTemplateIDRowMapper().nullableObject());
    }

    public void createGlobalReportTemplate(ReportTemplate reportTemplate) throws ReportTemplateRepositoryException
    {
        Objects.requireNonNull("Report template object cannot be null");

        String templateName = reportTemplate.getDescriptor().getName();

        // Name uniqueness is checked by looking up the ID first; an existing template stops the
        // insert with an exception naming the duplicate.
        if(getGlobalReportTemplateID(templateName) != null)
        {
            throw new ReportTemplateRepositoryException("A template by the specified name " + templateName + " already exists.");
        }

        try
        {
            MapSqlParameterSource parameters = buildTemplateParameters(reportTemplate);
            // The insert binds the same parameters as the update, including the template's own ID.
            m_queryExecutor.update(getSQL("q_newGlobalReportTemplate"), parameters);
        }
        catch (NoSuchAlgorithmException | IOException e)
        {
            throw new ReportTemplateRepositoryException(e);
        }
    }

    public ReportTemplateID getSiloReportTemplateID(String reportTemplateName) throws ReportTemplateRepositoryException
    {
        Objects.requireNonNull(reportTemplateName, "The name parameter cannot be null");

        Parameters parameters = Parameters.params().set("rtTempNm", reportTemplateName);
        return m_queryExecutor.query(getSQL("q_getSiloReportTemplateID"), parameters, new ReportTemplateIDRowMapper().nullableObject());
    }

    public void createSiloReportTemplate(ReportTemplate reportTemplate) throws ReportTemplateRepositoryException
    {
        Objects.requireNonNull(reportTemplate, "The report template parameter cannot be null");
        String reportTemplateName = reportTemplate.getDescriptor().getName();

        // Same duplicate-name rule as the global create, checked against the silo lookup.
        if (this.getSiloReportTemplateID(reportTemplateName) != null)
        {
            throw new ReportTemplateRepositoryException("A template by the specified name " + reportTemplateName + " already exists.");
        }

        try
        {
            m_queryExecutor.update(getSQL("q_newSiloReportTemplate"), this.buildTemplateParameters(reportTemplate));
        }
        catch (Exception e)
        {
            throw new ReportTemplateRepositoryException(e);
        }
    }

    public List<String> retrieveSiloRestrictedReportSections() throws ReportTemplateRepositoryException
    {
        // Runs the same statement as getRestrictedReportSections but maps the rsec_name column by
        // name instead of taking the first column.
        return m_queryExecutor.query(getSQL("q_getRestrictedSections"), Parameters.noParams(), new StringRowMapper("rsec_name"));
    }

    public Map<String, Pair<ReportSectionConfig, Integer>> getReportSections() throws ReportTemplateRepositoryException
    {
        Map<String, Pair<ReportSectionConfig, Integer>> reportSectionsMap = new HashMap<>();

        SqlRowSet reportSectionRowSet = m_queryExecutor.queryForRowSet(getSQL("q_getReportSections"), new MapSqlParameterSource());

        try
        {
            int sectionId;
            String name;
            Pair<ReportSectionConfig, Integer> pair;

            while (reportSectionRowSet.next())
            {
                sectionId = reportSectionRowSet.getInt("rsec_id");
                name = reportSectionRowSet.getString("rsec_name");
                // Each pair holds a section config with only the name set and the section's
                // numeric ID from rsec_id.
                pair = new Pair<>(new ReportSectionConfig(name, null), sectionId);
                // The first row for a name wins; for rows (3, "A") then (7, "A") the map keeps "A"
                // paired with 3. The map is a HashMap, so the result has no row order.
                if (!reportSectionsMap.containsKey(name))
                {
                    reportSectionsMap.put(name, pair);
                }
            }
        }
        catch (ClassCastException | ClassNotFoundException e)
        {
            // Checked exceptions raised while building section configs are wrapped in the
            // repository exception.
            throw new ReportTemplateRepositoryException(e);
        }

        return reportSectionsMap;
    }

    public ReportTemplate getGlobalReportTemplate(ReportTemplateID reportTemplateID) throws ReportTemplateRepositoryException
    {
        Objects.requireNonNull("Report template ID cannot be null.");

        Parameters parameters = Parameters.params().set("rtTempID", reportTemplateID);
        // Rows are mapped by ReportTemplateRowMapper, so the result is built from the stored XML
        // or from the PLACEHOLDER name and description.
        return m_queryExecutor.query(getSQL("q_getGlobalReportTemplate"), parameters, new ReportTemplateRowMapper().nullableObject());
    }

    public ReportTemplate getSiloReportTemplate(ReportTemplateID reportTemplateID) throws ReportTemplateRepositoryException
    {
        Objects.requireNonNull("Report template ID cannot be null.");

        Parameters parameters = Parameters.params().set("rtTempID", reportTemplateID);
        return m_queryExecutor.query(getSQL("q_getSiloReportTemplate"), parameters, new ReportTemplateRowMapper().nullableObject());
    }

    public void removeSiloReportTemplate(ReportTemplateID reportTemplateID) throws ReportTemplateRepositoryException
    {
        Objects.requireNonNull("Report template identifier cannot be null.");

        // Loading first lets a missing ID fail with a message naming the ID instead of a silent
        // no-op delete.
        ReportTemplate reportTemplate = getSiloReportTemplate(reportTemplateID);

        if (reportTemplate == null)
        {
            throw new ReportTemplateRepositoryException("The report template " + reportTemplateID + " does not exist.");
        }

        if (m_queryExecutor.update(getSQL("q_removeSiloReportTemplate"), Parameters.params().set("rtTempID", reportTemplateID)) < 0)
        {
            throw new ReportTemplateRepositoryException("The report template cannot be deleted. It is in use by one or more reports.");
        }
    }

    public List<String> getReportsForTemplateID(ReportTemplateID templateID) throws ReportTemplateRepositoryException
    {
        Objects.requireNonNull(templateID, "The templateID parameter cannot be null");

        Parameters parameters = Parameters.params().set("rTmplXID", templateID);
        // Returns the rpt_name of each report found for this template ID by the
        // reportsForTemplateID statement; an empty list means the query matched none.
        return m_queryExecutor.query(getSQL("q_reportsForTemplateID"), parameters, new StringRowMapper("rpt_name"));
    }

    public void removeGlobalReportTemplate(ReportTemplateID reportTemplateID) throws ReportTemplateRepositoryException
    {
        Objects.requireNonNull("Report template identifier cannot be null.");

        ReportTemplate reportTemplate = getReportTemplate(reportTemplateID);

        if (reportTemplate == null)
        {
            throw new ReportTemplateRepositoryException("The report template " + reportTemplateID + " does not exist.");
        }

        if (m_queryExecutor.update(getSQL("q_removeGlobalReportTemplate"), Parameters.params().set("rtTempID", reportTemplateID)) < 0)
        {
            throw new ReportTemplateRepositoryException("The report template cannot be deleted. It is in use by one or more reports.");
        }
    }

    public int getCustomReportTemplateCount()
    {
        // The count is read as an Integer and unboxed to the int return value.
        return m_queryExecutor.queryForObject(getSQL("q_getCustomReportTemplateCount"), Parameters.noParams(), Integer.class);
    }

    public ReportTemplate getReportTemplate(ReportTemplateID reportTemplateID)
    {
        // The ID is checked with Contracts before any query runs.
        Contracts.nonNullValue(reportTemplateID, "template ID");

        // Uses the same silo statement as getSiloReportTemplate.
        return m_queryExecutor.query(getSQL("q_getSiloReportTemplate"),
                                     Parameters.params().set("rtTempID", reportTemplateID),
                                     new ReportTemplateRowMapper().nullableObject());
    }

    public Collection<ReportTemplate> getReportTemplates()
    {
        List<ReportTemplate> reportTemplates = new ArrayList<>();

        // Every row is mapped, with no nullable wrapper, so the list can hold null entries.
        List<ReportTemplate> tempList = m_queryExecutor.query(getSQL("q_getAvailableReportTemplates"), Parameters.noParams(), new ReportTemplateRowMapper());

        for (ReportTemplate template : tempList)
        {
            // Skips null entries, such as the null processRow returns when a template's XML fails
            // to parse, so callers get only usable templates.
            if (template != null)
            {
                reportTemplates.add(template);
            }
        }

        return reportTemplates;
    }

    public List<String> getRestrictedReportSections()
    {
        return m_queryExecutor.queryForList(getSQL("q_getRestrictedSections"), Parameters.noParams(), String.class);
    }

    public List<String> getAllReportSections()
    {
        return m_queryExecutor.queryForList(getSQL("q_getAllReportSections"), Parameters.noParams(), String.class);
    }

    public List<String> getAvailableReportSections()
    {
        List<String> availableSections;

        // Both lists are loaded in full on each call.
        List<String> allReportSections = getAllReportSections();
        List<String> restrictedReportSections = getRestrictedReportSections();

        availableSections = new ArrayList<>();
        for (String reportSection : allReportSections)
        {
            // Keeps the order of the full list while dropping restricted names; with all sections
            // [A, B, C] and restricted [B] the result is [A, C]. The contains call scans the
            // restricted list for each section.
            if (!restrictedReportSections.contains(reportSection))
            {
                availableSections.add(reportSection);
            }
        }

        return availableSections;
    }

    /**
     * Serializes the template once and derives every bound value from that text and the template's
     * descriptor, ID and deprecation flag.
     */
    private MapSqlParameterSource buildTemplateParameters(ReportTemplate reportTemplate) throws NoSuchAlgorithmException, IOException
    {
        StringWriter stringWriter = new StringWriter();
        // The exporter writes the full template XML into the in-memory writer.
        new ReportTemplateExporter().export(reportTemplate, stringWriter);

        String reportTemplateXML = stringWriter.toString();
        // The MD5 digest is taken over the exact XML text that is stored, then hex-encoded, so
        // identical XML always gives an identical hash.
        String md5Hash = StringUtils.toHexString(IOTools.digestReader(new StringReader(reportTemplateXML), "MD5"));
        ReportTemplateDescriptor newDescriptor = reportTemplate.getDescriptor();


        // These parameter names are the ones the create and update statements bind; the timestamp
        // is taken at call time, so each save records when it ran.
        return Parameters.params()
                .set("rtTempID", reportTemplate.getID())
                .set("rtTempName", newDescriptor.getName())
                .set("rtTempDesc", newDescriptor.getDescription())
                .set("reportTemplateXML", stringWriter.toString())
                .set("reportTemplateMd5", md5Hash)
                .set("timeStamp", new Timestamp(System.currentTimeMillis()))
                .set("deprecated", reportTemplate.isDeprecated());
    }

}
