/*
 * Stores custom scan templates in a database through named queries, using statement factories from
 * the base repository. Each template is kept as exported XML with its MD5 hex digest, title,
 * description and a timestamp. Every public method locks the shared data store manager and
 * delegates to a private helper that binds parameters and runs one query. SQLException and
 * IOException from that helper are wrapped in ScanTemplateRepositoryException. Reads rebuild
 * templates from the stored XML through an importer, and name suggestion parses numeric copy
 * suffixes from matching names to pick the next number.
 */
package com.belbeno.nexpose.scan.repo;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.io.IOTools;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementFactory;
import com.belbeno.nexpose.repositories.BaseRepository;
import com.belbeno.nexpose.scan.ScanTemplate;
import com.belbeno.nexpose.scan.ScanTemplateCiphers;
import com.belbeno.nexpose.scan.ScanTemplateExporter;
import com.belbeno.nexpose.scan.ScanTemplateImporter;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.scan.config.ScanTemplateDescriptor;
import com.belbeno.util.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

@Deprecated
public class ScanTemplateRepository extends BaseRepository implements IScanTemplateRepository {
    /**
     * Value found in the XML column of a row that has no template XML; such a row is read back as
     * a bare template that carries only its ID.
     */
    private static final String ms_xmlPlaceHolder = "PLACEHOLDER";

    ScanTemplateRepository() {}
    public ScanTemplateRepository(final DataStoreManager dsm) throws DataStoreException {
        super(dsm, "scan-templates.xml");
    }

    @Override
    protected Timestamp getTimeStamp() {
        return new Timestamp(System.currentTimeMillis());
    }

    @Override
    public boolean isBuiltinScanTemplate(String id) {
        // Always throws, so this repository cannot be asked whether a template is built in or
        // custom.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isCustomGlobalScanTemplate(String id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<BaseScanTemplate> getScanTemplates() throws ScanTemplateRepositoryException {
        // Locks the shared data store manager, so calls that synchronize on it run their queries
        // one at a time.
        synchronized (m_dsm) {
            try {
                // Callers get a read-only view over a freshly built list, so they cannot change
                // the returned collection.
                return Collections.unmodifiableCollection(getScanTemplates("q_getScanTemplates"));
            } catch (SQLException e) {
                throw new ScanTemplateRepositoryException(e);
            }
        }
    }

    @Override
    public Collection<BaseScanTemplate> getScanTemplates(final SiloID siloID) throws ScanTemplateRepositoryException {
        synchronized (m_dsm) {
            try {
                // Same flow as the plain overload; only the query ID differs.
                return Collections.unmodifiableCollection(getScanTemplates("q_getScanTemplatesSilo"));
            } catch (SQLException e) {
                throw new ScanTemplateRepositoryException(e);
            }
        }
    }

    @Override
    public Collection<BaseScanTemplate> getAvailableScanTemplates(final SiloID siloID) throws ScanTemplateRepositoryException {
        synchronized (m_dsm) {
            try {
                return Collections.unmodifiableCollection(getAvailableScanTemplates("q_getAvailableScanTemplatesSilo"));
            } catch (SQLException e) {
                throw new ScanTemplateRepositoryException(e);
            }
        }

    }

    @Override
    public BaseScanTemplate getScanTemplate(final String scanTemplateID) throws ScanTemplateRepositoryException {
        // Null is rejected before locking; an unknown ID is not an error and yields null.
        if(scanTemplateID == null) throw  new IllegalArgumentException("Scan template ID should not be null");
        synchronized (m_dsm) {
            try {
                return getScanTemplate("q_getScanTemplate", scanTemplateID);
            } catch (SQLException e) {
                throw new ScanTemplateRepositoryException(e);
            }
        }
    }

    @Override
    public BaseScanTemplate getScanTemplate(final SiloID siloID, final String scanTemplateID) throws ScanTemplateRepositoryException {
        if(scanTemplateID == null) throw  new IllegalArgumentException("Scan template ID should not be null");
        synchronized (m_dsm) {
            try {
                return getScanTemplate("q_getScanTemplateSilo", scanTemplateID);
            } catch (SQLException e) {
                throw new ScanTemplateRepositoryException(e);
            }
        }
    }


    @Override
    public String getScanTemplateID(String templateName) throws ScanTemplateRepositoryException {
        synchronized (m_dsm) {
            try {
                // Returns null when no row matches the name.
                return getScanTemplateID("q_getScanTemplateId", templateName);
            } catch (SQLException e) {
                throw new ScanTemplateRepositoryException(e);
            }
        }
    }

    @Override
    public String getScanTemplateID(SiloID siloID, String templateName) throws ScanTemplateRepositoryException {
        synchronized (m_dsm) {
            try {
                return getScanTemplateID("q_getScanTemplateIdSilo", templateName);
            } catch (SQLException e) {
                throw new ScanTemplateRepositoryException(e);
            }
        }
    }

