package com.belbeno.assessment.policy;

import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.nex.system.silo.MultiTenancyScope;

import java.io.File;
import java.util.Date;
import java.util.Objects;

/**
 * An OVAL definitions file that policy checks come from, in the content directory of its resource
 * group, with the SCAP datastream beside it if there is one. A global source is found by its full
 * path, a silo's by its path within its archive. Sources sort by their paths.
 */
public class OvalContentSource implements Comparable<OvalContentSource> {

    /** A datastream file is an XML file beside the source whose name holds this. */
    private static final String DATASTREAM = "datastream";

    private final PolicySource m_policySource;
    private final File m_resourceDirectory;
    private final MultiTenancyScope m_scope;
    private final Date m_lastGeneratedDate;
    private final Date m_lastUpdatedDate;

    /**
     * @param policySource the source of the checks
     * @param resourceDirectory the content directory of the source's resource group
     * @param scope the scope of the benchmark of the checks
     * @param lastGeneratedDate when the benchmark was created
     * @param lastUpdatedDate when the benchmark was last loaded
     */
    public OvalContentSource(PolicySource policySource, File resourceDirectory, MultiTenancyScope scope, Date lastGeneratedDate, Date lastUpdatedDate) {
        m_policySource = policySource;
        m_resourceDirectory = resourceDirectory;
        m_scope = scope;
        m_lastGeneratedDate = lastGeneratedDate;
        m_lastUpdatedDate = lastUpdatedDate;
    }

    public PolicySource getPolicySource() {
        return m_policySource;
    }

    public MultiTenancyScope getScope() {
        return m_scope;
    }

    /**
     * @return the path of the file within the content directory, separated by "/"
     */
    public String getRelativePath() {
        return MultiTenancyScope.GLOBAL.equals(m_scope) ? m_policySource.getFullPath() : m_policySource.getRelativePath();
    }

    public File getSourceFile() {
        return new File(m_resourceDirectory, getRelativePath().replace("/", File.separator));
    }

    /**
     * @return the name of the file
     */
    public String getDisplayName() {
        return getSourceFile().getName();
    }

    /**
     * @return the SCAP datastream file beside the source, or null if there is none
     */
    public File getDatastreamFile() {
        File[] files = getSourceFile().getParentFile().listFiles(
            file -> file.isFile() && file.getName().contains(DATASTREAM) && file.getName().endsWith(".xml"));
        if (files == null || files.length == 0) {
            return null;
        }
        java.util.Arrays.sort(files);
        return files[0];
    }

    /**
     * @return the name of the datastream file, or null if there is none
     */
    public String getDatastream() {
        File datastream = getDatastreamFile();
        return datastream == null ? null : datastream.getName();
    }

    /**
     * @return the path of the datastream file within the content directory, or null if there is
     *         none
     */
    public String getDatastreamPath() {
        String datastream = getDatastream();
        if (datastream == null) {
            return null;
        }
        String path = getRelativePath();
        int end = path.lastIndexOf('/');
        return end < 0 ? datastream : path.substring(0, end + 1) + datastream;
    }

    public Date getLastGeneratedDate() {
        return m_lastGeneratedDate;
    }

    public Date getLastUpdatedDate() {
        return m_lastUpdatedDate;
    }

    @Override
    public int compareTo(OvalContentSource other) {
        int result = getRelativePath().compareTo(other.getRelativePath());
        if (result == 0) {
            result = m_resourceDirectory.compareTo(other.m_resourceDirectory);
        }
        return result == 0 ? m_scope.compareTo(other.m_scope) : result;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof OvalContentSource)) {
            return false;
        }
        OvalContentSource that = (OvalContentSource) other;
        return Objects.equals(m_policySource, that.m_policySource) && Objects.equals(m_resourceDirectory, that.m_resourceDirectory)
            && Objects.equals(m_scope, that.m_scope);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_policySource, m_resourceDirectory, m_scope);
    }

    @Override
    public String toString() {
        return getRelativePath();
    }
}
