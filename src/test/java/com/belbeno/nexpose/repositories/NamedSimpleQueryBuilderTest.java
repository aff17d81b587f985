package com.belbeno.nexpose.repositories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The WHERE clause that narrows a credential's sites: one named parameter a column, its value put
 * beside the query's own parameters.
 */
class NamedSimpleQueryBuilderTest
{
    @Test
    void buildsNamedConditionsAndRefusesRepeatsAndOtherOperators()
    {
        Map<String, Object> parameters = new HashMap<>(Map.of("credsID", 9));
        NamedSimpleQueryBuilder query = new NamedSimpleQueryBuilder(new SimpleSearchCriteria("ssc.site_id", CriterionOperator.IS, 3));
        query.and("ssc.enabled", CriterionOperator.IS, true);
        assertEquals("WHERE ssc.site_id = :ssc.site_id1 AND ssc.enabled = :ssc.enabled2", query.toSQL(parameters));
        assertEquals(Map.of("credsID", 9, "ssc.site_id1", 3, "ssc.enabled2", true), parameters);
        assertEquals("", new NamedSimpleQueryBuilder().toSQL());

        assertThrows(IllegalArgumentException.class, () -> query.and("ssc.site_id", CriterionOperator.IS, 4));
        query.and("name", CriterionOperator.CONTAINS, "x");
        assertThrows(UnsupportedOperationException.class, query::toSQL);
    }
}