    @Override
    public void removeCustomScanTemplate(final BaseScanTemplate scanTemplate) throws ScanTemplateRepositoryException {
        synchronized (m_dsm) {
            try {
                // Deletes by ID only; no other field of the template is read.
                removeScanTemplate(scanTemplate, "q_removeCustomScanTemplate");
            } catch (SQLException e) {
                throw new ScanTemplateRepositoryException(e);
            }
        }
    }

    @Override
    public void removeCustomScanTemplate(final SiloID siloID, final BaseScanTemplate scanTemplate) throws ScanTemplateRepositoryException {
        synchronized (m_dsm) {
            try {
                removeScanTemplate(scanTemplate, "q_removeCustomScanTemplateSilo");
            } catch (SQLException e) {
                throw new ScanTemplateRepositoryException(e);
            }
        }
    }

    @Override
    public void createCustomScanTemplate(final BaseScanTemplate scanTemplate) throws ScanTemplateRepositoryException {
        // Checked up front because createScanTemplate dereferences both the template and its
        // descriptor.
        if (scanTemplate == null) {
            throw new IllegalArgumentException("The scan template to persist must be specified.");
        }
        synchronized (m_dsm) {
            try {
                createScanTemplate(scanTemplate, "q_createCustomScanTemplate");
            } catch (SQLException | IOException e) {
                throw new ScanTemplateRepositoryException(e);
            }
        }
    }

    @Override
    public void createCustomScanTemplate(final SiloID siloID, final BaseScanTemplate scanTemplate) throws ScanTemplateRepositoryException {
        if (scanTemplate == null) {
            throw new IllegalArgumentException("The scan template to persist must be specified.");
        }
        synchronized (m_dsm) {
            try {
                createScanTemplate(scanTemplate, "q_createCustomScanTemplateSilo");
            } catch (IOException | SQLException e) {
                throw new ScanTemplateRepositoryException(e);
            }
        }
    }

    @Override
    public void updateCustomScanTemplate(final BaseScanTemplate scanTemplate) throws ScanTemplateRepositoryException {
        synchronized (m_dsm) {
            try {
                updateScanTemplate(scanTemplate, "q_updateCustomScanTemplate");
            } catch (IOException | SQLException e) {
                throw new ScanTemplateRepositoryException(e);
            }
        }
    }

    @Override
    public void updateCustomScanTemplate(final SiloID siloID, final BaseScanTemplate scanTemplate) throws ScanTemplateRepositoryException {
        synchronized (m_dsm) {
            try {
                updateScanTemplate(scanTemplate, "q_updateCustomScanTemplateSilo");
            } catch (IOException | SQLException e) {
                throw new ScanTemplateRepositoryException(e);
            }
        }
    }

    @Override
    public String getAvailableScanTemplateName(String preferredName) throws ScanTemplateRepositoryException {
        synchronized (m_dsm) {
            try {
                // Example: with stored names "Audit 2" and "Audit 7", "Audit" becomes "Audit 8";
                // with no matches it becomes "Audit1".
                return getAvailableScanTemplateName(preferredName, "q_availableScanTemplateName");
            } catch (SQLException e) {
                throw new ScanTemplateRepositoryException(e);
            }
        }
    }

    @Override
    public String getAvailableScanTemplateName(SiloID siloID, String preferredName) throws ScanTemplateRepositoryException {
        synchronized (m_dsm) {
            try {
                return getAvailableScanTemplateName(preferredName, "q_availableScanTemplateNameSilo");
            } catch (SQLException e) {
                throw new ScanTemplateRepositoryException(e);
            }
        }
    }


    /**
     * Builds a template from the current row: column 1 holds the ID and column 4 the XML.
     */
    private BaseScanTemplate extractScanTemplate(final ResultSet rs) throws SQLException {
        String id = rs.getString(1);
        String xml = rs.getString(4);
        // A fresh importer is made for each row, so no parse state carries over between rows.
        final ScanTemplateImporter stip = new ScanTemplateImporter(new ScanTemplateCiphers());
        final StringReader reader = new StringReader(xml);
        try {
            // A placeholder row skips parsing and yields an otherwise empty template with just its
            // ID set.
            if (ms_xmlPlaceHolder.equals(xml)) {
                // stored without XML content: only the ID is known
                final ScanTemplate scanTemplate = new ScanTemplate();
                scanTemplate.setID(id);
                return scanTemplate;
            } else {
                stip.parse(reader);
                return stip.getScanTemplate();
            }
        } catch (SAXException | IOException ioe) {
            // Parse errors become unchecked, so they pass through the SQLException catch blocks of
            // the public methods unwrapped.
            throw new RuntimeException("Error parsing stored scan template", ioe);
        }
    }

