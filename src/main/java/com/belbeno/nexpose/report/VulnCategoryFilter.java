package com.belbeno.nexpose.report;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Abstraction to work with vulnerability category filter API parameters.
 *
 */
public class VulnCategoryFilter {
    private Set<String> m_vulnCategories;
    private VulnFilterMode m_filterMode;

    /**
     * Enum used to indicate inclusive or exclusive vulnerability category filtering.
     */
    public static enum VulnFilterMode {
        INCLUDE,
        EXCLUDE
    }

    /**
     * Constructs a VulnCategoryFilter with filter mode and vuln categories provided via the following 'filter API'
     * String syntax: <filterMode>:<category1>,<category2>,...<categoryN>
     * <ul>
     * <li>Whitespace inside a category is significant; leading and trailing whitespace is trimmed</li>
     * <li>At least 1 category must be provided in the filter (more than one is optional)</li>
     * <li>Categories that contain parts of other categories are OK (i.e. Web and Web Server)</li>
     * <li>Duplicate entries are treated as a single entry</li>
     * </ul>
     *
     * @param filter The vuln category filter String containing the filter mode and categories.
     */
    public VulnCategoryFilter(String filter) {
        m_vulnCategories = new LinkedHashSet<>();
        parseFilterAPI(filter);
    }

    /**
     * @return an unmodifiable Set of categories from the filter
     */
    public Set<String> getCategories() {
        return Collections.<String>unmodifiableSet(m_vulnCategories);
    }

    /**
     * @return the filter mode, either include or exclude
     */
    public VulnFilterMode getFilterMode() {
        return m_filterMode;
    }

    private void parseFilterAPI(String filterApi) {
        Objects.requireNonNull(filterApi, "The filter API must not be null");

        // Only the first ':' separates the mode, so categories may themselves contain ':'.
        int modeCatSep = filterApi.indexOf(':');
        if (modeCatSep == -1) {
            throw new IllegalArgumentException("The vuln category filter is malformed: " + filterApi);
        }

        //Filter mode goes before the ':' character and is case-insensitive (include or exclude)
        String modeText = filterApi.substring(0, modeCatSep).toUpperCase();
        // The mode text is not trimmed, so " include:Web" fails. "Include:Web" matches INCLUDE.
        for (VulnFilterMode mode : VulnFilterMode.values()) {
            if (mode.name().equals(modeText)) {
                m_filterMode = mode;
                break;
            }
        }

        if (null == m_filterMode) {
            throw new IllegalArgumentException("Could not determine filter mode for vuln category filter: " + filterApi);
        }

        //Categories follow the ':' character in a comma-delimited list (case-sensitive)
        String categoryString = filterApi.substring(modeCatSep + 1);
        // Entries that are empty or only whitespace are dropped after trimming. For example,
        // "exclude:Web , Web Server,,Web" gives EXCLUDE with {Web, Web Server}. The LinkedHashSet
        // keeps first-seen order and removes the duplicate.
        String[] categories = categoryString.split(",");
        for (String cat : categories) {
            //Trim whitespace - allowing whitespace removal from the start and end is OK
            String justCatName = cat.trim();
            if (!"".equals(justCatName)) {
                m_vulnCategories.add(justCatName);
            }
        }

        // A filter such as "include:" or "include: , " is rejected, so a constructed filter always
        // has a mode and at least one category.
        if (m_vulnCategories.isEmpty()) {
            throw new IllegalArgumentException("No vuln categories defined for filter: " + filterApi);
        }
    }

    /**
     * @return a String representation of this filter
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        // The output reparses to an equal filter. The example above becomes "exclude:Web,Web
        // Server".
        s.append(m_filterMode.toString().toLowerCase()).append(':');
        for (Iterator<String> catIter = m_vulnCategories.iterator(); catIter.hasNext(); ) {
            //No whitespace added to the filter - each category string is added as-is with comma separation (no space)
            s.append(catIter.next());
            if (catIter.hasNext()) {
                s.append(',');
            }
        }
        return s.toString();
    }
}
