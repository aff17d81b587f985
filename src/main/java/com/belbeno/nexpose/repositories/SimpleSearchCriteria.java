package com.belbeno.nexpose.repositories;

import com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator;

/**
 * Class to represent a simple search criteria (not support any arrays or subqueries). It is a tuple contains
 * column name, operator and expected column value.
 */
public class SimpleSearchCriteria {
    /**
     * The fields are final, so the column stays a stable map key once the criteria is added to a
     * builder.
     */
    private final String m_column;
    private final CriterionOperator m_operator;
    private final Object m_value;

    /**
     * Create a simple search criteria
     *
     * @param column    the column name in string only
     * @param operator  the operator to evaluate the column values
     * @param value     the expected column value
     */
    public SimpleSearchCriteria(String column, CriterionOperator operator, Object value) {
        if (column == null) {
            throw new IllegalArgumentException("The column must not be null");
        }
        if (operator == null) {
            throw new IllegalArgumentException("The operator must not be null");
        }

        m_column = column;
        m_operator = operator;
        // The value may be null. Only the column and the operator are required.
        m_value = value;
    }

    public String getColumn() {
        return m_column;
    }

    public CriterionOperator getOperator() {
        return m_operator;
    }

    public Object getValue() {
        return m_value;
    }
}