    /**
     * Exports the template, with its own license option, into an in-memory writer and returns the
     * text written so far.
     */
    private String getScanTemplateXML(final BaseScanTemplate scanTemplate) throws IOException {
        final ScanTemplateExporter ste = new ScanTemplateExporter();
        final StringWriter sw = new StringWriter();
        final BufferedFormattedWriter wout = new BufferedFormattedWriter(sw);
        ste.export(scanTemplate, scanTemplate.licenseOption(), wout);
        return sw.toString();
    }

    /**
     * Returns the MD5 digest of the XML text as a hex string; only the XML is hashed, so equal XML
     * gives equal digests.
     */
    String getScanTemplateMD5(BaseScanTemplate scanTemplate, String scanTemplateXML) throws IOException {
        final StringReader reader = new StringReader(scanTemplateXML);
        try {
            final byte[] digest = IOTools.digestReader(reader, "MD5");
            return StringUtils.toHexString(digest);
        } catch (NoSuchAlgorithmException nsae) {
            // Turned into IOException so callers handle it on the same path as export failures.
            throw new IOException(nsae);
        }
    }

    private void removeScanTemplate(final BaseScanTemplate scanTemplate, final String removeQuery) throws SQLException {
        final LegacyPreparedStatementFactory psf = getStatementFactory(removeQuery);
        psf.setParam("scanTemplateID", scanTemplate.getID());
        psf.executeUpdate(getConnection());
    }

    /**
     * XML and digest are computed before any statement is prepared, so an export failure leaves
     * the database untouched.
     */
    private void createScanTemplate(final BaseScanTemplate scanTemplate, final String createQuery) throws SQLException, IOException {
        final String sTemplateXML = getScanTemplateXML(scanTemplate);
        final String sTemplateMD5 = getScanTemplateMD5(scanTemplate, sTemplateXML);
        // The descriptor supplies the stored name and description, so it must not be null.
        ScanTemplateDescriptor scanTemplateDescriptor = scanTemplate.getDescriptor();
        final LegacyPreparedStatementFactory psf = getStatementFactory(createQuery);
        psf.setParam("scanTemplateID", scanTemplate.getID());
        psf.setParam("scanTemplateName", scanTemplateDescriptor.getTitle());
        psf.setParam("scanTemplateDesc", scanTemplateDescriptor.getDescription());
        psf.setParam("scanTemplateXML", sTemplateXML);
        psf.setParam("scanTemplateMD5", sTemplateMD5);
        psf.setParam("scanTemplateTimeStamp", getTimeStamp());
        psf.executeUpdate(getConnection());
    }

    /**
     * Binds the same six parameters as createScanTemplate; only the query differs.
     */
    private void updateScanTemplate(final BaseScanTemplate scanTemplate, final String updateQuery) throws SQLException, IOException {
        final ScanTemplateDescriptor scanTemplateDescriptor = scanTemplate.getDescriptor();
        final String scanTemplateXML = getScanTemplateXML(scanTemplate);
        final String scanTemplateMD5 = getScanTemplateMD5(scanTemplate, scanTemplateXML);
        final LegacyPreparedStatementFactory psf = getStatementFactory(updateQuery);
        psf.setParam("scanTemplateID", scanTemplate.getID());
        psf.setParam("scanTemplateName", scanTemplateDescriptor.getTitle());
        psf.setParam("scanTemplateDesc", scanTemplateDescriptor.getDescription());
        psf.setParam("scanTemplateXML", scanTemplateXML);
        psf.setParam("scanTemplateMD5", scanTemplateMD5);
        psf.setParam("scanTemplateTimeStamp", getTimeStamp());
        psf.executeUpdate(getConnection());
    }

    /**
     * Suggests a name by finding the highest copy number among names returned for the preferred
     * name and adding one.
     */
    private String getAvailableScanTemplateName(final String preferredName, final String queryID) throws SQLException {
        final LegacyPreparedStatementFactory psf = getStatementFactory(queryID);
        // The parameter is the preferred name followed by %, and it is bound under the key spelled
        // "prefferedName", which the query must also use.
        psf.setParam("prefferedName", preferredName + "%");
        final ResultSet rs = psf.executeQuery(getConnection());
        // The TreeSet orders by descending copy number, and names with equal copy numbers count as
        // duplicates, so only one of each is kept.
        final Set<TemplateNameWithCopyNumber> templateNames = new TreeSet<>();
        try {
            while (rs.next()) {
                templateNames.add(new TemplateNameWithCopyNumber(rs.getString(1)));
            }
        } finally {
            closeResultSet(rs, true);
        }
        String autoGeneratedName;
        // A name without a numeric suffix has copy number 0, so if "Audit" alone matches, the
        // result is "Audit" plus "1".
        if (templateNames.size() > 0) {
            // the set is ordered by descending copy number
            final TemplateNameWithCopyNumber templateNameWithMaxCopyNumberSuffix = templateNames.iterator().next();
            // Keeps the non-digit text exactly as stored, so a space before the number survives:
            // "Audit 7" gives "Audit 8".
            autoGeneratedName = templateNameWithMaxCopyNumberSuffix.m_namePart + Integer.toString(templateNameWithMaxCopyNumberSuffix.m_copyNumberPart + 1);
        } else {
            // With no match at all, "1" is appended directly, with no separator.
            autoGeneratedName = preferredName + "1";
        }
        return autoGeneratedName;
    }

