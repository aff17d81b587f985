/*
 * Reads and writes scan templates by running named SQL statements, fetched with getSQL, on the
 * inherited m_queryExecutor. Silo and non-silo variants differ only in which statement they use.
 * Finders take a scan, site, name or template ID and return the first match, or null when the
 * lookup returns no rows. Template rows become BaseScanTemplate objects by parsing their stored
 * XML, except for placeholder rows. Custom templates are created and updated from a template plus
 * its XML and MD5 through one shared parameter builder, and they are removed by ID. Check ID
 * overrides are loaded separately from a properties file in a given directory.
 */
package com.belbeno.nexpose.scan;

import com.belbeno.contracts.Contracts;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nexpose.scan.repo.ScanTemplateRepositoryException;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.spring.jdbc.mapper.StringRowMapper;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.springframework.dao.DataAccessException;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.stereotype.Repository;
import org.xml.sax.SAXException;

/**
 * <p>
 * {@link com.belbeno.nexpose.scan.ScanTemplateRepository} reads and writes scan templates
 * stored in the database, both global and custom ones.
 * </p>
 */
@Repository
public class ScanTemplateRepository extends DatabaseRepository<ScanTemplateRepository> {


    /**
     * Name of the properties file looked up inside the directory passed to getCheckIDOverrides.
     */
    private static final String CHECK_ID_OVERRIDE_FILENAME = "CheckIDOverride.properties";
    /**
     * Stored XML equal to this marker is never parsed; such a row becomes an empty ScanTemplate
     * that carries only its ID.
     */
    private static final String ms_xmlPlaceHolder = "PLACEHOLDER";

    //**************************************************************
    // FINDERS

    public String getScanTemplateName(ScanID scanID) throws ScanTemplateRepositoryException {
        // Only this finder wraps DataAccessException in the repository's own exception; the other
        // finders let it propagate unchanged.
        try {
            SqlRowSet results = m_queryExecutor.queryForRowSet(
                getSQL("q_getScanTemplateNameByScanID"),
                Parameters.params().set("scanID", Contracts.nonNullValue(scanID, "scan ID")));

            // A scan with no row gives null instead of an error; otherwise the first column of the
            // first row is the template name.
            if (!results.next()) {
                return null;
            } else {
                return results.getString(1);
            }
        } catch (DataAccessException e) {
            throw new ScanTemplateRepositoryException(e);
        }
    }

    /**
     * Database errors from this lookup are not wrapped. An empty result gives null, and only the
     * first row is read.
     */
    public String getScanTemplateID(ScanID scanID) {
        SqlRowSet results = m_queryExecutor.queryForRowSet(
            getSQL("q_getScanTemplateIDByScanID"),
            Parameters.params().set("scanID", Contracts.nonNullValue(scanID, "scan ID")));

        if (results.next()) {
            return results.getString(1);
        } else {
            return null;
        }

    }

    /**
     * The template ID is read from the stmpl_id column through a StringRowMapper used as a result
     * set extractor.
     */
    public String getScanTemplateID(SiteID siteID) {
        return m_queryExecutor
            .query(
                getSQL("q_getScanTemplateIDBySiteID"),
                Parameters.params().set("siteID", Contracts.nonNullValue(siteID, "site ID")),
                // We only get one column back
                (ResultSetExtractor<String>) new StringRowMapper("stmpl_id").nullableObject());
    }

    /**
     * Several rows may match the name; the first row the query returns wins, and no match gives
     * null.
     */
    public String getScanTemplateIDForSilo(String templateName) {
        List<String> templateIDs = m_queryExecutor.queryForList(
            getSQL("q_getScanTemplateIdSilo"),
            Parameters.params().set("scanTemplateName", Contracts.nonNullValue(templateName, "template name")),
            String.class);
        if (templateIDs.isEmpty()) {
            return null;
        }
        return templateIDs.get(0);
    }

    /**
     * How zero or several matching rows are handled is left to the executor's queryForObject;
     * nothing here checks for them.
     */
    public String getScanTemplateID(String templateName) {
        return m_queryExecutor.queryForObject(getSQL("q_getScanTemplateId"),
            Parameters.params().set("scanTemplateName", Contracts.nonNullValue(templateName, "template name")),
            String.class);
    }

