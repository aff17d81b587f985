/*
 * Makes SimpleQueryBuilder emit named placeholders by supplying a colon prefix and a value made of
 * the column name followed by the criterion index.
 */
package com.belbeno.nexpose.repositories;

/**
 * A SimpleQueryBuilder which builds queries with named parameters, such as in a PreparedStatement.
 *
 */
public class NamedSimpleQueryBuilder extends SimpleQueryBuilder {

    /**
     * A collection of SimpleSearchCriteria that will be transformed
     * into a simple query when built. The parameter placeholder names will be of
     * the form where a named placeholder denoted by a colon followed by
     * the SimpleSearchCriteria entries column mapping + its index to complete the parameter.
     * Example: WHERE first_name = :first_name1
     * 
     * @param criterias A collection of SimpleSearchCriteria that will be converted into a query.
     */
    public NamedSimpleQueryBuilder(SimpleSearchCriteria... criterias) {
        super(criterias);
    }

    @Override
    protected String getPlaceholderPrefix() {
        return ":";
    }

    @Override
    protected String getPlaceholderValue(final SimpleSearchCriteria criteria, final int index) {
        // Appending the index keeps placeholders distinct when two criteria share a column; for
        // example, host with indexes 0 and 1 gives host0 and host1.
        return criteria.getColumn() + index;
    }
}