    /**
     * Splits a template name into its text and a trailing copy number, and orders instances by
     * that number, highest first.
     */
    private class TemplateNameWithCopyNumber implements Comparable<TemplateNameWithCopyNumber> {
        /**
         * Group 1 must end in a non-digit and group 2 takes every trailing digit: "Scan12" splits
         * into "Scan" and 12, while "A1" is too short to match.
         */
        private Pattern m_templateNameWithCopyNumberPattern = Pattern.compile("(.+\\D+)(\\d+)");
        private String m_namePart;
        private int m_copyNumberPart;

        public TemplateNameWithCopyNumber(final String name) {
            try {
                final Matcher matcher = m_templateNameWithCopyNumberPattern.matcher(name);
                // Without a match the copy number stays 0 and the whole name is the name part.
                if (matcher.matches()) {
                    if (matcher.groupCount() == 2) {
                        m_namePart = matcher.group(1);
                        // A digit run too long for an int makes parseInt throw; the catch below
                        // then keeps the whole name with copy number 0.
                        m_copyNumberPart = Integer.parseInt(matcher.group(2));
                    } else {
                        m_namePart = name;
                    }
                } else {
                    m_namePart = name;
                }
            } catch (Exception ex) {
                m_namePart = name;
            }
        }

        @Override
        public int compareTo(TemplateNameWithCopyNumber t) {
            // Reversed subtraction gives descending order; copy numbers are never negative, so the
            // difference cannot overflow.
            return t.m_copyNumberPart - this.m_copyNumberPart;
        }
    }

    /**
     * Runs an unparameterized query and turns every row into a template, closing the result set
     * even if parsing throws.
     */
    private Collection<BaseScanTemplate> getScanTemplates(final String queryID) throws SQLException {
        final List<BaseScanTemplate> scanTemplates = new ArrayList<>();
        final LegacyPreparedStatementFactory psf = getStatementFactory(queryID);
        final ResultSet rs = psf.executeQuery(getConnection());
        try {
            while (rs.next()) {
                scanTemplates.add(extractScanTemplate(rs));
            }
        } finally {
            // close result set, clean up
            closeResultSet(rs, true);
        }
        return scanTemplates;
    }

    /**
     * Same row-to-template loop as getScanTemplates, with its own query.
     */
    private Collection<BaseScanTemplate> getAvailableScanTemplates(final String queryID) throws SQLException {
        final LegacyPreparedStatementFactory psf = getStatementFactory(queryID);
        final ResultSet rs = psf.executeQuery(getConnection());
        final Collection<BaseScanTemplate> listScanTemplateAvail = new ArrayList<>();
        try {
            while (rs.next()) {
                listScanTemplateAvail.add(extractScanTemplate(rs));
            }
        } finally {
            closeResultSet(rs, true);
        }
        return listScanTemplateAvail;
    }

    /**
     * Looks up one template by ID; a later row for the same ID would be ignored, and null means no
     * row.
     */
    private BaseScanTemplate getScanTemplate(final String queryID, final String scanTemplateID) throws SQLException {
        final LegacyPreparedStatementFactory psf = getStatementFactory(queryID);
        psf.setParam("scanTemplateID", scanTemplateID);
        final ResultSet rs = psf.executeQuery(getConnection());
        BaseScanTemplate scanTemplate = null;
        try {
            if (rs.next()) {
                scanTemplate = extractScanTemplate(rs);
            }
        } finally {
            closeResultSet(rs, true);
        }
        return scanTemplate;
    }

    /**
     * Returns the ID column of the first row whose name matches, or null when none does.
     */
    private String getScanTemplateID(final String queryID, final String scanTemplateName) throws SQLException {
        String templateId = null;
        final LegacyPreparedStatementFactory psf = getStatementFactory(queryID);
        psf.setParam("scanTemplateName", scanTemplateName);
        final ResultSet rs = psf.executeQuery(getConnection());
        try {
            if (rs.next()) {
                templateId = rs.getString(1);
            }
        } finally {
            closeResultSet(rs, true);
        }
        return templateId;
    }
}