    /**
     * Retrieve ScanTemplate for clients on Silo
     *
     * @param templateID ID of the template.
     * @return Template or custom Template, or null if none is found.
     */
    public BaseScanTemplate getScanTemplate(final String templateID) {
        // Each row goes through the anonymous mapper below, and only the first mapped row is
        // returned.
        List<BaseScanTemplate> results = m_queryExecutor
            .query(
                getSQL("q_getScanTemplateSilo"),
                Parameters.params().set("scanTemplateID", Contracts.nonNullValue(templateID, "template ID")),
                new RowMapper<BaseScanTemplate>() {
                    @Override
                    public BaseScanTemplate mapRow(ResultSet rs, int rowNum) throws SQLException {
                        final String id = rs.getString("stmpl_id");
                        final String xml = rs.getString("stmpl_xml");
                        // A new importer is built for every row.
                        final ScanTemplateImporter importer = new ScanTemplateImporter(new ScanTemplateCiphers());
                        BaseScanTemplate result = null;

                        StringReader reader = null;
                        try {
                            reader = new StringReader(xml);

                            // The placeholder check must come before parsing because parsing the
                            // marker throws. The resulting template gets its ID but, unlike in
                            // ScanTemplateRowMapper, no name.
                            if (ms_xmlPlaceHolder.equals(xml)) {
                                //Do not parse placeholder templates as it will result in an exception being thrown
                                result = new ScanTemplate();
                                result.setID(id);
                            } else {
                                importer.parse(reader);
                                result = importer.getScanTemplate();
                            }

                            return result;
                        } catch (SAXException | IOException e) {
                            // Parse failures are rethrown unchecked because mapRow may only
                            // declare SQLException.
                            throw new RuntimeException("Error parsing stored scan template", e);
                        }
                    }
                });

        // An empty list means the ID matched no template row.
        return (results.isEmpty() ? null : results.get(0));
    }

    /**
     * Uses the non-silo statement and ScanTemplateRowMapper, which also sets the name from
     * stmpl_name.
     */
    public BaseScanTemplate getGlobalScanTemplate(String templateID) {
        List<BaseScanTemplate> result = m_queryExecutor.query(
            getSQL("q_getScanTemplate"),
            Parameters
                .params()
                .set("scanTemplateID", Contracts.nonNullValue(templateID, "template ID")),
            new ScanTemplateRowMapper());
        return (result.isEmpty() ? null : result.get(0));
    }

    /**
     * Paging values are supplied to the query as parameters taken from pageable.
     */
    public Pair<Integer, Collection<BaseScanTemplate>> getScanTemplates(Pageable pageable) {
        ScanTemplateRowMapper mapper = new ScanTemplateRowMapper();

        List<BaseScanTemplate> templates = m_queryExecutor.query(
            getSQL("q_getAvailableScanTemplates"),
            Parameters.params().set(pageable),
            mapper);

        // The count in the pair is the number of rows this query returned; it does not come from a
        // separate count query.
        return new Pair<>(
            templates.size(),
            templates);
    }

    /**
     * Unpaged silo variant that returns every template the silo statement yields, each mapped by
     * ScanTemplateRowMapper.
     */
    public Collection<BaseScanTemplate> getScanTemplates() {
        return m_queryExecutor
            .query(
                getSQL("q_getAvailableScanTemplatesSilo"),
                Parameters.noParams(),
                new ScanTemplateRowMapper());
    }

    /**
     * The count comes from a single integer query that takes no parameters.
     */
    public int getCustomScanTemplateCount() {
        return m_queryExecutor.getInteger(getSQL("q_getCustomScanTemplateCount"), Parameters.noParams());
    }

    /**
     * Reads only the stmpl_id column of each row and does not parse any template XML.
     */
    public List<String> getCustomScanTemplateIDs() {
        return m_queryExecutor.query(
            getSQL("q_getCustomScanTemplateIDs"),
            Parameters.noParams(),
            (RowMapper<String>) new StringRowMapper("stmpl_id"));

    }

    /**
     * Same column mapping as the custom ID list; only the SQL statement differs.
     */
    public List<String> getAvailableScanTemplateIDs() {
        return m_queryExecutor.query(
            getSQL("q_getAvailableScanTemplateIDs"),
            Parameters.noParams(),
            (RowMapper<String>) new StringRowMapper("stmpl_id"));

    }

    /**
     * Returns the site names, not site IDs, of the sites that use the template. Note that the
     * parameter here is named stmplID.
     */
    public List<String> getSitesForScanTemplateID(String templateID) {
        return m_queryExecutor.query(
            getSQL("q_sitesForScanTemplateID"),
            Parameters
                .params()
                .set("stmplID", Contracts.nonNullValue(templateID, "template ID")),
            (RowMapper<String>) new StringRowMapper("site_name"));
    }

    //*****************************************************************************************
    // METHODS TO MANAGE CUSTOM TEMPLATES

    /**
     * Remove a custom template for silo.
     *
     * @param template The template.
     */
    public void removeCustomScanTemplateForSilo(BaseScanTemplate template) {
        // Removal uses only the template ID. The template itself must be non-null because getID is
        // called on it first.
        m_queryExecutor.update(
            getSQL("q_removeCustomScanTemplateSilo"),
            Parameters
                .params()
                .set("scanTemplateID", Contracts.nonNullValue(template.getID(), "template ID")));
    }

