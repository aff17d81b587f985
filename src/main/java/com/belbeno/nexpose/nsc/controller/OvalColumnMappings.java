package com.belbeno.nexpose.nsc.controller;

import com.belbeno.assessment.policy.OvalContentSource;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Column mapping for OVAL content tables. Unlike the policy mappings, each constant also supplies
 * its own comparator.
 */
public enum OvalColumnMappings implements IColumnMapping {
    OVAL_NAME("ovalName.label", "ovalName", "ovalName") {
        @Override
        public Comparator<OvalContentSource> getComparator(final Locale locale, final boolean sort) {
            // One collator per comparator, so names sort by the locale's collation rules rather
            // than by raw character codes.
            final Collator collator = Collator.getInstance(locale);
            return new Comparator<OvalContentSource>() {
                @Override
                public int compare(OvalContentSource contentSource1, OvalContentSource contentSource2) {
                    final String name1 = contentSource1.getDisplayName();
                    final String name2 = contentSource2.getDisplayName();
                    // A null display name compares as an empty string, so nodes without names
                    // still sort instead of throwing.
                    int result = collator.compare((name1 != null ? name1 : ""), (name2 != null ? name2 : ""));
                    // When sort is false the collator result is negated, which reverses the order.
                    return sort ? result : (-1 * result);
                }
            };
        }
    };

    private final String m_exportKey;
    private final String m_frontEndColumnName;
    private final String m_backEndColumnName;

    @Deprecated
    public String getExportColumnKey() {
        return m_exportKey;
    }

    @Override
    public String getFrontEndColumnName() {
        return m_frontEndColumnName;
    }

    @Override
    public String getBackEndColumnName() {
        return m_backEndColumnName;
    }

    /**
     * Returns the comparator to use for this table map that will provide sorting with the locale and sort order specified.
     * 
     * @param locale The locale to use for sorting.
     * @param sort Whether or not this comparator should sort the specified column in ascending order.
     * @return A comparator for the table map.
     */
    public abstract Comparator<OvalContentSource> getComparator(final Locale locale, final boolean sort);

    private OvalColumnMappings(String exportKey, String frontEndColumnName, String backEndColumnName) {
        m_exportKey = exportKey;
        m_frontEndColumnName = frontEndColumnName;
        m_backEndColumnName = backEndColumnName;
    }
}
