/*
 * Accepts a query only when it is non-empty, has no semicolon followed by more text, and begins,
 * after whitespace, with WITH or SELECT in any case.
 */
package com.belbeno.nexpose.report.custom;

import com.google.common.base.Strings;

import java.util.regex.Pattern;

public class ReportingDataModelQueryValidator {

    /**
     * One trailing semicolon passes, but anything after it, even a newline, fails.
     */
    private static final Pattern MULTIPLE_STATEMENTS = Pattern.compile("[^;]*;.+", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern SELECT_SYNTAX = Pattern.compile("^\\s*(with|select).*", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private String m_query;

    public ReportingDataModelQueryValidator(String query) {
        m_query = query;
    }

    public boolean isValid() {
        return !Strings.isNullOrEmpty(m_query) && !MULTIPLE_STATEMENTS.matcher(m_query).matches() && SELECT_SYNTAX.matcher(m_query).matches();
    }
}