    /**
     * Remove a custom template.
     *
     * @param template The scan template to remove.
     */
    public void removeCustomScanTemplate(BaseScanTemplate template) {
        // Same removal as the silo variant, but through the non-silo statement.
        m_queryExecutor.update(
            getSQL("q_removeCustomScanTemplate"),
            Parameters
                .params()
                .set("scanTemplateID", Contracts.nonNullValue(template.getID(), "template ID")));
    }

    /***
     * Only to be called from Silo.
     * @param template
     * @param xml
     * @param md5
     */
    public void createCustomScanTemplateForSilo(BaseScanTemplate template, String xml, String md5) {
        // All four create and update methods share the parameters built by
        // getParamsForScanTemplateSave; only the SQL statement differs between them.
        m_queryExecutor.update(getSQL("q_createCustomScanTemplateSilo"), getParamsForScanTemplateSave(template, xml, md5));
    }

    /**
     * Create a new custom template.
     *
     * @param template The template to create.
     * @param xml      The XML of the template
     * @param md5      The MD5 of the XML.
     */
    public void createCustomScanTemplate(BaseScanTemplate template, String xml, String md5) {
        m_queryExecutor.update(getSQL("q_createCustomScanTemplate"), getParamsForScanTemplateSave(template, xml, md5));
    }

    /***
     * Update custom template for Nexpose Silo instance.
     * @param template
     * @param xml
     * @param md5
     */
    public void updateCustomScanTemplateForSilo(BaseScanTemplate template, String xml, String md5) {
        m_queryExecutor.update(getSQL("q_updateCustomScanTemplateSilo"), getParamsForScanTemplateSave(template, xml, md5));
    }

    public void updateCustomScanTemplate(BaseScanTemplate template, String xml, String md5) {
        // Non-silo update: the same parameters as the create methods, with a fresh time stamp.
        m_queryExecutor.update(getSQL("q_updateCustomScanTemplate"), getParamsForScanTemplateSave(template, xml, md5));
    }

    /**
     * @see com.belbeno.nex.system.repo.DatabaseRepository#self()
     */
    @Override
    protected ScanTemplateRepository self() {
       // Satisfies the self-typed base class by returning this instance.
       return this;
    }

    public Properties getCheckIDOverrides(File templateDirectory) {
        // A null directory fails at once, whereas a missing file is handled below as an empty
        // mapping.
        Objects.requireNonNull(templateDirectory, "Null scan template directory not allowed");

        Properties overrides = new Properties();
        // The override file is resolved relative to the given template directory.
        File fileProps = new File(templateDirectory, CHECK_ID_OVERRIDE_FILENAME);
        try (FileInputStream fis = new FileInputStream(fileProps)) {
            // Try-with-resources closes the stream on every path, including when load fails
            // partway.
            overrides.load(fis);
        } catch (FileNotFoundException fnfe) {
            LoggerConstants.DEFAULT_LOGGER.error(
                "Check ID override file not found: " + fileProps.getAbsolutePath() + ", using empty mapping");
            // A missing file is logged and yields an empty mapping, so the caller always receives
            // a Properties object.
            overrides = new Properties();
        } catch (IOException ioe) {
            // something weird happened that is independent of the existence of the file
            LoggerConstants.DEFAULT_LOGGER
                .error(
                    "Unable to load check ID override file: " + fileProps.getAbsolutePath() + ", using empty mapping: " +
                        ioe.getMessage());
            overrides = new Properties(); // properties could have been partially populated, so reset
        }

        return overrides;
    }

    /**
     * Builds the named parameters for every create and update statement. ID, title, description,
     * XML and MD5 each go through Contracts.nonNullValue before the statement runs. The time stamp
     * is read from the clock on each call, so an update records the moment of that update.
     */
    private Parameters getParamsForScanTemplateSave(BaseScanTemplate template, String xml, String md5) {
        Parameters params = Parameters.params()
            .set("scanTemplateID", Contracts.nonNullValue(template.getID(), "template ID"))
            .set("scanTemplateName", Contracts.nonNullValue(template.getDescriptor().getTitle(), "template name"))
            .set("scanTemplateDesc",
                Contracts.nonNullValue(template.getDescriptor().getDescription(), "template description"))
            .set("scanTemplateXML", Contracts.nonNullValue(xml, "template XML config"))
            .set("scanTemplateMD5", Contracts.nonNullValue(md5, "template MD5 checksum"))
            .set("scanTemplateTimeStamp", new Timestamp(System.currentTimeMillis()));
        return params;
    }
}
