package com.belbeno.nexpose.repositories;

import com.belbeno.db.postgres.Postgres;
import com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Simplify building SQL query from a list of {@link SimpleSearchCriteria}, which are connected by {@code AND}
 * <p>
 * Notes: only support {@code =} operator
 */
public class SimpleQueryBuilder {
    // keeps the search criteria in insertion order
    private LinkedHashMap<String, SimpleSearchCriteria> m_searchCriteria;

    /**
     * An empty argument list is allowed and gives a builder whose toSQL returns an empty string.
     * Repeated columns among the arguments are rejected by and.
     */
    public SimpleQueryBuilder(SimpleSearchCriteria... searchCriteria) {
        if (searchCriteria == null) {
            throw new IllegalArgumentException("The search criteria must not be null");
        }

        m_searchCriteria = new LinkedHashMap<>();
        // The varargs reach the array overload, so criteria are added in argument order and each
        // one is checked for a repeated column.
        and(searchCriteria);
    }

    /**
     * Add a condition which is connected with and {@code AND}
     *
     * @param column     name of the column, should not be null
     * @param operator   the operator between column and value, should not be null
     * @param value      the expected column value
     */
    public void and(String column, CriterionOperator operator, Object value) {
        and(new SimpleSearchCriteria(column, operator, value));
    }

    /**
     * Add conditions which are connected with and {@code AND}
     *
     * @param searchCriteria    the simple search criteria array, should not be null
     */
    public void and(SimpleSearchCriteria[] searchCriteria) {
        if (searchCriteria == null) {
            throw new IllegalArgumentException("The search criteria array must not be null");
        }

        for (SimpleSearchCriteria criteria : searchCriteria) {
            and(criteria);
        }
    }

    /**
     * Add a condition which is connected with and {@code AND}
     *
     * @param searchCriteria    the simple search criteria, should not be null
     */
    public void and(SimpleSearchCriteria searchCriteria) {
        if (searchCriteria == null) {
            throw new IllegalArgumentException("The search criteria must not be null");
        }

        String column = searchCriteria.getColumn();
        // Column names are unique keys. A second condition on the same column throws instead of
        // silently replacing the first through put.
        if(m_searchCriteria.containsKey(column)) {
            throw new IllegalArgumentException("There is already a search criteria with column name " + column);
        } else {
            m_searchCriteria.put(column, searchCriteria);
        }
    }

    /**
     * Generate a query string without collecting the placeholder values.
     *
     * @return the query string
     */
    public String toSQL() {
        return toSQL(null);
    }

    /**
     * Generate a query string. If the given {@code placeholderValues} is not {@code null}, the value of each
     * placeholder is stored in it.
     *
     * @param placeholderValues     a map to store the placeholder values, may be null
     * @return the query string
     */
    public String toSQL(Map<String, Object> placeholderValues) {
        // With no criteria the result is an empty string rather than a bare WHERE, so it can be
        // appended to a query as is.
        if (m_searchCriteria.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("WHERE ");

        int idx = 0;
        for(SimpleSearchCriteria criteria : m_searchCriteria.values()) {
            // idx is bumped here, before the placeholder is named, so the first criterion gets
            // index 1, the second 2, and so on.
            if(idx++ > 0) {
                builder.append(" AND ");
            }

            builder.append(Postgres.escapeSQLString(criteria.getColumn()));

            CriterionOperator operator = criteria.getOperator();
            String ph = getPlaceholderValue(criteria, idx);
            switch(operator) {
                case IS:
                    // With the default hooks, criteria on columns a and b render as WHERE a = ?
                    // AND b = ?.
                    builder.append(" = ").append(getPlaceholderPrefix()).append(ph);
                    if(placeholderValues != null) {
                        // The map is filled as conditions are rendered, so if a later criterion
                        // has an unsupported operator, entries for the earlier ones stay in it.
                        placeholderValues.put(ph, criteria.getValue());
                    }
                    break;
                default:
                    throw new UnsupportedOperationException("The \"" + operator + "\" operator is not supported");
            }
        }

        return builder.toString();
    }

    /**
     * Return a string to used used as placeholder prefix, e.g. a colon {@code :} for named parameters
     */
    protected String getPlaceholderPrefix() {
        // The default is empty, which leaves positional ? markers. A subclass using named
        // parameters returns a prefix here and a matching name from getPlaceholderValue.
        return "";
    }

    /**
     * Generate a placeholder value for the given search criteria
     */
    protected String getPlaceholderValue(SimpleSearchCriteria searchCriteria, int placeholderIndex) {
        // Returns the same ? for every criterion whatever the index. Overriding this with
        // per-index names gives each value its own key in the placeholder map.
        return "?";
    }
}
